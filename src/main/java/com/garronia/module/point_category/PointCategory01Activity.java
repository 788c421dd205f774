/*
 * Shows a grid of point item categories and opens the next screen for the one the user taps.
 * onCreate reads the layout_code, layout_name and layout_param extras. setupToolbar then builds
 * the grid, its adapter and the click handler, and refresh fetches the categories whose ids
 * layout_param lists. Fetched categories go into the categories list that the activity and
 * GridAdapter share, and the adapter is told to redraw. setupToolbar must run before refresh,
 * because the fetch callback uses the adapter it creates.
 */
package com.garronia.module.point_category;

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
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.PointItemCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointCategory01Activity extends AbstractActivity {
    private GridView gridView;
    private GridAdapter adapter;
    private List<PointItemCategory> categories;
    private String layoutParam;

    public PointCategory01Activity() {
        this.categories = new ArrayList<PointItemCategory>();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        this.gridView = (GridView)findViewById(R.id.gridView);
        this.adapter = new GridAdapter(this);
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The layout code is a comma-separated chain of screen names. The first entry
                // picks the activity to open and the rest are handed on to it. For
                // "Alpha,Beta,Gamma" this opens the class found for "AlphaActivity" and forwards
                // "Beta,Gamma". A single entry forwards an empty string.
                String[] pointDots = PointCategory01Activity.this.layoutCode.split(",");
                String layoutCode = "";
                int index = 0;

                for (int i=1, amount = pointDots.length; i<amount; i++){
                    if (!layoutCode.equals(""))
                        layoutCode = layoutCode + ",";

                    layoutCode = layoutCode+pointDots[i];
                }

                // index stays 0, so the target always comes from the first entry, which
                // ModuleResolver turns into the class name setClassName needs.
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(pointDots[index] + "Activity"));
                intent.putExtra("layout_code", layoutCode);
                intent.putExtra("category", adapter.getCategory(position));
                startActivity(intent);
            }
        });

        this.setToolbarTitle(this.layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_category_01);
        this.tag = PointCategory01Activity.class.getSimpleName();

        // The extras are read before the redirect check, so getExtras() must be non-null even when
        // the activity is redirected.
        this.layoutCode = this.getIntent().getExtras().getString("layout_code");
        this.layoutName = this.getIntent().getExtras().getString("layout_name");
        this.layoutParam = this.getIntent().getExtras().getString("layout_param");

        // When the inherited redirectedToSplash flag is set, no views are built and nothing is
        // fetched.
        if(redirectedToSplash)
            return;

        this.setupToolbar();
        this.setToolbarTitle(this.layoutName);
        this.refresh(null);
    }

    @Override
    public void onDestroy() {
        if(this.adapter != null)
            this.adapter.release();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(redirectedToSplash)
            return;

        // Rebinds visible cells on return, and getView reads app.primaryTextColor again each time.
        if(this.adapter != null)
            this.adapter.notifyDataSetChanged();

        this.setAnalyticsScreen("Menu - "+this.layoutName);
    }

    @Override
    public void refresh(View button) {
        // Starts empty, so if layout_param has no valid "category" string the fetch still runs,
        // with no ids.
        String[] categoryIds = {};
        try {
            JSONObject jsonParam = new JSONObject(this.layoutParam);
            // "category" holds ids joined by commas, so "3,7,12" gives three ids. Any spaces
            // around an id are kept.
            categoryIds = jsonParam.getString("category").split(",");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PointItemCategory.fetchByIds(this, categoryIds, this.tag, new PointItemCategory.CategoryListCallback() {
            @Override
            public void onResult(List<PointItemCategory> list, ApiError error) {
                // An error whose code equals the app's goHomeErrorCode leaves through
                // showMessageAndGoHome. Any other error shows the retry footer with its message.
                // In both cases the list is left as it was.
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }
                    showRetry(error.message);
                    return;
                }
                hideFooter();
                // Appends after any categories already held, so each successful refresh adds to
                // the list rather than replacing it.
                categories.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }
    private class GridAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater inflater;
        private Typeface bold;

        public GridAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Replaces the list made in the activity constructor with a new empty one. The grid
            // starts from whatever this new list holds.
            categories = new ArrayList<PointItemCategory>();
            bold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public PointItemCategory getCategory(int position) {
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // Only a newly inflated cell gets a holder, the bold font and a sized image. A
            // recycled cell keeps these and is only rebound below.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.element_item_grid, parent, false);

                mViewHolder = new ViewHolder();
                mViewHolder.image = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                mViewHolder.label = (TextView) convertView.findViewById(R.id.lblItem);
                mViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                mViewHolder.label.setTypeface(bold);

                // Each cell is taken as half the screen width less 20, and the image is two thirds
                // of that tall. A width of 1080 gives 520, then 346 once the cast drops the
                // fraction of 346.67.
                float itemSize = (ScreenUtils.getScreenWidth(PointCategory01Activity.this)/2.0f)-20.0f;

                ViewGroup.LayoutParams imageLayout = mViewHolder.image.getLayoutParams();
                imageLayout.height = (int)(itemSize/1.5f);

                mViewHolder.image.setLayoutParams(imageLayout);

                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            PointItemCategory category = getCategory(position);

            // A fitImage of 1 shows the whole image inside the cell. Any other value fills the
            // cell and crops the overflow.
            if (category.fitImage == 1)
                mViewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                mViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            mViewHolder.label.setText(category.name);
            mViewHolder.label.setTextColor(app.primaryTextColor);
            mViewHolder.progressBar.setVisibility(View.GONE);

            // With an image, the placeholder is cleared and Volley loads the URL. Without one, the
            // placeholder is set and the URL cleared, so a recycled cell drops the previous
            // category's image. The placeholder is then also set directly.
            if (category.image != null) {
                mViewHolder.image.setDefaultImageResId(0);
                mViewHolder.image.setImageUrl(category.image.url, imageLoader);
            } else {
                mViewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                mViewHolder.image.setImageUrl(null, imageLoader);
                mViewHolder.image.setImageResource(R.drawable.noimage_3column);
            }

            return convertView;
        }

        private class ViewHolder {
            NetworkImageView image;
            TextView label;
            ProgressBar progressBar;
        }
    }
}
