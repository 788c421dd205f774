/*
 * Shows point item categories as a vertical list of rows, each with an image and a bold name, and
 * opens the next screen for the tapped row. onCreate reads the layout extras and calls
 * setupToolbar, which builds the list, its ListAdapter and the click handler. refresh then parses
 * category ids from layout_param and fetches them. On success it appends them to the categories
 * list shared with the adapter and asks the list to redraw. On failure it either goes home or
 * shows a retry footer. Because the fetch callback uses the adapter, setupToolbar has to run
 * before refresh.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class PointCategory02Activity extends AbstractActivity {
    private ListView listView;
    private ListAdapter adapter;
    private List<PointItemCategory> categories;
    private String layoutParam;

    /**
     * The list exists from construction, and the adapter reads it by position without replacing
     * it.
     */
    public PointCategory02Activity() {
        this.categories = new ArrayList<PointItemCategory>();
    }

    // Setup View
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        this.listView = (ListView)findViewById(R.id.listView);
        this.adapter = new ListAdapter(this);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Splits the chain of screen names, for example "Detail,Map". The first entry
                // names the activity to open; the remaining entries are joined back with commas
                // and handed on, giving "Map" here, or an empty string if there is only one entry.
                String[] pointDots = PointCategory02Activity.this.layoutCode.split(",");
                String layoutCode = "";
                int index = 0;

                for (int i=1, amount = pointDots.length; i<amount; i++){
                    if (!layoutCode.equals(""))
                        layoutCode = layoutCode + ",";

                    layoutCode = layoutCode+pointDots[i];
                }

                // index is never changed, so the target always comes from the first entry plus
                // "Activity", resolved to a class name by ModuleResolver.
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(pointDots[index] + "Activity") );
                intent.putExtra("layout_code", layoutCode);
                // The tapped category travels as an extra, so the next screen gets the whole
                // object and not just its id.
                intent.putExtra("category", adapter.getCategory(position));
                startActivity(intent);
            }
        });

        // The title here is layoutName, which onCreate must set before calling setupToolbar.
        this.setToolbarTitle(this.layoutName);
    }

    // ACTIVITY LIFECYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);
        this.tag = PointCategory02Activity.class.getSimpleName();

        this.layoutCode = this.getIntent().getExtras().getString("layout_code");
        this.layoutName = this.getIntent().getExtras().getString("layout_name");
        // All three extras are read before the redirect check, so the starting intent must carry
        // extras.
        this.layoutParam = this.getIntent().getExtras().getString("layout_param");

        // When the inherited redirectedToSplash flag is set, onCreate stops before building views
        // or fetching.
        if(redirectedToSplash)
            return;

        this.setupToolbar();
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

        // Skips the analytics screen name while redirected. Otherwise it reports "Menu - " plus
        // the layout name, such as "Menu - Rewards".
        if(redirectedToSplash)
            return;

        this.setAnalyticsScreen("Menu - "+this.layoutName);
    }

    @Override
    public void refresh(View button) {
        // Stays empty if layout_param is not JSON or lacks "category", and the fetch is still made
        // with no ids.
        String[] categoryIds = {};
        try {
            JSONObject jsonParam = new JSONObject(this.layoutParam);
            // A value of "4,9" yields the two ids "4" and "9".
            categoryIds = jsonParam.getString("category").split(",");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PointItemCategory.fetchByIds(this, categoryIds, this.tag, new PointItemCategory.CategoryListCallback() {
            @Override
            public void onResult(List<PointItemCategory> list, ApiError error) {
                // An error code equal to app.goHomeErrorCode sends the user home with the message.
                // Every other error shows the retry footer. Neither case touches the list.
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }
                    showRetry(error.message);
                    return;
                }
                hideFooter();
                // Adds after any existing entries, so calling refresh again grows the list.
                categories.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adapter over the activity's categories list. Each row gets an image sized from its layout
     * width and a bold name.
     */
    private class ListAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Context context;
        private LayoutInflater inflater;
        private Typeface bold, regular;

        public ListAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            // Both fonts are loaded once per adapter and shared by every row it inflates.
            this.bold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regular = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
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

            // New rows get their holder, fonts and image size here. Recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);
                mViewHolder = new ViewHolder();

                mViewHolder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                mViewHolder.detailLabel = (TextView) convertView.findViewById(R.id.lblDetail);
                mViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                mViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                // The progress bar and the detail label are hidden when a row is made, and the row
                // code never shows them again, so only the name is visible.
                mViewHolder.progressBar.setVisibility(View.GONE);
                mViewHolder.nameLabel.setTypeface(bold);
                mViewHolder.detailLabel.setTypeface(regular);
                mViewHolder.detailLabel.setVisibility(View.GONE);

                ViewGroup.LayoutParams imageLayout = mViewHolder.image.getLayoutParams();
                // The image height is two thirds of the width set in the row layout. A width of
                // 240 gives 160.
                imageLayout.height = (int)(imageLayout.width/1.5f);
                mViewHolder.image.setLayoutParams(imageLayout);

            } else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            PointItemCategory category = categories.get(position);

            // fitImage 1 scales the whole image into the view. Other values crop it to fill.
            if (category.fitImage == 1)
                mViewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                mViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            mViewHolder.nameLabel.setText(category.name);

            // A present image clears the placeholder and loads by URL through Volley. A missing
            // image sets the placeholder, clears the URL so a recycled row drops the earlier
            // image, and then sets the placeholder directly.
            if (category.image != null) {
                mViewHolder.image.setDefaultImageResId(0);
                mViewHolder.image.setImageUrl(category.image.url, imageLoader);
            } else {
                mViewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                mViewHolder.image.setImageUrl(null, imageLoader);
                mViewHolder.image.setImageResource(R.drawable.noimage_3column);
            }

            mViewHolder.nameLabel.setTextColor(app.primaryTextColor);

            // Stores the holder on every call, so the next time this row is recycled, getTag
            // returns it.
            convertView.setTag(mViewHolder);

            return convertView;
        }

        private class ViewHolder {
            public TextView nameLabel;
            public TextView detailLabel;
            public NetworkImageView image;
            public ProgressBar progressBar;
        }

    }
}
