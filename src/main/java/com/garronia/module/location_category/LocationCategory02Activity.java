/*
 * Shows a fixed set of location categories as a list of rows, each with an image, a bold name and
 * a shortened detail text, and opens a follow-up screen on tap. onCreate reads the intent extras
 * and sets the layout, setupToolbar wires the list and its click handler, and refresh fetches the
 * categories whose ids are listed in the layout parameter. The fetch callback appends to the
 * categories list that the inner adapter reads, then asks the list to redraw. A tap passes the
 * tapped category and the rest of the comma-separated layout code to the activity named by its
 * first entry.
 */
package com.garronia.module.location_category;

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
import com.garronia.model.LocationCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCategory02Activity extends AbstractActivity {

    /**
     * JSON text from the "layout_param" extra; only its "category" value, a comma-separated id
     * list, is used.
     */
    private String layoutParam;

    private ListCategoryAdapter adapter;
    private ListView listView;

    /**
     * Filled only by the fetch callback and read by the adapter through getCount and getView.
     */
    private List<LocationCategory> categories = new ArrayList<LocationCategory>();

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // These lookups need the view tree from setContentView, which is why onCreate sets the
        // layout before calling this method.
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        listView = (ListView)findViewById(R.id.listView);
        adapter = new ListCategoryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a layout code "A,B,C" the next screen is resolved from "AActivity" and
                // receives "B,C"; a one-entry code passes an empty string.
                List<String> args = new ArrayList<>(Arrays.<String>asList(layoutCode.split(",")));
                String newLayoutCode = "";
                for (int i = 1; i < args.size(); i++) {
                    if (!newLayoutCode.equals("")) { newLayoutCode += ","; }
                    newLayoutCode += args.get(i);
                }
                String className = ModuleResolver.findModuleClass(String.format("%sActivity", args.get(0)));
                Intent intent = new Intent().setClassName(view.getContext(), className);
                intent.putExtra("layout_code", newLayoutCode);
                // The category is chosen by position, since the adapter gives every row the id 0.
                intent.putExtra("category", adapter.getCategory(position));
                startActivity(intent);
            }
        });
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = LocationCategory02Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");
        // When the base class has flagged a splash redirect, the list is not built and no fetch
        // starts.
        if (redirectedToSplash) { return; }
        setupToolbar();
        refresh(null);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (redirectedToSplash) { return; }
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View view) {
        String[] categoryIds;
        try {
            JSONObject jsonObject = new JSONObject(layoutParam);
            // A parameter such as {"category":"12,40"} becomes ["12","40"].
            categoryIds = jsonObject.getString("category").split(",");
        } catch (JSONException e) {
            // If the JSON cannot be parsed or lacks the key, an empty id array is sent to the
            // fetch.
            categoryIds = new String[0];
            e.printStackTrace();
        }
        LocationCategory.fetchCategoriesByIds(this, categoryIds, tag, new LocationCategory.LocationCategoryListCallback() {
            @Override
            public void onResult(List<LocationCategory> categoriesResult, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // Appends the new rows to any already shown, then redraws the list.
                    categories.addAll(categoriesResult);
                    adapter.notifyDataSetChanged();
                } else {
                    // A go-home error code leaves the screen with a message, and any other error
                    // shows the retry prompt.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /* PRIVATE CLASS */

    private class ListCategoryAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public ListCategoryAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Both fonts are loaded once per adapter and applied only when a row is first
            // inflated.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public LocationCategory getCategory(int position) {
            return categories.get(position);
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategory(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share the id 0, so the position is the only way to tell them apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            // A fresh row gets its holder and fonts here, while a recycled row takes its holder
            // back from the tag set at the end of this method.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ListViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.lblName);
                holder.detailView = (TextView)convertView.findViewById(R.id.lblDetail);
                holder.imageView = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);

                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // The image height is derived from the width declared in the row layout: a width
                // of 90 px gives (int)(90 / 1.5) = 60.
                params.height = (int)(params.width / 1.5f);
                holder.imageView.setLayoutParams(params);
            } else {
                holder = (ListViewHolder)convertView.getTag();
            }

            LocationCategory category = categories.get(position);
            // fitImage == 1 fits the whole image, and any other value crops to fill.
            if (category.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.nameView.setText(category.name);
            if (category.image != null) {
                holder.imageView.setDefaultImageResId(0);
                // A zero default id keeps a recycled row's no-image drawable from showing while
                // the new image loads.
                holder.imageView.setImageUrl(category.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                // Passing a null URL to the network view drops any request left over from the
                // recycled row, and the placeholder is then set directly.
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }
            String detailString = category.detail;
            // Details of 150 characters or more are cut to their first 150 and given "...": a
            // 200-character detail shows 150 characters plus "...".
            if (category.detail.length() >= 150) {
                detailString = String.format("%s...", category.detail.substring(0, 150));
            }
            holder.detailView.setText(detailString);
            holder.nameView.setTextColor(app.primaryTextColor);
            holder.detailView.setTextColor(app.secondaryTextColor);

            // The tag is set on every bind, both for new and recycled rows, so the holder is
            // always available on the next reuse.
            convertView.setTag(holder);
            return convertView;
        }

        private class ListViewHolder {
            public TextView nameView;
            public TextView detailView;
            public NetworkImageView imageView;
            public ProgressBar progressBar;
        }
    }

}
