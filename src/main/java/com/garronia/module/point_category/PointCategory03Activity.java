/*
 * Shows point item categories as a list in which the first row is a full-width highlight and every
 * later row is a regular row, each with an image, a bold name and a short detail text. onCreate
 * reads the layout extras and calls setupToolbar, which builds the list, the MixedListAdapter and
 * the click handler. refresh then fetches the categories named in layout_param and appends them to
 * the shared categories list. The categories list is created only in the adapter constructor, so
 * setupToolbar must run before refresh, or the fetch callback would find no list. Tapping a row
 * opens the screen named by the first entry of layout_code.
 */
package com.garronia.module.point_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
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

public class PointCategory03Activity extends AbstractActivity {
    private ListView listView;
    private MixedListAdapter adapter;
    /**
     * Null until MixedListAdapter is constructed, which creates it. After that the adapter reads
     * from it and the fetch callback appends to it.
     */
    private List<PointItemCategory> categories;
    private String layoutParam;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        this.listView = (ListView) findViewById(R.id.listView);
        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        // Creating the adapter here also creates the categories list, which refresh later fills.
        this.adapter = new MixedListAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the layout code as a comma-separated chain, such as "List,Detail,Map". The
                // first entry names the activity to open, and the rest are rejoined as
                // "Detail,Map" for the next screen. A one-entry code forwards an empty string.
                String[] pointDots = PointCategory03Activity.this.layoutCode.split(",");
                String layoutCode = "";
                int index = 0;

                // Starts at 1 to skip the entry being opened now, and puts a comma only between
                // entries.
                for (int i = 1, amount = pointDots.length; i < amount; i++) {
                    if (!layoutCode.equals(""))
                        layoutCode = layoutCode + ",";

                    layoutCode = layoutCode + pointDots[i];
                }

                // Fetches the tapped category by its position in the shared list.
                PointItemCategory category = adapter.getCategory(position);

