/*
 * Shows the news of one category in a two-column staggered grid, with the first item as a
 * highlight cell across both columns, and loads further pages as the user scrolls to the end. Cell
 * heights come from the screen width. onCreate works out the category, loadCategory fetches its
 * name when it is missing, and refresh appends each fetched page to items, which ItemAdapter reads
 * directly. The page, loading and allLoaded fields are shared by refresh, the scroll listener and
 * the click handler. A tap opens DetailPagingActivity with identifiers of all loaded items, or the
 * activity named by layoutCode with the tapped item.
 */
package com.garronia.module.news_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Category2;
import com.garronia.model.News;
import com.garronia.module.news_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeed04Activity extends AbstractActivity {

    /**
     * Created in setupToolbar, so it stays null when onCreate returns early; onDestroy checks for
     * that.
     */
    private ItemAdapter adapter;
    private Category2 category;
    private StaggeredGridView gridView;

    /**
     * Only grows, by whole pages appended in refresh. The adapter reads it directly.
     */
    final private List<News> items = new ArrayList<>();

    /**
     * Index of the next page to request. It advances only after a full page.
     */
    private int page = 0;
    /**
     * Starts true so that scroll events before the first page arrives cannot start a second fetch.
     */
    private boolean loading = true;
    private boolean allLoaded = false;

    /**
     * Two view types keep the highlight cell and the regular cells from being recycled into each
     * other.
     */
    private final class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();


        public ItemAdapter(Context context) {
            super();

            inflater = LayoutInflater.from(context);
            // The typeface is loaded once per adapter.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public News itemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return itemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is type 0 and every other position is type 1. The values must stay below
            // getViewTypeCount.
            return (position == 0 ? 0 : 1) ;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewgroup) {
            ItemHolder itemHolder;
            // The holder is kept in the view tag, so recycled cells skip the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, viewgroup, false);
                itemHolder = new ItemHolder();
                itemHolder.thumbnail = (NetworkImageView)convertView.findViewById(R.id.imgItem);
                itemHolder.label = (TextView)convertView.findViewById(R.id.lblItem);
                itemHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                itemHolder.progressBar.setVisibility(View.GONE);
                itemHolder.label.setTypeface(typeface);
                convertView.setTag(itemHolder);
            } else
                itemHolder = (ItemHolder)convertView.getTag();

                // The first item is a highlight that spans both columns
                StaggeredGridView.LayoutParams lp;
            if(position != 0) {
                // With a screen width of 1080, a regular cell is 1080 / 2 / 1.5 = 360 tall and the
                // highlight is 1080 / 1.5 = 720 tall. Span 1 or 2 matches the column count of 2.
                convertView.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(NewsFeed04Activity.this) / 2.0f / 1.5f);
                // The grid reads span from its own LayoutParams type, so the current params are
                // copied into one.
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 1;
            }else{
                convertView.getLayoutParams().height = (int) (ScreenUtils.getScreenWidth(NewsFeed04Activity.this) / 1.5f);
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 2;
            }

            convertView.setLayoutParams(lp);

            if(position != 0) {
                // Trace: position 1 is odd and gets (1,1,1,0). Position 2 is even and gets
                // (0,1,1,0), with no left padding.
                switch (position % 2) {
                    case 1:
                        convertView.setPadding(1, 1, 1, 0);
                        break;
                    case 0:
                        convertView.setPadding(0, 1, 1, 0);
                        break;
                }
            }else{
                convertView.setPadding(1, 1, 1, 0);
            }

            News item = itemAt(position);

            // Only fitImage equal to 1 shows the whole image. Any other value crops it.
            if(item.fitImage == 1){itemHolder.thumbnail.setScaleType(NetworkImageView.ScaleType.FIT_CENTER);}else{
                itemHolder.thumbnail.setScaleType(NetworkImageView.ScaleType.CENTER_CROP);
            }
            itemHolder.label.setText(item.name);

            // The highlight cell loads largeUrl and other cells load smallUrl.
            if(item.image != null) {
                itemHolder.thumbnail.setDefaultImageResId(0);

                if(position == 0){itemHolder.thumbnail.setImageUrl(item.image.largeUrl, imageLoader);}else{itemHolder.thumbnail.setImageUrl(item.image.smallUrl, imageLoader);}
            }else{
                itemHolder.thumbnail.setDefaultImageResId(R.drawable.noimage_3column);
                // Setting a null URL drops any request left over from the item this recycled cell
                // showed before.
                itemHolder.thumbnail.setImageUrl(null, imageLoader);
                itemHolder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The paging detail screen needs more than one loaded item and a non-zero
                    // useDetailPaging.
                    if (items.size() != 1 && app.shopInfo.useDetailPaging != 0) {
                        // Only uuid and id are copied into the new News objects passed to the
                        // detail screen.
                        final List<News> tempNews = new ArrayList<>();
                        for (int i = 0; i < items.size(); i++) {
                            News newTempNews = new News();
                            newTempNews.uuid = items.get(i).uuid;
                            newTempNews.id = items.get(i).id;

                            tempNews.add(newTempNews);
                        }

                        final Intent i = new Intent(NewsFeed04Activity.this, DetailPagingActivity.class);
                        i.putParcelableArrayListExtra("newses", (ArrayList<? extends Parcelable>) tempNews);
                        i.putExtra("current_index", position);
                        // This is the next page index that refresh would request, not the page
                        // that holds position.
                        i.putExtra("current_page", page);
                        i.putExtra("category", category);
                        i.putExtra("loaded_all_data", allLoaded);
                        startActivity(i);
                    } else {
                        final News selectedNews = adapter.itemAt(position);

                        // The class name comes from layoutCode, so layoutCode "X" starts
                        // com.garronia.module.news_feed.XActivity.
                        final Intent i = new Intent().setClassName(view.getContext(),
                                "com.garronia.module.news_feed." + layoutCode + "Activity");
                        i.putExtra("news", selectedNews);
                        startActivity(i);
                    }
                }
            });

            return convertView;
        }

        public void release(){
        }

        private class ItemHolder{
            NetworkImageView thumbnail;
            TextView label;
            ProgressBar progressBar;
        }
    }

    /**
     * Fetches the full category when it arrived without a name. The first page is loaded only if
     * this fetch succeeds. On error, a retry fetches the first page through refresh.
     */
    private void loadCategory(){
        Category2.fetchCategoryByUuid(this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 result, ApiError error) {
                if(error== null){
                    // A null result replaces category. refresh then sends the uuid "0" and
                    // analytics is skipped.
                    category = result;

                    if(category != null && category.name != null && !category.name.equals("")){
                        setAnalyticsScreen("News Category - " + category.name);
                    }

                    refresh(null);
                }else{
                    showRetry(error.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // onCreate calls this before any fetch, so the adapter exists when the first page arrives.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new ItemAdapter(this);

        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // Must stay 2 to match the highlight span of 2 and the % 2 padding in getView.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Trace: first visible 4 and 6 visible give 10. If the grid holds 10 items, the
                // next page is requested.
                final int lastInScreen = firstVisibleItem + visibleItemCount;

                // Load the next page once the last item becomes visible
                if ((lastInScreen != 0) && (!allLoaded) && (lastInScreen == totalItemCount) && (!loading) && (!isLoading)) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        // Used as the request tag for this screen's fetches.
        tag = NewsFeed04Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // Returning here skips setupToolbar, which leaves adapter null.
        if(redirectedToSplash){return;}

        final Bundle extras = getIntent().getExtras();
        // Older versions skip the category and load pages with the uuid "0".
        if(app.shopInfo.version >= 10) {
            category = extras.getParcelable("category");

            setupToolbar();

            if(category == null){
                setToolbarTitle(extras.getString("layout_name"));

                final String layout_param = extras.getString("layout_param");

                // A category built from layout_param has no name, so it is sent through
                // loadCategory. If parsing fails, it also has no uuid.
                category = new Category2();
                try{
                    JSONObject obj = new JSONObject(layout_param);

                    // Never true inside the version >= 10 branch, so the uuid is read.
                    if(app.shopInfo.version < 6){
                        category.categoryId = obj.getInt("category");
                    }else{
                        category.uuid = obj.getString("category");
                    }

                }
                catch (JSONException e){e.printStackTrace();}
            }else{
                setToolbarTitle(category.name);
            }
            // The version >= 8 part of this test always holds inside the version >= 10 branch.
            if(category != null && (category.name == null || category.name.equals("")) &&  app.shopInfo.version >= 8){
                loadCategory();
            }else{

                if(category != null) {
                    refresh(null);
                }else{
                    finish();
                }
            }
        }else{
            setupToolbar();

            setToolbarTitle(layoutName);

            refresh(null);
        }
    }

    @Override
    public void onDestroy(){
        // adapter is null when onCreate returned early.
        if(adapter != null)
            adapter.release();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The category name is used only once it is known.
        if(app.shopInfo.version >= 10) {
            if (category != null && category.name != null && !category.name.equals("")) {
                setAnalyticsScreen("News Category - " + category.name);
            }
        }else{
            setAnalyticsScreen("Menu - " + layoutName);
        }

    }

    @Override
    public void refresh(View view) {
        // The value "0" is used before version 10, or when category is null.
        String currentCategoryUuid="0";
        if(app.shopInfo.version >= 10 && category != null) {currentCategoryUuid = category.uuid;}
        // While this is true, the scroll listener cannot queue another fetch.
        loading = true;

        News.fetchNewsPage(this, currentCategoryUuid, page, tag, new News.NewsListCallback() {
            @Override
            public void onResult(List<News> result, ApiError error) {
                if(error == null){
                    hideFooter();


                    // A page shorter than MyApplication.pageSize ends the paging. A full page
                    // moves page on to the next index.
                    if (result.size() < MyApplication.pageSize) {
                        allLoaded = true;
                    } else {
                        allLoaded = false;
                        page++;
                    }

                    // New results are appended after the items already loaded.
                    items.addAll(result);
                    adapter.notifyDataSetChanged();

                    // After an error this stays true, so scrolling does not start a fetch until a
                    // later refresh succeeds.
                    loading = false;
                }else{

                    // Only app.goHomeErrorCode leaves the screen. Any other error shows a retry.
                    if(error.code.equals(app.goHomeErrorCode)){
                        showMessageAndGoHome(error.message);return;
                    }else
                        showRetry(error.message);
                }
            }
        });
    }
}
