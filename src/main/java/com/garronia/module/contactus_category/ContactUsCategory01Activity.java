/*
 * Shows a two-column grid of contact-us categories whose ids come from the "category" entry of the
 * layout_param JSON, and opens the next module when a cell is tapped. onCreate reads the intent
 * extras, setupToolbar builds the grid and its adapter, and refresh asks
 * ContactUsCategory.getByIds for the categories. On success the results are appended to items; on
 * error a retry or go-home message is shown. The adapter reads the same items list the activity
 * fills, so notifyDataSetChanged is what makes the grid redraw. A tap splits layout_code to pick
 * the next activity and passes the remaining codes on.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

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

public class ContactUsCategory01Activity extends AbstractActivity {
    /**
     * Raw JSON text from the layout_param extra; refresh reads its "category" entry as a
     * comma-separated id list.
     */
    private String layoutParam;
    /**
     * Shared with CategoryGridAdapter, which reads this list for its count and cells; the adapter
     * constructor swaps in a fresh empty list.
     */
    private List<ContactUsCategory> items = new ArrayList<ContactUsCategory>();
    private GridView gridView;
    private CategoryGridAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_category_01);
        tag = ContactUsCategory01Activity.class.getSimpleName();

        // The launching intent must carry extras; the three values are read before the redirect
        // check, so the fields are set on both paths.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");

        // redirectedToSplash is inherited; returning here skips setupToolbar, so the grid and
        // adapter stay null on this path.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        setToolbarTitle(layoutName);
        // refresh never reads its view argument, so null is passed.
        refresh(null);
    }
    @Override
    public void onDestroy() {
        // adapter is only created in setupToolbar, which the redirect path skips, hence the null
        // check.
        if (adapter != null) {
            adapter.cancelRequests();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) { return; }
        if (adapter != null) {
            // Rebinds visible cells, so getView reapplies app.primaryTextColor to the labels after
            // the screen returns.
            adapter.notifyDataSetChanged();
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }
    private void updateLanguageFlag () {
    }
    @Override
    protected void setupToolbar () {
        super.setupToolbar();

        updateLanguageFlag();
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        gridView = (GridView)findViewById(R.id.gridView);
        // Must run before refresh, because the adapter constructor replaces items with an empty
        // list and would discard anything already loaded.
        adapter = new CategoryGridAdapter(this);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first code names the next module and the rest are forwarded; for "A,B,C" the
                // target is resolved from "AActivity" and layout_code becomes "B,C". A single code
                // forwards an empty string.
                String[] arr = layoutCode.split(",");
                String temp = "";
                for (int i=1,len=arr.length;i<len;i++){
                    if (!temp.equals("")){
                        temp += ",";
                    }
                    temp += arr[i];
                }

                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(arr[0]+"Activity"));
                intent.putExtra("layout_code",temp);
                // The tapped category object goes to the next screen as the category extra.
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
            // For {"category":"3,7"} this yields the ids "3" and "7".
            param =  jsonObj.getString("category").split(",");
        }catch (JSONException e1) {
            // Malformed JSON or a missing key leaves an empty id array, and getByIds is still
            // called with it.
            param = new String[0];
            e1.printStackTrace();
        }

        ContactUsCategory.getByIds(ContactUsCategory01Activity.this, param, tag, new ContactUsCategory.CategoryListCallback() {
            @Override
            public void onResult(List<ContactUsCategory> result, ApiError error) {
                if (error == null) {
                    hideFooter(); // hide footer if have
                    // Results are appended to items rather than replacing them.
                    items.addAll(result);
                    adapter.notifyDataSetChanged();
                } else {
                    // Only the app-wide go-home error code leaves the screen; any other error
                    // offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private class CategoryGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private Typeface typeface;

        public CategoryGridAdapter (Context context) {
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.inflater = LayoutInflater.from(context);
            items = new ArrayList<ContactUsCategory>();
            // The font is loaded once per adapter and reused for every cell.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        }

        public ContactUsCategory getItemAt (int position) {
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
            // Every position reports id 0.
            return 0;
        }
        /**
         * Has no body; onDestroy calls it.
         */
        public void cancelRequests () {
        }
        @Override
        public View getView (final int position, View view, ViewGroup parent) {
            GridItemHolder holder;

            ContactUsCategory item;

            // Inflating, font setup and sizing happen only for new cells; recycled cells get their
            // holder back from the view tag.
            if (view == null) {
                view = inflater.inflate(R.layout.element_item_grid, parent, false);
                holder = new GridItemHolder();

                holder.image = (NetworkImageView)view.findViewById(R.id.imgItem);
                holder.label = (TextView)view.findViewById(R.id.lblItem);
                holder.progressBar =(ProgressBar)view.findViewById(R.id.progressBar);

                holder.label.setTypeface(typeface);

                // Half the screen width minus 20, with the image height set to two thirds of that;
                // on a 1080-pixel screen, 1080 / 2 - 20 = 520 and 520 / 1.5 truncates to 346.
                float width = ScreenUtils.getScreenWidth(ContactUsCategory01Activity.this) / 2f - 20;

                ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
                layoutParams.height = (int)(width / 1.5f);
                holder.image.setLayoutParams(layoutParams);

                view.setTag(holder);
            } else {
                holder = (GridItemHolder)view.getTag();
            }

            item = getItemAt(position);

            // fitImage 1 shows the whole image letterboxed; any other value crops it to fill the
            // cell.
            if (item.fitImage == 1) {
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.label.setText(item.name);
            holder.label.setTextColor(app.primaryTextColor);
            // The progress bar is hidden on every bind.
            holder.progressBar.setVisibility(View.GONE);
            if (item.image != null) {
                // With a URL, no placeholder resource is used while the image loads.
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                // A null URL clears any URL left over from a recycled cell, and setImageResource
                // then shows the placeholder at once.
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }

            return view;
        }

        private class GridItemHolder {
            NetworkImageView image;
            TextView label;
            ProgressBar progressBar;
        }
    }
}
