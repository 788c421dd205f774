/*
 * Shows a list of gallery categories and opens the screen chosen by the launching layout when a
 * row is tapped. onCreate reads the layout extras, then setupToolbar binds the list and builds the
 * adapter, then refresh fetches categories by the ids in the layout parameter. The category list
 * is shared between the activity and its inner adapter: the adapter constructor creates it, the
 * fetch callback appends to it, and getView reads it. The first row uses a large highlight layout
 * sized from the screen width, and every later row uses a compact cell layout.
 */
package com.garronia.module.gallery;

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
import com.garronia.model.GalleryCategory;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Gallery01Activity extends AbstractActivity {
    /**
     * Created by the CategoryAdapter constructor rather than here, so it stays null until
     * setupToolbar builds the adapter; refresh's callback and every adapter method depend on that
     * order.
     */
    private List<GalleryCategory> categories;

    private ListView listView;
    private CategoryAdapter adapter;

    /**
     * Raw JSON text from the "layout_param" extra; refresh reads its "category" key as a
     * comma-separated id list.
     */
    private String layoutParam;

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // Besides the toolbar, this binds the list and footer and creates the adapter, which must
        // happen before refresh runs because the adapter creates the category list.
        listView = (ListView)findViewById(R.id.listView);
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        adapter = new CategoryAdapter(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes the shared list directly; getItemId is not used here.
                GalleryCategory category = adapter.getCategoryAt(position);

                // The target class is built from the layout code, so a code of GalleryViewer01
                // opens GalleryViewer01Activity, which reads the "category" extra put below.
                Intent intent = new Intent()
                        .setClassName(view.getContext(), "com.garronia.module.gallery." + layoutCode + "Activity");
                intent.putExtra("category", category);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = Gallery01Activity.class.getSimpleName();

        // When the base class has already sent the user to the splash screen, nothing else is set
        // up.
        if (redirectedToSplash) {
            return;
        }

        Bundle extras = getIntent().getExtras();
        // These layout values come from the launching intent; layoutName becomes the toolbar title
        // and the analytics screen name.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        layoutParam = getIntent().getExtras().getString("layout_param");


        if (redirectedToSplash) {
            return;
        }

        // setupToolbar must precede refresh so the adapter and its list exist when results arrive.
        setupToolbar();
        setToolbarTitle(layoutName);

        // load gallery categories
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // The adapter is null if onCreate returned early on a splash redirect.
        if (adapter != null) {
            adapter.release();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        // The screen name is reported on every resume, so returning from a category screen is
        // counted again.
        setAnalyticsScreen("Menu - "+layoutName);
    }

    @Override
    public void refresh(View v) {
        String[] separated;
        try {
            // A parameter such as {"category":"a,b,c"} yields the three ids a, b and c.
            JSONObject json = new JSONObject(layoutParam);
            separated = json.getString("category").split(",");
        } catch (JSONException e) {
            // On malformed JSON or a missing "category" key the fetch still runs, with an empty id
            // array.
            separated = new String[0];
            e.printStackTrace();
        }
        GalleryCategory.fetchByIds(this, separated, tag, new GalleryCategory.GalleryCategoryListCallback() {
            @Override
            public void onResult(List<GalleryCategory> responses, ApiError apiError) {
                if (apiError == null) {
                    hideFooter();
                    // Results are appended to the shared list and the list view is told to redraw.
                    categories.addAll(responses);
                    adapter.notifyDataSetChanged();
                } else {
                    // An error whose code matches the app's go-home code ends with a message and a
                    // return home; any other error shows a retry prompt.
                    if (apiError.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(apiError.message);
                    } else {
                        showRetry(apiError.message);
                    }
                }
            }
        });
    }

    private class CategoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * One shared Volley image loader from the application serves every row.
         */
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        /**
         * Both fonts are read from assets once per adapter and reused by every row.
         */
        private Typeface boldFont, regularFont;

        private class CellHolder {
            NetworkImageView image;
            TextView nameView;
            TextView detailView;
            ProgressBar progressBar;
        }

        private class HighlightHolder {
            NetworkImageView image;
            TextView nameView;
            TextView detailView;
            ProgressBar progressBar;
        }

        public CategoryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            // This creates the activity's shared category list, so refresh must not run before the
            // adapter exists.
            categories = new ArrayList<GalleryCategory>();

            boldFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public GalleryCategory getCategoryAt(int index) {
            GalleryCategory category = categories.get(index);

            return category;
        }

        public void release() {

        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return getCategoryAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are identified by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row 0 is drawn as a highlight with a full-width image; the remaining rows use the
            // compact cell layout.
            if (position ==0) {
                HighlightHolder holder;

                // The adapter declares no view types, so the list may hand back a recycled compact
                // cell here; the instanceof check makes such a view be replaced by a fresh
                // inflation rather than cast wrongly.
                if (convertView != null && convertView.getTag() != null && (convertView.getTag() instanceof HighlightHolder)) {
                    holder = (HighlightHolder)convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.cell_list_highlight_layout, parent, false);

                    holder = new HighlightHolder();
                    holder.image = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                    holder.nameView = (TextView)convertView.findViewById(R.id.lblName);
                    holder.detailView = (TextView)convertView.findViewById(R.id.lblDetail);
                    holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);

                    // Set typeface
                    holder.nameView.setTypeface(boldFont);
                    holder.detailView.setTypeface(regularFont);

                    // Width = height * 1.5
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();

                    int width;
                    // Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices fall back
                    // to getWidth.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display.getSize(size);
                        width = size.x;
                    } else {
                        width = display.getWidth();
                    }

                    ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                    // The highlight image takes a 3:2 ratio of the screen width, e.g. 1080 px wide
                    // gives a height of 720 px.
                    params.height = (int)(width/1.5f);
                    holder.image.setLayoutParams(params);

                    convertView.setTag(holder);
                }

                GalleryCategory category = getCategoryAt(position);

                // A fit-image flag of 1 shows the whole picture letterboxed; any other value fills
                // the frame and crops.
                if (category.getFitImage() == 1) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                holder.nameView.setText(category.getName());
                holder.nameView.setTextColor(app.primaryTextColor);

                String detail = category.getDetail();
                // Details longer than 100 characters are cut, e.g. 150 characters become the first
                // 100 plus "...", 103 in all.
                if (detail.length() > 100) {
                    detail = detail.substring(0, 100) + "...";
                }
                holder.detailView.setText(detail);
                holder.detailView.setTextColor(app.secondaryTextColor);
                holder.progressBar.setVisibility(View.GONE);

                // With an image the placeholder is cleared and the URL loads; without one the
                // placeholder drawable is used.
                if (category.getImage() != null) {
                    holder.image.setDefaultImageResId(0);
                    holder.image.setImageUrl(category.getImage().url, imageLoader);
                } else {
                    holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                    // Passing a null URL drops any request left over from the row this view showed
                    // before recycling, so an old picture cannot land on it.
                    holder.image.setImageUrl(null, imageLoader);
                    holder.image.setImageResource(R.drawable.noimage_3column);
                }

                return convertView;
            } else {
                CellHolder holder;
                // Same recycling rule as the highlight row: a recycled highlight view fails this
                // check and a compact cell is inflated instead.
                if (convertView != null && convertView.getTag() != null && (convertView.getTag() instanceof CellHolder)) {
                    holder = (CellHolder) convertView.getTag();
                } else {
                    convertView = inflater.inflate(R.layout.cell_list_layout, parent, false);

                    holder = new CellHolder();
                    holder.image = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                    holder.nameView = (TextView)convertView.findViewById(R.id.lblName);
                    holder.detailView = (TextView)convertView.findViewById(R.id.lblDetail);
                    holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);

                    // Set typeface
                    holder.nameView.setTypeface(boldFont);
                    holder.detailView.setTypeface(regularFont);

                    // Width = height * 1.5
                    ViewGroup.LayoutParams params = holder.image.getLayoutParams();
                    // Here the ratio comes from the image width set in the layout, e.g. a width of
                    // 150 px gives a height of 100 px.
                    params.height = (int)(params.width/1.5f);
                    holder.image.setLayoutParams(params);

                    convertView.setTag(holder);
                }

                GalleryCategory category = getCategoryAt(position);

                if (category.getFitImage() == 1) {
                    holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                holder.nameView.setText(category.getName());
                holder.nameView.setTextColor(app.primaryTextColor);

                String detail = category.getDetail();
                if (detail.length() > 100) {
                    detail = detail.substring(0, 100) + "...";
                }
                holder.detailView.setText(detail);
                holder.detailView.setTextColor(app.secondaryTextColor);
                holder.progressBar.setVisibility(View.GONE);

                // Image binding is the same as for the highlight row.
                if (category.getImage() != null) {
                    holder.image.setDefaultImageResId(0);
                    holder.image.setImageUrl(category.getImage().url, imageLoader);
                } else {
                    holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                    holder.image.setImageUrl(null, imageLoader);
                    holder.image.setImageResource(R.drawable.noimage_3column);
                }

                return convertView;
            }
        }
    }
}
