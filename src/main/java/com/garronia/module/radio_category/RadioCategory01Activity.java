/*
 * Shows radio categories in a grid and opens a module screen for the tapped category. The category
 * ids come from the "category" key of the JSON in the layout_param extra, as a comma-separated
 * string. onCreate reads the extras, and setupToolbar builds the grid and its adapter. refresh
 * then fetches the categories and appends them to the activity's categories list, which the
 * adapter reads directly. On a tap, the first comma-separated part of layoutCode selects the
 * activity class, and the remaining parts are passed on as its layout_code.
 */
package com.garronia.module.radio_category;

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
import com.garronia.model.RadioCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioCategory01Activity extends AbstractActivity {

    private RadioCategory01Activity.CategoryAdapter adapter;
    /**
     * Shared with the adapter, which reads this list for its count and rows.
     */
    private List<RadioCategory> categories = new ArrayList<>();
    private GridView gridView;
    /**
     * JSON text from layout_param; refresh reads its "category" value as comma-separated ids.
     */
    private String categoryParam;

    private class CategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public CategoryAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Replaces the activity's list with an empty one; this runs in setupToolbar before
            // refresh appends any results.
            categories = new ArrayList<>();
            // Loaded once per adapter and set on every newly inflated label.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public RadioCategory getCategory(int position) {
            return categories.get(position);
        }

        public void releaseResources() {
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
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only new cells are inflated and sized; recycled ones get their holder back from the
            // tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item_grid, parent, false);
                holder = new ViewHolder();
                holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                // The progress bar is hidden here and this adapter never shows it.
                holder.progressBar.setVisibility(View.GONE);
                holder.label.setTypeface(typeface);
                // Each cell takes half of the value from ScreenUtils.getScreenWidth minus 20, with the image height at
                // width / 1.5; for example, 720 gives 340 wide and 226 high.
                float width = ScreenUtils.getScreenWidth(RadioCategory01Activity.this) / 2.0f - 20.0f;
                ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                int height = (int) (width / 1.5f);
                params.height = height;
                holder.image.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RadioCategory category = getCategory(position);
            // fitImage of 1 shows the whole image inside the cell; any other value crops it to
            // fill.
            if (category.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.label.setText(category.name);
            holder.label.setTextColor(app.primaryTextColor);


            // With an image, the default resource is 0 so nothing shows while it loads. Without
            // one, setting a null URL stops a recycled cell from loading a previous URL, and the
            // placeholder is shown directly.
            if (category.image != null) {
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(category.image.url, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }
            return convertView;
        }

        private class ViewHolder {
            NetworkImageView image;
            TextView label;
            ProgressBar progressBar;
        }
    }
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new CategoryAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // For example, "X,p,q" opens the class found for "XActivity" and passes "p,q" as
                // layout_code; a value with no comma passes an empty string.
                String[] subtitles = layoutCode.split(",");
                String categoryString = "";
                for (int j = 1, count = subtitles.length; j < count; j++) {
                    if (categoryString.equals("")) {
                        categoryString = categoryString + subtitles[j];
                    } else {
                        categoryString = categoryString + "," + subtitles[j];
                    }
                }
                // ModuleResolver turns the activity name into the class name string that
                // setClassName needs.
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(subtitles[0]+"Activity"));
                intent.putExtra("layout_code", categoryString);
                intent.putExtra("category", adapter.getCategory(i));
                startActivity(intent);
            }
        });
        // onCreate sets the same title again after this call.
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_category_01);
        tag = RadioCategory01Activity.class.getSimpleName();
        // Extras are read before the splash check and without a null check, so the caller must
        // supply them.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        categoryParam = getIntent().getExtras().getString("layout_param");
        if (redirectedToSplash) {
            return;
        }
        setupToolbar();
        setToolbarTitle(layoutName);
        // Passes a null view because refresh ignores its argument.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // releaseResources has an empty body, so this call does nothing.
            adapter.releaseResources();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }
    @Override
    public void refresh(View view) {
        String[] categories = null;
        try {
            // A JSONException leaves an empty id array, and the fetch is still made with it.
            JSONObject jsonObject = new JSONObject(categoryParam);
            String keyNames = jsonObject.getString("category");
            categories = keyNames.split(",");
        } catch (JSONException e) {
            categories = new String[0];
            e.printStackTrace();
        }
        RadioCategory.fetchCategoriesByIds(this, categories, tag, new RadioCategory.RadioCategoryListCallback() {
            @Override
            public void onCategories(List<RadioCategory> categories, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // Results are added to the existing list, which is not cleared first, and then
                    // the grid is redrawn.
                    RadioCategory01Activity.this.categories.addAll(categories);
                    adapter.notifyDataSetChanged();

                } else {
                    // The go-home error code leaves the screen; any other error offers a retry
                    // that calls refresh again.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }
}
