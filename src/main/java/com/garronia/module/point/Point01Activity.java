/*
 * Shows the point-redemption items of one category as a list and opens a detail screen when a row
 * is tapped. onCreate takes the category from a parcelable extra or builds it from the
 * layout_param JSON. It then either fetches the full category first through loadCategory, which
 * chains into loadItems, or calls loadItems directly. loadItems replaces the outer items list and
 * notifies the inner adapter, which reads that same list for its count, its rows and its tap
 * targets. setupToolbar has to run before any load, because the fetch callbacks notify the adapter
 * it creates.
 */
package com.garronia.module.point;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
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

import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.PointItem;
import com.garronia.model.PointItemCategory;
import com.garronia.module.point.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Point01Activity extends AbstractActivity
{
    /**
     * Supplies the id or uuid that loadItems requests, and the name used for the title and
     * analytics. loadCategory replaces it with the server copy, and it is passed to the paging
     * detail screen.
     */
    private PointItemCategory category;
    /**
     * PointItemAdapter reads this list directly. loadItems replaces the whole list instead of
     * appending to it, so a refresh shows only the latest fetch.
     */
    private List<PointItem> items = new ArrayList<>();

    // GUI Component
    private ListView listView;
    private PointItemAdapter adapter;

    private void loadCategory()
    {
        // Only reached on shop version 8 and up when the category has no name, so its uuid comes
        // from layout_param. On success the fetched category replaces the local one before
        // loadItems runs, so the item request uses the server's ids.
        PointItemCategory.fetchByUuid(this, category.uuid, tag, new PointItemCategory.CategoryCallback() {
            @Override
            public void onResult(PointItemCategory result, ApiError apiError) {
                if (apiError == null) {
                    category = result;
                    if (category != null && category.name != null && !category.name.equals("")) {
                        setAnalyticsScreen("Point Redemption Category - " + category.name);
                    }
                    loadItems();
                } else {
                    // On failure no items are requested; only an info message is shown.
                    showInfo(apiError.message);
                }
            }
        });
    }

    private void loadItems()
    {
        // Shops below version 6 identify categories by numeric id, sent as a decimal string (id 12
        // is sent as "12"). Newer shops use the uuid.
        String categoryId = category.uuid;
        if (app.shopInfo.version < 6)
        {
            categoryId = String.valueOf(category.id);
        }

        PointItem.fetchByCategory(this, categoryId, tag, new PointItem.ItemListCallback() {
            @Override
            public void onResult(List<PointItem> result, ApiError apiError) {
                if (apiError == null) {
                    // Hides the network-failure footer in case an earlier attempt showed it
                    // through showRetry.
                    hideFooter();
                    // The adapter keeps no copy of its own, so assigning the new list and then
                    // notifying is enough to redraw every row.
                    items = result;
                    adapter.notifyDataSetChanged();

                } else {
                    // The shop-wide go-home error code leaves the screen. Any other error shows
                    // the retry footer, whose refresh handler calls loadItems again.
                    if (apiError.code.equals(app.goHomeErrorCode) ) {
                        showMessageAndGoHome(apiError.message);
                    }else
                    {
                        showRetry(apiError.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) this.findViewById(R.id.listView);
        // Fills the inherited footerLayout with the network-failure layout used by the footer
        // helpers.
        footerLayout = (LinearLayout) this.findViewById(R.id.networkFailedLayout);

        adapter = new PointItemAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;

                // Paging mode needs more than one item and the shop's paging setting turned on.
                // Otherwise only the tapped item is opened. With 5 items and paging on, tapping
                // row 2 sends all 5 entries and position 2.
                if (adapter.getCount() != 1 && (app.shopInfo.useDetailPaging != 0))
                {
                    List<PointItem> selectedItems = new ArrayList<PointItem>();

                    // Each copy keeps only uuid and id and drops every other field, so the parcel
                    // list holds just identifiers.
                    for (int i = 0; i < items.size(); i++)
                    {
                        PointItem item = new PointItem();
                        item.uuid = items.get(i).uuid;
                        item.id = items.get(i).id;

                        selectedItems.add(item);
                    }

                    intent = new Intent(Point01Activity.this, DetailPagingActivity.class);
                    // The cast holds because selectedItems is created as an ArrayList just above.
                    intent.putParcelableArrayListExtra("point_items", (ArrayList<? extends Parcelable>) selectedItems);
                    intent.putExtra("position", position);
                    intent.putExtra("category", category);
                }else
                {
                    PointItem item = adapter.getItemAt(position);
                    // The target class is named by layout_code: layoutCode "Detail01" opens
                    // com.garronia.module.point.Detail01Activity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.point." + layoutCode + "Activity");
                    // The full tapped item is passed here, unlike the trimmed copies sent in
                    // paging mode.
                    intent.putExtra("point_item", item);
                }

                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);
        // The tag is attached to each fetch this screen makes.
        tag = Point01Activity.class.getSimpleName();

        // If the base class has redirected to the splash screen, nothing else is set up.
        if (redirectedToSplash) return;

        Bundle extras = getIntent().getExtras();
        layoutCode = extras.getString("layout_code");
        // A category parcel from the caller takes priority over layout_param.
        category = extras.getParcelable("category");

        // Must run before any load, because the fetch callbacks notify the adapter created there.
        setupToolbar();

        if (category == null)
        {
            setToolbarTitle(extras.getString("layout_name"));

            // Without a category extra, a blank category is built with only its id or uuid filled
            // from layout_param. For example, {"category": 12} sets id 12 on a shop below version
            // 6.
            String paramString = extras.getString("layout_param");

            category = new PointItemCategory();

            try {
                JSONObject jObject = new JSONObject(paramString);
                // Older layouts reference the category by numeric id
                if (app.shopInfo.version < 6)
                    category.id = jObject.getInt("category");
                else
                    category.uuid = jObject.getString("category");
            } catch (JSONException e) {
                // A missing or malformed layout_param only prints the error, and the blank
                // category stays in place.
                e.printStackTrace();
            }
        }else
        {
            setToolbarTitle(category.name);
        }

        if (category == null)
        {
            finish();
        }else if ((category.name == null || category.name.equals("")) && app.shopInfo.version >= 8)
        {
            // A category with no name on a version 8+ shop is fetched in full first, so analytics
            // can report its name; older shops skip this step.
            loadCategory();
        }else
        {
            loadItems();
        }
    }

    @Override
    public void onDestroy() {
        if (adapter != null)
            adapter.release();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (redirectedToSplash) return;

        // Analytics are reported only when the name is non-empty. A category still being fetched
        // is reported by loadCategory instead.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Point Redemption Category - " + category.name);
        }
    }

    /**
     * Reads the outer items list directly instead of holding its own.
     */
    public class PointItemAdapter extends BaseAdapter
    {
        // The context
        private Context context;
        private LayoutInflater inflater;
        private Typeface boldTypeface;
        private Typeface regularTypeface;
        private MyApplication app;

        /**
         * The application's shared Volley image loader, used by every row's NetworkImageView.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public void release()
        {
        }

        public PointItemAdapter(Context context)
        {
            this.context = context;
            // The application context is cast to MyApplication to read the shop-wide text colors
            // used in getView.
            app = (MyApplication) context.getApplicationContext();
            inflater = LayoutInflater.from(this.context);
            // Both fonts are loaded once per adapter and applied only to newly inflated rows.
            boldTypeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
        }

        public PointItem getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent)
        {
            PointItemViewHolder holder;
            // A null cachedView means a new row. It is inflated, its views are looked up once and
            // kept in a holder on its tag, and recycled rows reuse that holder.
            if (cachedView == null)
            {
                cachedView = inflater.inflate(R.layout.cell_feed_point_01, parent, false);

                holder = new PointItemViewHolder();
                holder.nameView = (TextView)cachedView.findViewById(R.id.lblName);
                holder.imageView = (NetworkImageView)cachedView.findViewById(R.id.imgView);
                holder.detailView = (TextView)cachedView.findViewById(R.id.lblDetail);
                holder.pointView = (TextView)cachedView.findViewById(R.id.lblPoint);
                holder.progressBar = (ProgressBar) cachedView.findViewById(R.id.progressBar);
                // The row's progress bar is hidden for every new row and never shown in this list.
                holder.progressBar.setVisibility(View.GONE);

                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);
                holder.pointView.setTypeface(regularTypeface);

                View viewImageLayout = cachedView.findViewById(R.id.viewImageLayout);

                // The image box keeps a 3:2 ratio over the screen width minus padding on both
                // sides. With width 1080 and padding 24, height is (1080 - 48) / 1.5 = 688.
                float paddingLR = context.getResources().getDimension(R.dimen.feed1_padding);

                int imageWidth = ScreenUtils.getScreenWidth(context);

                ViewGroup.LayoutParams params = viewImageLayout.getLayoutParams();
                params.height = (int) ((imageWidth - (paddingLR * 2)) / 1.5f);
                viewImageLayout.setLayoutParams(params);

                cachedView.setTag(holder);
            }else
            {
                holder = (PointItemViewHolder) cachedView.getTag();
            }


            PointItem item = items.get(position);

            // Set on every bind because a recycled row may still carry the previous item's scale
            // type.
            if (item.fitImage == 1)
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.nameView.setText(item.name);
            // The detail is reduced to plain text and cut at 150 characters. A 200-character text
            // shows its first 150 plus "...", 153 in all, and a text of exactly 150 also gets the
            // ellipsis.
            String detail = RandomUtil.toPlainText(item.detail);

            if (detail.length() >= 150)
            {
                detail = detail.substring(0, 150);
                detail = String.format("%s...", detail);
            }
            holder.detailView.setText(detail);
            // Colors are read from the application on each bind, so the shop's theme colors apply.
            holder.nameView.setTextColor(app.primaryTextColor);
            holder.detailView.setTextColor(app.secondaryTextColor);
            holder.pointView.setText(String.format(Locale.getDefault(), "Point: " + item.point));

            // Without an image, the placeholder is set both as the default and as the shown
            // drawable, and the URL is set to null.
            if (item.image != null)
            {
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            }else
            {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }
            return cachedView;
        }

        /**
         * The views of one row, looked up once at inflation and stored in the row's tag.
         */
        public class PointItemViewHolder
        {
            public TextView nameView;
            public TextView pointView;
            public TextView detailView;
            public NetworkImageView imageView;
            public ProgressBar progressBar;
        }
    }

    /**
     * Fetches the item list again for the current category; the new list replaces the old one.
     */
    @Override
    public void refresh(View v) {
        // refresh
        loadItems();
    }
}
