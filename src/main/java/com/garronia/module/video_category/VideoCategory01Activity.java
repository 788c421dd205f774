/*
 * Shows a fixed set of video categories as a two-column image grid and opens the next screen when
 * one is tapped. onCreate reads the layout code, name and JSON parameter from the launching
 * intent. setupToolbar then wires the grid to its adapter, and refresh asks
 * VideoCategory.loadByIds for the categories listed in the parameter. Results are appended to the
 * activity's items list, which the inner adapter reads by index, so the adapter must exist before
 * results arrive. A tap splits the layout code to choose the next activity class and hands that
 * activity the rest of the code and the tapped category.
 */
package com.garronia.module.video_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.VideoCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategory01Activity extends AbstractActivity {

    private GridView gridView;

    /**
     * Filled by refresh and read by the adapter by position; the adapter's constructor replaces it
     * with a fresh empty list, so items loaded before the adapter is built would be lost.
     */
    private List<VideoCategory> items = new ArrayList<>();
    private GridCategoryAdapter adapter;

    /**
     * JSON text from the intent whose "category" value is a comma-separated list of category ids,
     * parsed on every refresh.
     */
    private String layoutParam;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        updateLanguageFlag();
        // Binds the base class's footerLayout field to this screen's network-failure layout, which
        // the load callback hides on success.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GridCategoryAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first part of the layout code names the next screen; the rest is passed on to it
                String[] parsed = layoutCode.split(",");
                String layout = "";
                for (int i = 1, length = parsed.length; i < length; i++) {
                    if (!layout.equals("")) layout += ",";
                    layout += parsed[i];
                }
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(parsed[0] + "Activity"));
                intent.putExtra("layout_code", layout);
                // The tapped VideoCategory travels as an Intent extra, so its type has to be one
                // an Intent can carry.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });

        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);
        tag = VideoCategory01Activity.class.getSimpleName();
        // getExtras() is read without a null check, so the launching intent has to supply these
        // extras.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");
        // After a splash redirect, setup and loading are skipped and adapter stays null; onResume
        // and onDestroy check for that.
        if (redirectedToSplash) return;
        setupToolbar();

        setToolbarTitle(layoutName);
        // Loads the categories once on creation, passing null because no view triggered the call.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // adapter is null when onCreate returned early for the splash redirect.
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (redirectedToSplash) return;
        // Rebinds every visible row on return, so the current app.primaryTextColor is applied
        // again.
        if (adapter != null)
            adapter.notifyDataSetChanged();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    private void updateLanguageFlag() {

    }

    /**
     * Parses the category ids from layoutParam and loads them asynchronously, for example
     * {"category":"4,9"} gives ["4","9"]; malformed JSON or a missing key gives an empty id array,
     * which is still passed to loadByIds.
     */
    @Override
    public void refresh(View view) {
        String[] categoryIds;

        try {
            JSONObject param = new JSONObject(layoutParam);
            categoryIds = param.getString("category").split(",");
        } catch (JSONException e) {
            categoryIds = new String[0];
            e.printStackTrace();
        }

        VideoCategory.loadByIds(this, categoryIds, tag, new VideoCategory.VideoCategoryListCallback() {
            @Override
            public void onResult(List<VideoCategory> result, ApiError e) {
                // On success the footer is hidden, results are appended to items and the grid
                // redrawn; an error whose code equals app.goHomeErrorCode leaves the screen with
                // its message, and any other error offers a retry.
                if (e == null) {
                    hideFooter();
                    items.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    if (e.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(e.message);
                    } else {
                        showRetry(e.message);
                    }
                }
            }
        });
    }

    /**
     * Presents the outer activity's items list rather than holding data of its own.
     */
    private class GridCategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;
        /**
         * Shared image loader from the application, used by every NetworkImageView row.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public GridCategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
            // The bold font is loaded from assets once per adapter and applied only when a row is
            // first inflated.
            typeface = Typeface
                    .createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

        }

        public VideoCategory getItemAt(int i) {
            return (VideoCategory) items.get(i);
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows cannot be told apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            GridViewHolder viewHolder;
            // New cells are inflated, styled and sized once; recycled cells reuse the holder
            // stored in their tag.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item_grid, parent,
                        false);
                viewHolder = new GridViewHolder();
                viewHolder.imageView = (NetworkImageView) view
                        .findViewById(R.id.imgItem);
                viewHolder.titleView = (TextView) view.findViewById(R.id.lblItem);
                viewHolder.progressBar = (ProgressBar) view
                        .findViewById(R.id.progressBar);

                viewHolder.titleView.setTypeface(typeface);

                // Two columns: image height follows half the screen width
                float screenWidth = (ScreenUtils.getScreenWidth(VideoCategory01Activity.this) / 2.0f) - 20;
                ViewGroup.LayoutParams params2 = viewHolder.imageView
                        .getLayoutParams();
                params2.height = (int) ((float) screenWidth / 1.5f);
                viewHolder.imageView.setLayoutParams(params2);

                view.setTag(viewHolder);
            } else {
                viewHolder = (GridViewHolder) view.getTag();
            }

            VideoCategory item = getItemAt(position);

            // fitImage 1 shows the whole image inside the cell; any other value crops it to fill
            // the cell.
            if (item.fitImage == 1) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.titleView.setText(item.name);
            viewHolder.titleView.setTextColor(app.primaryTextColor);

            // The progress bar is hidden on every bind.
            viewHolder.progressBar.setVisibility(View.GONE);
            // With an image, no placeholder is set; without one, the URL is cleared so a recycled
            // cell drops its earlier image, and the placeholder is shown instead.
            if (item.image != null) {
                viewHolder.imageView.setDefaultImageResId(0);
                viewHolder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                viewHolder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.imageView.setImageUrl(null, imageLoader);
                viewHolder.imageView.setImageResource(R.drawable.noimage_3column);
            }


            return view;
        }

        private class GridViewHolder {
            NetworkImageView imageView;
            TextView titleView;
            ProgressBar progressBar;
        }

    }

}
