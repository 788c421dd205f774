/*
 * Shows a fixed set of location categories as a two-column image grid and opens a follow-up screen
 * when one is tapped. onCreate reads the layout code, name and JSON parameter from the launching
 * intent, builds the grid in setupToolbar, then calls refresh to fetch the categories by id. The
 * fetch callback appends its results to the shared categories list, which the inner adapter reads
 * for its count and its cells. A tap pops the first entry off the comma-separated layout code to
 * choose the next activity and passes the rest of the code along with the chosen category.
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
import com.garronia.model.LocationCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationCategory01Activity extends AbstractActivity {

    /**
     * Raw JSON string from the "layout_param" extra; refresh reads its "category" key as a
     * comma-separated id list.
     */
    private String layoutParam;

    private GridCategoryAdapter adapter;
    private GridView gridView;

    /**
     * Shared by the fetch callback, which fills it, and the adapter, which reads it; the adapter's
     * constructor replaces it with a new empty list, so this initial list is never filled.
     */
    private List<LocationCategory> categories = new ArrayList<LocationCategory>();

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        updateLanguageFlag();
        // Points the inherited footerLayout at the network-failure panel; the views looked up here
        // only exist after setContentView, so this must run after onCreate sets the layout.
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        gridView = (GridView)findViewById(R.id.gridView);
        adapter = new GridCategoryAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The layout code is a chain of module names: for "A,B,C" the target class is
                // resolved from "AActivity" and the next screen gets "B,C"; a single entry "A"
                // passes on an empty string.
                List<String> args = new ArrayList<>(Arrays.<String>asList(layoutCode.split(",")));
                String newLayoutCode = "";
                for (int i = 1; i < args.size(); i++) {
                    if (!newLayoutCode.equals("")) { newLayoutCode += ","; }
                    newLayoutCode += args.get(i);
                }
                String className = ModuleResolver.findModuleClass(String.format("%sActivity", args.get(0)));
                Intent intent = new Intent().setClassName(view.getContext(), className);
                intent.putExtra("layout_code", newLayoutCode);
                // The tapped row's position picks the category, because every item id is 0.
                intent.putExtra("category", adapter.getCategory(position));
                startActivity(intent);
            }
        });
        setToolbarTitle(layoutName);
    }

    private void updateLanguageFlag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);
        tag = LocationCategory01Activity.class.getSimpleName();
        // Assumes the intent always carries extras; getExtras returning null would throw here.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");
        // When the base class has flagged a splash redirect, no views are built and nothing is
        // fetched.
        if (redirectedToSplash) { return; }
        setupToolbar();
        setToolbarTitle(layoutName);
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
        // Rebinds the visible cells so values read at bind time, such as app.primaryTextColor, are
        // applied again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void refresh(View view) {
        String[] categoryIds;
        try {
            JSONObject jsonObject = new JSONObject(layoutParam);
            // For {"category":"3,7"} this yields ["3","7"].
            categoryIds = jsonObject.getString("category").split(",");
        } catch (JSONException e) {
            // A missing key or malformed JSON falls back to an empty id array, and the fetch still
            // runs.
            categoryIds = new String[0];
            e.printStackTrace();
        }
        LocationCategory.fetchCategoriesByIds(this, categoryIds, tag, new LocationCategory.LocationCategoryListCallback() {
            @Override
            public void onResult(List<LocationCategory> categoriesResult, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // Results are appended, not swapped in, so the list grows with each successful
                    // fetch.
                    categories.addAll(categoriesResult);
                    adapter.notifyDataSetChanged();
                } else {
                    // The error code decides the recovery: the app's go-home code leaves the
                    // screen with a message, while any other code offers a retry.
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

    private class GridCategoryAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * One image loader from the application, so all cells share its request queue and cache.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public GridCategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            categories = new ArrayList<>();
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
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
            // Every row reports id 0, so callers must use the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;
            // New cells are inflated, sized and tagged with their holder once, and recycled cells
            // reuse that holder.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item_grid, parent, false);
                holder = new GridViewHolder();
                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.titleView.setTypeface(typeface);

                // Set layout size
                float gridWidth = ScreenUtils.getScreenWidth(LocationCategory01Activity.this) / 2.0f;
                float margin = 20.0f;
                float width = gridWidth - margin;
                ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
                // Each image is two thirds as tall as it is wide: on a 1080 px wide screen the
                // cell is 540, minus the 20 margin gives 520, so the height is (int)(520 / 1.5) =
                // 346.
                params.height = (int)(width / 1.5f);
                holder.imageView.setLayoutParams(params);

                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            LocationCategory category = getCategory(position);
            // Only fitImage == 1 shows the whole image; every other value crops to fill.
            if (category.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.titleView.setText(category.name);
            holder.titleView.setTextColor(app.primaryTextColor);
            holder.progressBar.setVisibility(View.GONE);
            if (category.image != null) {
                // Clearing the default id keeps the no-image drawable left by a recycled cell from
                // standing in while the new URL loads.
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(category.image.url, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                // A null URL makes the network view drop any earlier request for this recycled
                // cell before the placeholder is set directly.
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }
            return convertView;
        }

        private class GridViewHolder {
            NetworkImageView imageView;
            TextView titleView;
            ProgressBar progressBar;
        }
    }

}