                // With index fixed at 0, the target class always comes from the first entry plus
                // "Activity", looked up through ModuleResolver.
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(pointDots[index] + "Activity"));
                intent.putExtra("layout_code", layoutCode);
                intent.putExtra("category", adapter.getCategory(position));
                intent.putExtra("category", category);
                startActivity(intent);

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = PointCategory03Activity.class.getSimpleName();

        // Returns before any extras are read when the inherited redirectedToSplash flag is set.
        if(redirectedToSplash)
            return;

        getIntent().getExtras();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");

        if(redirectedToSplash)
            return;

        // setupToolbar comes before refresh because it creates both the adapter and the list the
        // fetch callback fills.
        setupToolbar();
        setToolbarTitle(layoutName);
        refresh(null);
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

        // Reports "Menu - " plus the layout name, unless the screen was redirected.
        this.setAnalyticsScreen("Menu - "+this.layoutName);
    }

    @Override
    public void refresh(View button) {

        // Left empty if layout_param cannot be parsed or has no "category" value, and the fetch
        // below still runs with no ids.
        String[] categoryIds = {};
        try {
            JSONObject jsonParam = new JSONObject(this.layoutParam);
            // "category" is a comma-joined id string, so "2,5,8" becomes three ids.
            categoryIds = jsonParam.getString("category").split(",");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PointItemCategory.fetchByIds(this, categoryIds, this.tag, new PointItemCategory.CategoryListCallback() {
            @Override
            public void onResult(List<PointItemCategory> list, ApiError error) {
                // A code equal to app.goHomeErrorCode shows the message and goes home. Any other
                // error shows the retry footer. The list stays unchanged either way.
                if (error != null) {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                        return;
                    }
                    showRetry(error.message);
                    return;
                }
                hideFooter();
                // Appends to what is already held, so a second successful refresh adds its results
                // after the first.
                categories.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adapter that gives position 0 a large highlight layout and every other position the regular
     * row layout. Both layouts show the image, the name and the truncated detail.
     */
    private class MixedListAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater inflater;
        private Typeface bold, regular;

        public MixedListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // Assigns the categories field, which has no other initializer in this class.
            categories = new ArrayList<PointItemCategory>();
            bold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regular = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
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

        /**
         * The position decides the layout. A recycled view is reused only if its tag holds the
         * matching holder type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position == 0) {
                HighlightViewHolder highlightViewHolder;

                // Re-inflates when there is no view, no tag, or a tag from the other row type.
                // This keeps a regular row from being rebound as the highlight and the reverse.
                if ((convertView == null) || (convertView.getTag() == null) || !(convertView.getTag() instanceof HighlightViewHolder)) {
                    convertView = this.inflater.inflate(R.layout.cell_list_highlight_layout, parent, false);

                    highlightViewHolder = new HighlightViewHolder();
                    highlightViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                    highlightViewHolder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                    highlightViewHolder.detailLabel = (TextView) convertView.findViewById(R.id.lblDetail);
                    highlightViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                    highlightViewHolder.nameLabel.setTypeface(bold);
                    highlightViewHolder.detailLabel.setTypeface(regular);

                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    int width = 0;
                    // Uses getSize from API 13 on and the older getWidth below it, to find the
                    // display width.
                    if (Build.VERSION.SDK_INT >= 13) {
                        display.getSize(size);
                        width = size.x;
                    } else {
                        width = display.getWidth();
                    }

                    ViewGroup.LayoutParams imageLayout = highlightViewHolder.image.getLayoutParams();
                    // The highlight image is two thirds of the display width tall, so a 1080-wide
                    // display gives 720.
                    imageLayout.height = (int)(width/1.5f);
                    highlightViewHolder.image.setLayoutParams(imageLayout);
                    convertView.setTag(highlightViewHolder);

                } else {

                    highlightViewHolder = (HighlightViewHolder) convertView.getTag();
                }


                PointItemCategory category = getCategory(position);

                // fitImage 1 fits the whole image into the view. Other values center-crop it.
                if (category.fitImage == 1)
                    highlightViewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                else
                    highlightViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                highlightViewHolder.nameLabel.setText(category.name);
                highlightViewHolder.nameLabel.setTextColor(app.primaryTextColor);
                String detail = category.detail;
                // Details over 100 characters are cut to their first 100 plus "...". A
                // 150-character detail shows as 103 characters, and one of exactly 100 is left
                // whole.
                if(detail.length() > 100)
                    detail = detail.substring(0, 100)+"...";

                highlightViewHolder.detailLabel.setText(detail);
                highlightViewHolder.detailLabel.setTextColor(app.secondaryTextColor);
                // The progress bar is hidden on every bind. Nothing in this adapter shows it.
                highlightViewHolder.progressBar.setVisibility(View.GONE);
                // An image clears the placeholder and loads the URL through Volley. Without one,
                // the placeholder is set, the URL is cleared so a reused view drops any earlier
                // image, and the placeholder is applied directly.
                if (category.image != null) {
                    highlightViewHolder.image.setDefaultImageResId(0);
                    highlightViewHolder.image.setImageUrl(category.image.url, imageLoader);
                } else {
                    highlightViewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                    highlightViewHolder.image.setImageUrl(null, imageLoader);
                    highlightViewHolder.image.setImageResource(R.drawable.noimage_3column);
                }

                return convertView;
            } else {

                ItemViewHolder itemViewHolder;

                // view can be recycle and viewholder can be reuse
                if ((convertView == null) || (convertView.getTag() == null) || !(convertView.getTag() instanceof ItemViewHolder)) {

                    convertView = this.inflater.inflate(R.layout.cell_list_layout, parent, false);
                    itemViewHolder = new ItemViewHolder();

                    itemViewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                    itemViewHolder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                    itemViewHolder.detailLabel = (TextView) convertView.findViewById(R.id.lblDetail);
                    itemViewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                    itemViewHolder.nameLabel.setTypeface(bold);
                    itemViewHolder.detailLabel.setTypeface(regular);

                    // Regular rows size their image from the width given in the row layout, so a
                    // width of 300 gives a height of 200.
                    ViewGroup.LayoutParams imageLayout = itemViewHolder.image.getLayoutParams();
                    imageLayout.height = (int)(imageLayout.width/1.5f);
                    itemViewHolder.image.setLayoutParams(imageLayout);

                    convertView.setTag(itemViewHolder);

                } else {

                    itemViewHolder = (ItemViewHolder) convertView.getTag();
                }

                PointItemCategory category = getCategory(position);

                if (category.fitImage == 1)
                    itemViewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                else
                    itemViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                itemViewHolder.nameLabel.setText(category.name);
                itemViewHolder.nameLabel.setTextColor(app.primaryTextColor);
                String detail = category.detail;
                // The same 100-character cut as the highlight row: a longer detail keeps its first
                // 100 characters and gains "...".
                if(detail.length() > 100)
                    detail = detail.substring(0, 100)+"...";

                itemViewHolder.detailLabel.setText(detail);
                itemViewHolder.detailLabel.setTextColor(app.secondaryTextColor);
                itemViewHolder.progressBar.setVisibility(View.GONE);

                // Same image handling as the highlight row: load the URL when present, otherwise
                // show the placeholder and clear any earlier URL.
                if (category.image != null) {
                    itemViewHolder.image.setDefaultImageResId(0);
                    itemViewHolder.image.setImageUrl(category.image.url, imageLoader);
                } else {
                    itemViewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                    itemViewHolder.image.setImageUrl(null, imageLoader);
                    itemViewHolder.image.setImageResource(R.drawable.noimage_3column);
                }

                return convertView;
            }
        }

        /**
         * Holder stored in the tag of regular rows. Its type lets getView tell these rows apart
         * from the highlight row.
         */
        private class ItemViewHolder {
            NetworkImageView image;
            TextView nameLabel;
            TextView detailLabel;
            ProgressBar progressBar;
        }

        /**
         * Holder stored in the tag of the highlight row. It has the same fields as ItemViewHolder,
         * but the separate type is what the instanceof checks rely on.
         */
        private class HighlightViewHolder {
            NetworkImageView image;
            TextView nameLabel;
            TextView detailLabel;
            ProgressBar progressBar;
        }

    }
}
