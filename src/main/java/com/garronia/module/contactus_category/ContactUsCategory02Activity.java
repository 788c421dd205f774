/*
 * Shows contact-us categories as a vertical list of rows, each with name, shortened detail text
 * and an image, and opens the next module when a row is tapped. onCreate reads the intent extras,
 * then setupToolbar builds the list and its adapter before refresh asks ContactUsCategory.getByIds
 * for the ids listed under "category" in layout_param. Successful results are appended to the
 * items list the adapter reads, followed by notifyDataSetChanged. Errors either send the user home
 * or offer a retry. A tap forwards every layout_code entry after the first to the activity that
 * the first one resolves to.
 */
package com.garronia.module.contactus_category;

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

import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.ContactUsCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsCategory02Activity extends AbstractActivity {
    /**
     * JSON text from the layout_param extra; refresh reads its "category" entry.
     */
    private String layoutParam;
    /**
     * Read directly by CategoryListAdapter, which holds no list of its own.
     */
    private List<ContactUsCategory> items = new ArrayList<ContactUsCategory>();
    private ListView listView;
    private CategoryListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);
        tag = ContactUsCategory02Activity.class.getSimpleName();

        // The launching intent must carry extras; the values are read before the redirect check.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");

        // Returning here skips setupToolbar, so listView and adapter remain null.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();
        // The view parameter of refresh is unused, so null is passed.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // Null when the redirect path skipped setupToolbar.
        if (adapter != null) {
            adapter.cancelRequests();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the grid variant, rows are not redrawn on resume; only the analytics screen name
        // is set.
        if (redirectedToSplash) { return; }

        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    protected void setupToolbar () {
        super.setupToolbar();

        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        listView = (ListView)findViewById(R.id.listView);
        // Must exist before refresh, whose callback calls adapter.notifyDataSetChanged.
        adapter = new CategoryListAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For "A,B,C" the next activity is resolved from "AActivity" and receives "B,C" as
                // its layout_code; with one code it receives "".
                String[] sub = layoutCode.split(",");
                String temp = "";
                for (int i=1,len=sub.length;i<len;i++){
                    if (!temp.equals("")){
                        temp += ",";
                    }
                    temp += sub[i];
                }
                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(sub[0]+"Activity"));
                intent.putExtra("layout_code",temp);
                // The tapped category is handed to the next screen as the category extra.
                intent.putExtra("category",adapter.getItemAt(position));
                startActivity(intent);
            }
        });

        setToolbarTitle(layoutName);
    }

    public void refresh (View view) {
        String[] param;
        try{
            JSONObject jsonObj = new JSONObject(layoutParam);
            // For {"category":"3,7"} this gives the ids "3" and "7".
            param =  jsonObj.getString("category").split(",");
        }catch (JSONException e1) {
            // Bad or missing JSON leaves an empty id array, which is still sent to getByIds.
            param = new String[0];
            e1.printStackTrace();
        }
        ContactUsCategory.getByIds(ContactUsCategory02Activity.this, param, tag, new ContactUsCategory.CategoryListCallback() {
            @Override
            public void onResult(List<ContactUsCategory> result, ApiError error) {
                if (error == null) {
                    hideFooter(); // hide footer if have
                    // New results are appended after any existing items.
                    items.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    // Only app.goHomeErrorCode leaves the screen; other codes show a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Binds each category to a row with bold name, regular detail text and an image.
     */
    private class CategoryListAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        /**
         * Caches a row's child views so recycled rows skip findViewById.
         */
        private class ListItemHolder {
            public TextView name;
            public TextView detail;
            public NetworkImageView image;
            public ProgressBar progressBar;
        }

        public CategoryListAdapter (Context context) {
            this.context = context;
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.inflater = LayoutInflater.from(this.context);
            // Both fonts are loaded once per adapter and shared by all rows.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public ContactUsCategory getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount () {
            return items.size();
        }

        @Override
        public Object getItem (int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId (int position) {
            // Returns 0 for every position.
            return 0;
        }
        /**
         * Body is empty; onDestroy calls it.
         */
        public void cancelRequests () {
        }
        @Override
        public View getView (final int position, View view, ViewGroup parent) {
            ContactUsCategory item;
            ListItemHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ListItemHolder();

                holder.name = (TextView)view.findViewById(R.id.lblName);
                holder.detail = (TextView)view.findViewById(R.id.lblDetail);
                holder.image = (NetworkImageView)view.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
                // Hidden once when the row is inflated; later binds leave it as is.
                holder.progressBar.setVisibility(View.GONE);

                holder.name.setTypeface(boldTypeface);
                holder.detail.setTypeface(regularTypeface);

                ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                // The image height is two thirds of its layout width; a width of 120 gives 80.
                layoutParams.height = (int)(layoutParams.width / 1.5f);
                holder.image.setLayoutParams(layoutParams);
            } else {
                // Works because the holder is stored as the tag at the end of every bind.
                holder = (ListItemHolder)view.getTag();
            }

            item = items.get(position);
            // fitImage 1 fits the whole image; other values crop to fill.
            if (item.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.name.setText(item.name);
            if (item.image != null) {
                // With a URL present, no placeholder is shown during loading.
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                // Clearing the URL drops any image request left from the recycled row before the
                // placeholder is set.
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }
            String detail = item.detail;
            // Text of 150 characters or more is cut to its first 150 plus "..."; a 200-character
            // detail shows as 153 characters.
            if (item.detail.length() >= 150) {
                detail = String.format("%s...", item.detail.substring(0, 150));
            }
            holder.detail.setText(detail);
            // Colors come from the app theme and are reapplied on each bind.
            holder.name.setTextColor(app.primaryTextColor);
            holder.detail.setTextColor(app.secondaryTextColor);

            view.setTag(holder);
            return view;
        }
    }
}
