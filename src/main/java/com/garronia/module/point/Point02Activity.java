/*
 * Lists the point-redemption items of one category with their point cost and use-expiry date, and
 * opens a detail screen on tap. onCreate resolves the category from a parcelable extra or from
 * layout_param JSON. It then either fetches the category first through loadCategory, which calls
 * loadItems when it succeeds, or calls loadItems directly. The fetched list replaces the outer
 * items field, which the inner adapter reads for every count, row and tap. setupToolbar creates
 * that adapter and must precede any load, since the fetch callbacks notify it.
 */
package com.garronia.module.point;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.PointItem;
import com.garronia.model.PointItemCategory;
import com.garronia.module.point.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Point02Activity extends AbstractActivity
{
    /**
     * Gives loadItems its id or uuid and gives the title and analytics their name. It is replaced
     * by the server copy in loadCategory and sent to the paging detail screen.
     */
    private PointItemCategory category;
    /**
     * Read directly by PointExpiryAdapter. Each successful fetch swaps in a whole new list rather
     * than adding to the old one.
     */
    private List<PointItem> items = new ArrayList<>();

    // GUI Component
    private ListView listView;
    private PointExpiryAdapter adapter;

    private void loadCategory()
    {
        // Used only when a version 8+ shop gives a category without a name, so the uuid from
        // layout_param identifies it. The server copy replaces the local category before
        // loadItems, so the item request uses its ids.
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
                    // A failed category fetch stops here: no item request is made, only an info
                    // message appears.
                    showInfo(apiError.message);
                }
            }
        });
    }

    private void loadItems()
    {
        // Below shop version 6 the numeric id is sent as a decimal string (id 7 becomes "7"); from
        // version 6 on the uuid is sent.
        String categoryId = category.uuid;
        if (app.shopInfo.version < 6)
        {
            categoryId = String.valueOf(category.id);
        }

        PointItem.fetchByCategory(this, categoryId, tag, new PointItem.ItemListCallback() {
            @Override
            public void onResult(List<PointItem> result, ApiError apiError) {
                if (apiError == null) {
                    // Clears any network-failure footer left by an earlier showRetry.
                    hideFooter();
                    // The adapter holds no list of its own, so replacing this field and notifying
                    // redraws every row.
                    items = result;
                    adapter.notifyDataSetChanged();
                } else {
                    // The go-home error code exits the screen. Other errors show the retry footer,
                    // whose refresh calls loadItems again.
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
        // This screen paints its root layout with a fixed background color on top of the shared
        // feed layout.
        findViewById(R.id.rootLayout).setBackgroundResource(R.color.bg_fixed_color);
        listView = (ListView) this.findViewById(R.id.listView);
        // Points the inherited footerLayout at the network-failure layout that the footer helpers
        // show and hide.
        footerLayout = (LinearLayout) this.findViewById(R.id.networkFailedLayout);

        adapter = new PointExpiryAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;

                // Paging needs more than one item and the shop's paging setting turned on;
                // otherwise only the tapped row opens. With 4 items and paging on, tapping row 3
                // sends all 4 entries and position 3.
                if (adapter.getCount() != 1 && (app.shopInfo.useDetailPaging != 0))
                {
                    List<PointItem> selectedItems = new ArrayList<PointItem>();

                    // The copies hold only uuid and id; every other field of the item is left out
                    // of the extras.
                    for (int i = 0; i < items.size(); i++)
                    {
                        PointItem item = new PointItem();
                        item.uuid = items.get(i).uuid;
                        item.id = items.get(i).id;

                        selectedItems.add(item);
                    }

                    intent = new Intent(Point02Activity.this, DetailPagingActivity.class);
                    // Safe to cast because selectedItems was created as an ArrayList above.
                    intent.putParcelableArrayListExtra("point_items", (ArrayList<? extends Parcelable>) selectedItems);
                    intent.putExtra("position", position);
                    intent.putExtra("category", category);
                }else
                {
                    PointItem item = adapter.getItemAt(position);
                    // The class name is derived from layout_code, e.g. "Detail01" gives
                    // com.garronia.module.point.Detail01Activity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.point." + layoutCode + "Activity");
                    // Here the whole tapped item is sent, not an id-only copy.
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
        // The tag is attached to every fetch made by this screen.
        tag = Point02Activity.class.getSimpleName();

        // If the base class has redirected to the splash screen, setup stops here.
        if (redirectedToSplash) return;

        Bundle extras = getIntent().getExtras();
        layoutCode = extras.getString("layout_code");
        // A caller-supplied category parcel wins over layout_param.
        category = extras.getParcelable("category");

        // Has to precede the loads below, because their callbacks notify the adapter created in
        // setupToolbar.
        setupToolbar();

        if (category == null)
        {
            setToolbarTitle(extras.getString("layout_name"));
            // With no category extra, an empty category gets only its id or uuid from
            // layout_param. For example, {"category": "abc"} sets uuid "abc" on a shop at version
            // 6 or later.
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
                // A missing or malformed layout_param is only printed, and the empty category is
                // kept.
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
            // On version 8+ shops an unnamed category is fetched in full first, so its name can
            // reach analytics; otherwise items load at once.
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

        // Reports analytics only when a name is known. A category still being fetched gets its
        // report from loadCategory.
        if (category != null && category.name != null && !category.name.equals("")) {
            setAnalyticsScreen("Point Redemption Category - " + category.name);
        }
    }

    /**
     * Draws rows from the outer items list rather than from a copy.
     */
    public class PointExpiryAdapter extends BaseAdapter
    {
        // The context
        private Context context;

        private LayoutInflater inflater;
        private Typeface boldTypeface;
        private Typeface regularTypeface;
        private MyApplication app;

        /**
         * Shared Volley image loader from the application, used by each row's NetworkImageView.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public void release()
        {
        }

        public PointExpiryAdapter(Context context)
        {
            this.context = context;

            // Cast to MyApplication to give the adapter access to shop-wide state.
            app = (MyApplication) context.getApplicationContext();
            inflater = LayoutInflater.from(this.context);
            // Fonts are loaded once here and applied only when a row is inflated.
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
            PointExpiryViewHolder holder;
            // New rows are inflated and their views are looked up once into a holder on the tag;
            // recycled rows take that holder back.
            if (cachedView == null)
            {
                cachedView = inflater.inflate(R.layout.cell_feed_point_02, parent, false);

                holder = new PointExpiryViewHolder();
                holder.nameView = (TextView)cachedView.findViewById(R.id.lblName);
                holder.detailView = (TextView)cachedView.findViewById(R.id.lblDetail);
                holder.imageView = (NetworkImageView) cachedView.findViewById(R.id.imgView);
                holder.expiredView = (TextView)cachedView.findViewById(R.id.lblExpired);
                holder.pointView = (TextView)cachedView.findViewById(R.id.lblPoint);

                holder.nameView.setTypeface(boldTypeface);
                holder.detailView.setTypeface(regularTypeface);
                holder.expiredView.setTypeface(boldTypeface);
                holder.pointView.setTypeface(boldTypeface);

                cachedView.setTag(holder);
            }else
            {
                holder = (PointExpiryViewHolder) cachedView.getTag();
            }

            PointItem item = items.get(position);

            // Scale type is set on every bind since recycled rows keep the last item's setting.
            if (item.fitImage == 1)
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Plain-text detail is cut at 150 characters plus "...". A 300-character detail
            // becomes 153 characters, and one of exactly 150 also gains the ellipsis.
            String detail = RandomUtil.toPlainText(item.detail);

            if (detail.length() >= 150)
            {
                detail = detail.substring(0, 150);
                detail = String.format("%s...", detail);
            }
            holder.detailView.setText(detail);

            holder.nameView.setText(item.name);
            // From Android N the two-argument fromHtml with legacy mode is used; older versions
            // use the single-argument form. Both render the label and the point value in two fixed
            // colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.pointView.setText(Html.fromHtml("<font color='#575A5C'>Point :</font> <font color='#8ec449'>" + item.point + "</font>",Html.FROM_HTML_MODE_LEGACY));
            }
            else {
                holder.pointView.setText(Html.fromHtml("<font color='#575A5C'>Point :</font> <font color='#8ec449'>" + item.point + "</font>"));
            }

            // The expiry arrives as year-month-day and is shown as short month name, day and year
            // in the device locale.
            SimpleDateFormat incomingFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat destFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());

            try {
                Date validDate = incomingFormat.parse(item.dateUseExpire);
                holder.expiredView.setText(getString(R.string.expired_date_field) + " " + destFormat.format(validDate));
            } catch (ParseException e) {
                // If the date does not parse, the raw string is shown after the same label.
                holder.expiredView.setText(getString(R.string.expired_date_field) + " " + item.dateUseExpire);
                e.printStackTrace();
            }

            if (item.image != null)
            {
                // Clears a placeholder that a recycled row may have been given by an item without
                // an image.
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(item.image.url, imageLoader);
            }else
            {
                // Without an image, the placeholder is set as both the default and the shown
                // drawable, and the URL is set to null.
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }
            return cachedView;
        }

        /**
         * The views of one row, looked up once when inflated and kept in its tag.
         */
        public class PointExpiryViewHolder
        {
            public TextView nameView;
            public TextView detailView;
            public TextView pointView;
            public TextView expiredView;
            public NetworkImageView imageView;
        }
    }

    /**
     * Fetches the items again for the same category and replaces the current list.
     */
    @Override
    public void refresh(View v) {
        // refresh
        loadItems();
    }
}
