/*
 * Shows a grid of information categories whose ids come from the layout_param JSON, and opens the
 * next configured screen for a tapped category. onCreate reads the intent extras, then
 * setupToolbar builds the grid and its adapter. Only after that does refresh load the categories,
 * because the load callback writes into items and notifies the adapter. The adapter reads the
 * activity's items list directly, so that list is the state shared between loading and drawing. A
 * tap takes the first code in layoutCode as the target screen and forwards the remaining codes with
 * the chosen category; the action bar adds a search entry.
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
import com.garronia.model.InfoCategory;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.information_feed.InformationSearchActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategory01Activity extends AbstractActivity {

    private GridView gridView;
    private InformationCategory01Activity.CategoryGridAdapter adapter;

    /**
     * Raw JSON string from the layout_param extra; refresh reads its category field to get the ids
     * to load.
     */
    private String categoryParam;

    /**
     * Shared by refresh and the adapter; the adapter constructor replaces it with a new empty
     * list, which happens before any load because setupToolbar runs first.
     */
    private List<InfoCategory> items = new ArrayList<InfoCategory>();

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        gridView = (GridView)findViewById(R.id.gridView);
        adapter = new InformationCategory01Activity.CategoryGridAdapter(this);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // First layout code opens the next screen, the rest is passed on to it
                String[] layouts = layoutCode.split(",");
                String subTitle = "";

                // For layoutCode "A,B,C" the loop builds "B,C" and the screen is resolved from
                // "AActivity"; a single code such as "A" leaves layout_code empty.
                for(int i = 1, length = layouts.length; i < length; i++) {
                    if(!subTitle.equals("")) subTitle += ",";
                    subTitle += layouts[i];
                }

                Intent intent = new Intent().setClassName(view.getContext(), ModuleResolver.findModuleClass(layouts[0] + "Activity"));
                intent.putExtra("layout_code", subTitle);
                // The category is picked by grid position, which indexes items directly.
                intent.putExtra("category", adapter.getItemAt(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);

        tag = InformationCategory01Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        categoryParam = getIntent().getExtras().getString("layout_param");

        // When redirected to the splash screen, the grid is never built and nothing is loaded.
        if (redirectedToSplash) return;

        setupToolbar();
        setToolbarTitle(layoutName);

        // Must follow setupToolbar, since the load callback uses the adapter that setupToolbar
        // creates.
        refresh(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        // Tints the search icon with the app's button color so it matches the toolbar buttons.
        drawable.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);

        // Id 1000 is the value onOptionsItemSelected checks to open the search screen.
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

        // The base handling still runs after the search screen has been started.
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
            // A category value of "3,7" gives the ids ["3", "7"]; unparseable JSON or a missing
            // category field falls back to an empty id array.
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

                    // Loaded categories are appended to items, and notifyDataSetChanged makes the
                    // grid redraw from that list.
                    items.addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    // A cancel code leaves the screen; other errors show a retry prompt whose
                    // button calls refresh again through the footer.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private class CategoryGridAdapter extends BaseAdapter {

        private ImageLoader imageLoader;
        private LayoutInflater inflater;

        private Typeface typeface;

        public CategoryGridAdapter(Context context) {
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.inflater = LayoutInflater.from(context);

            // Resets the activity's items to a new empty list, so the grid starts with zero cells
            // until refresh delivers data.
            items = new ArrayList<>();
            // The font is loaded from assets once per adapter and applied only when a new cell is
            // inflated, not on every bind.
            typeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf");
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
            // Every cell reports id 0; the click listener relies on position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Setup that does not depend on the category runs only when a new view is inflated;
            // recycled views get it back through the ViewHolder stored in their tag.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.element_item_grid, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.lblItem);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.nameView.setTypeface(typeface);

                // If ScreenUtils.getScreenWidth returns 720, width is 720 / 2 - 20 = 340 and the image height becomes
                // (int)(340 / 1.5) = 226.
                float width = ScreenUtils.getScreenWidth(InformationCategory01Activity.this) / 2f - 20f;
                ViewGroup.LayoutParams params = viewHolder.imageView.getLayoutParams();
                params.height = (int)(width / 1.5f);
                viewHolder.imageView.setLayoutParams(params);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            InfoCategory item = getItemAt(position);

            // Scale type, text, color and image are set on every bind because a recycled cell
            // still shows its previous category.
            if(item.fitImage == 1) viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            viewHolder.nameView.setText(item.name);
            viewHolder.nameView.setTextColor(app.primaryTextColor);

            if (item.image != null) {
                viewHolder.imageView.setDefaultImageResId(0);
                viewHolder.imageView.setImageUrl(item.image.url, imageLoader);
            } else {
                // Without an image, the placeholder also replaces any image left over from a
                // recycled cell.
                viewHolder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.imageView.setImageUrl(null, imageLoader);
                viewHolder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            return convertView;
        }

        private class ViewHolder {
            NetworkImageView imageView;
            ProgressBar progressBar;
            TextView nameView;
        }
    }
}
