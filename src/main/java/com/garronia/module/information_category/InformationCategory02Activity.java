/*
 * Lists information categories, each with a name, an image and a shortened detail, for the ids
 * given in the layout_param JSON, and opens the next configured screen for a tapped row. onCreate
 * reads the extras, and setupToolbar builds the list, its adapter and the title. Only afterwards
 * does refresh load the categories; its callback appends to items and notifies the adapter, which
 * reads that same list to draw rows. A tap resolves the screen from the first code in layoutCode and
 * passes the remaining codes plus the chosen category on. A search action in the menu opens
 * InformationSearchActivity.
 */
package com.garronia.module.information_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.InfoCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.information_feed.InformationSearchActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategory02Activity extends AbstractActivity {

    private ListView listView;
    private InformationCategory02Activity.CategoryListAdapter adapter;

    /**
     * JSON text from the layout_param extra; its category field holds the comma-separated ids that
     * refresh loads.
     */
    private String categoryParam;

    /**
     * Filled by the refresh callback and read by the adapter for count and rows; it starts empty,
     * so the list shows nothing until a load succeeds.
     */
    private List<InfoCategory> items = new ArrayList<InfoCategory>();

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        listView = (ListView)findViewById(R.id.listView);
        adapter = new InformationCategory02Activity.CategoryListAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // First layout code opens the next screen, the rest is passed on to it
                String[] layouts = layoutCode.split(",");
                String subTitle = "";

                // With layoutCode "X,Y,Z" the next screen is resolved from "XActivity" and receives
                // layout_code "Y,Z"; with only "X" it receives an empty string.
                for(int i = 1, length = layouts.length; i < length; i++) {
                    if(!subTitle.equals("")) subTitle += ",";
                    subTitle += layouts[i];
                }

                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(layouts[0] + "Activity"));
                intent.putExtra("layout_code", subTitle);
                // The row position indexes items, so the category sent is the one drawn in the
                // tapped row.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });

        // The title is set here, which is why onCreate does not set it again after calling
        // setupToolbar.
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = InformationCategory02Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        categoryParam = getIntent().getExtras().getString("layout_param");

        // A splash redirect skips building the list and loading, so adapter stays null and
        // onDestroy checks it.
        if (redirectedToSplash) return;

        setupToolbar();

        // Runs after setupToolbar because the load callback calls the adapter that setupToolbar
        // creates.
        refresh(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Item id 1000 links this search action to the check in onOptionsItemSelected.
        menu.add(Menu.NONE, 1000, 0, "Search").setIcon(drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if(adapter != null) adapter.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == 1000) {
            Intent intent = new Intent(this, InformationSearchActivity.class);
            startActivity(intent);
        }

        // Base handling still runs for every item, including after the search screen is started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override 
    public void refresh(View view) {
        String[] tags;

        try {
            JSONObject jsonObject = new JSONObject(categoryParam);
            // For a category value of "12,15,20" the ids are ["12", "15", "20"]; bad JSON or a
            // missing category field leaves an empty id array.
            tags = jsonObject.getString("category").split(",");
        } catch (JSONException e) {
            tags = new String[0];
            e.printStackTrace();
        }

        InfoCategory.loadByIds(this, tags, tag, new InfoCategory.InfoCategoryListCallback() {
            @Override
            public void onResultList(List<InfoCategory> list, ApiError error) {
                if(error == null) {
                    hideFooter();

                    // New results are added to the end of items, and the notify call makes the
                    // list rebuild its rows from that list.
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    // A cancel code sends the user home; any other error shows a retry prompt
                    // whose button runs refresh again.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private class CategoryListAdapter extends BaseAdapter {

        private Context context;
        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public CategoryListAdapter(Context context) {

            this.context = context;

            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.inflater = LayoutInflater.from(this.context);

            // Both fonts are loaded from assets once per adapter; the bold one is for titles, the
            // regular one for details.
            boldTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
        }

        public InfoCategory getItemAt(int index) {
            return items.get(index);
        }

        public void release() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows share id 0; the click handler relies on position, not on this id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflation and fixed setup happen only for new rows; a recycled row reuses the
            // ViewHolder kept in its tag.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.cell_list_layout, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.lblName);
                viewHolder.detailView = (TextView) convertView.findViewById(R.id.lblDetail);
                viewHolder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.titleView.setTypeface(boldTypeface);
                viewHolder.detailView.setTypeface(regularTypeface);

                ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
                // The image height is derived from its layout width at a 1.5 ratio, so a width of
                // 300 gives a height of 200.
                params.height = (int)(params.width / 1.5f);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InfoCategory item = items.get(position);

            // Scale type is chosen on every bind: fitImage 1 fits the whole image, any other value
            // crops to fill.
            if(item.fitImage == 1) viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            viewHolder.titleView.setText(item.name);

            if(item.image != null) {
                viewHolder.imageView.setDefaultImageResId(0);
                viewHolder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                // The placeholder also clears an image that a recycled row still shows from its
                // previous category.
                viewHolder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.imageView.setImageUrl(null, imageLoader);
                viewHolder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            String detailText = item.detail;

            // Any detail of 150 characters or more is cut to its first 150 followed by "...", so a
            // 200-character detail shows as 153 characters.
            if(item.detail.length() >= 150) {
                detailText = String.format("%s...", item.detail.substring(0, 150));
            }

            viewHolder.detailView.setText(detailText);

            // Colors come from the app settings and are applied on each bind together with the
            // texts.
            viewHolder.titleView.setTextColor(app.primaryTextColor);
            viewHolder.detailView.setTextColor(app.secondaryTextColor);

            return convertView;
        }

        private class ViewHolder {
            public NetworkImageView imageView;
            public ProgressBar progressBar;
            public TextView titleView;
            public TextView detailView;
        }
    }
}
