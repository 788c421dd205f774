/*
 * Shows a fixed set of video categories as a vertical list with image, name and short description,
 * and opens the next screen when one is tapped. onCreate reads the layout code, name and JSON
 * parameter from the intent. setupToolbar attaches the list adapter and click handler, and refresh
 * loads the categories named in the parameter through VideoCategory.loadByIds. Loaded categories
 * are appended to the activity's items list, which the inner adapter reads by position. A tap
 * resolves the next activity from the first part of the layout code and passes on the rest with
 * the chosen category.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class VideoCategory02Activity extends AbstractActivity {

    private ListView listView;

    /**
     * Each successful load appends to this list, and the adapter reads from it by position.
     */
    private List<VideoCategory> items = new ArrayList<>();
    private ListCategoryAdapter adapter;

    /**
     * JSON text from the intent; its "category" value holds comma-separated ids.
     */
    private String layoutParam;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Binds the base class's footerLayout field to this screen's network-failure layout.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView = (ListView) findViewById(R.id.listView);

        adapter = new ListCategoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
                // The tapped category is passed as an extra for the next screen to display.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });

        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = VideoCategory02Activity.class.getSimpleName();
        // The launching intent has to carry these extras, since getExtras() is used directly.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");
        // After a splash redirect, setup and loading are skipped and adapter stays null.
        if (redirectedToSplash) return;
        setupToolbar();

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
        // On resume, rows are not redrawn; only the analytics screen name, "Menu - " plus the
        // layout name, is reported.
        setAnalyticsScreen("Menu - " + layoutName);
    }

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
                // Success hides the footer and appends results; an error matching
                // app.goHomeErrorCode leaves the screen, and any other error shows a retry prompt.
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
     * Reads the outer items list directly; the context it keeps is used only to build its
     * inflater.
     */
    private class ListCategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Context context;
        private Typeface regularTypeface;
        private Typeface boldTypeface;

        public ListCategoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Both fonts are loaded once per adapter: bold for names, regular for descriptions.
            boldTypeface = Typeface.createFromAsset(getAssets(),
                    "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(),
                    "NotoSansThai-Regular.ttf");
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder viewHolder;
            // Fonts, the hidden progress bar and the image height are set only when a row is
            // inflated; recycled rows keep them.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_list_layout, parent, false);
                viewHolder = new ListViewHolder();
                viewHolder.nameView = (TextView) view
                        .findViewById(R.id.lblName);
                viewHolder.detailView = (TextView) view
                        .findViewById(R.id.lblDetail);
                viewHolder.imageView = (NetworkImageView) view
                        .findViewById(R.id.imgItem);

                viewHolder.progressBar = (ProgressBar) view
                        .findViewById(R.id.progressBar);

                viewHolder.progressBar.setVisibility(View.GONE);

                viewHolder.nameView.setTypeface(boldTypeface);
                viewHolder.detailView.setTypeface(regularTypeface);

                ViewGroup.LayoutParams params = viewHolder.imageView
                        .getLayoutParams();
                // Height is two thirds of the width given in the row layout, for example 120
                // becomes 80 pixels, so the layout has to set a fixed pixel width for the image.
                params.height = (int) (((float) params.width) / 1.5f);
                viewHolder.imageView.setLayoutParams(params);
            } else {
                viewHolder = (ListViewHolder) view.getTag();
            }
            VideoCategory product = (VideoCategory) items.get(position);

            if (product.fitImage == 1) {
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else
                viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.nameView.setText(product.name);

            // With an image URL, no placeholder is set; otherwise the URL is cleared and the
            // placeholder drawable is shown.
            if (product.image != null) {
                viewHolder.imageView.setDefaultImageResId(0);
                viewHolder.imageView.setImageUrl(product.image.url, imageLoader);
            } else {
                viewHolder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.imageView.setImageUrl(null, imageLoader);
                viewHolder.imageView.setImageResource(R.drawable.noimage_3column);
            }


            // Descriptions of 150 characters or more are cut to their first 150 and given "...",
            // so a 200-character text shows as 153 characters; one of exactly 150 also gets the
            // ellipsis.
            String detail = product.detail;
            if (product.detail.length() >= 150)
                detail = String.format("%s...", product.detail.substring(0, 150));

            viewHolder.detailView.setText(detail);

            // Colours are applied on every bind, so recycled rows take the app's current text
            // colours.
            viewHolder.nameView.setTextColor(app.primaryTextColor);
            viewHolder.detailView.setTextColor(app.secondaryTextColor);

            // The holder is stored on every bind, recycled rows included, so the next reuse of
            // this view finds it in the tag.
            view.setTag(viewHolder);

            return view;
        }

        private class ListViewHolder {
            public ProgressBar progressBar;
            public TextView nameView;
            public TextView detailView;
            public NetworkImageView imageView;
        }
    }
}
