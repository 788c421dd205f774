// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview 1.0.x), not the real library: a ViewPager of images (zoomable when asked) above a row of thumbnails that select the page.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ortiz.touchview.TouchImageView;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {

    private static final MediaLoader.SuccessCallback NO_CALLBACK = new MediaLoader.SuccessCallback() {
        @Override
        public void onSuccess() {
        }
    };

    private final List<MediaInfo> media = new ArrayList<>();
    private final ViewPager pager;
    private final LinearLayout thumbnails;
    private int thumbnailSize = 100;
    private boolean zoom;
    private FragmentManager fragmentManager;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        // No page listener is set, so the thumbnail row does not scroll to follow a swipe here,
        // unlike ScrollGalleryView, which centres the selected thumbnail.
        pager = new ViewPager(context);
        pager.setAdapter(new Pages());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        HorizontalScrollView strip = new HorizontalScrollView(context);
        thumbnails = new LinearLayout(context);
        thumbnails.setOrientation(HORIZONTAL);
        strip.addView(thumbnails);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public ScrollGalleryView setThumbnailSize(int size) {
        thumbnailSize = size;
        return this;
    }

    public ScrollGalleryView setZoom(boolean zoom) {
        this.zoom = zoom;
        return this;
    }

    /** Kept for the real API; the stand-in's pages are plain views, not fragments. */
    public ScrollGalleryView setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public ScrollGalleryView addMedia(List<MediaInfo> infos) {
        for (MediaInfo info : infos) {
            addThumbnail(info, media.size());
            media.add(info);
        }
        pager.getAdapter().notifyDataSetChanged();
        return this;
    }

    private void addThumbnail(MediaInfo info, final int position) {
        ImageView thumb = new ImageView(getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams lp = new LayoutParams(thumbnailSize, thumbnailSize);
        lp.setMargins(4, 4, 4, 4);
        thumbnails.addView(thumb, lp);
        thumb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(position, true);
            }
        });
        info.getLoader().loadThumbnail(getContext(), thumb, NO_CALLBACK);
    }

    private class Pages extends PagerAdapter {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = zoom ? new TouchImageView(getContext()) : new ImageView(getContext());
            if (!zoom) {
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            container.addView(image, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            media.get(position).getLoader().loadMedia(getContext(), image, NO_CALLBACK);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
