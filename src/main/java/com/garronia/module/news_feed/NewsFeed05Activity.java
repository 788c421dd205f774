/*
 * Shows a paged news feed as a one-column staggered grid, one full-width image tile per item.
 * onCreate works out the category from the intent extras, either building it from the layout_param
 * JSON or resolving its name through loadCategory, and every path that does not return early ends
 * in refresh. refresh fetches the page at currentPage and appends it to newsList, which the inner
 * adapter reads directly. The scroll listener calls refresh again when the last item comes into
 * view, with loading and loadedAll keeping it to one fetch at a time and none after the last page.
 * A tap opens either one detail screen or DetailPagingActivity with the list and its paging state.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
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

public class NewsFeed05Activity extends AbstractActivity {
    private StaggeredGridView gridView;
    private NewsFeed05Adapter adapter;
    /**
     * Holds every page fetched so far, in arrival order; the adapter reads it directly, so a
     * change shows only after notifyDataSetChanged.
     */
    private List<News> newsList;
    /**
     * Page index sent with the next fetch; it starts at 0 and moves up by one only after a full
     * page arrives.
     */
    private int currentPage;
    private Category2 category;
    /**
     * True while a page fetch is pending. It starts true so the scroll listener cannot start a
     * fetch before onCreate's first refresh, and it stays true after a failed fetch, so scrolling
     * does not retry on its own.
     */
    private boolean loading;
    /**
     * Set once a short page arrives; it stops scroll-driven fetches and is passed on to the detail
     * pager.
     */
    private boolean loadedAll;

    public NewsFeed05Activity() {
        super();
        newsList = new ArrayList<>();
        currentPage = 0;
        loading = true;
        loadedAll = false;
    }

    /**
     * Called when the category came in without a name: it fetches the full category by uuid,
     * replaces the field with the result, and only then runs the first refresh. On error it shows
     * a retry prompt whose retry runs that refresh.
     */
    private void loadCategory() {
        // The callback's parameter shadows the field, so the field is reached as
        // NewsFeed05Activity.this.category.
        Category2.fetchCategoryByUuid(NewsFeed05Activity.this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 category, ApiError apiError) {
                if (apiError == null) {
                    NewsFeed05Activity.this.category = category;
                    // The fetched category may be null or still nameless; the screen is then left
                    // unreported, but refresh still runs and falls back to the "0" uuid if the
                    // category is null.
                    if (NewsFeed05Activity.this.category != null && NewsFeed05Activity.this.category.name != null && !NewsFeed05Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("News Category - " + NewsFeed05Activity.this.category.name);
                    }
                    NewsFeed05Activity.this.refresh(null);
                } else {
                    showRetry(apiError.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        // The adapter and grid are created here, not in onCreate, so setupToolbar must run before
        // refresh, whose callback calls adapter.notifyDataSetChanged.
        adapter = new NewsFeed05Adapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);

        // One column, so each tile spans the whole screen width, matching the height computed in
        // getView.
        gridView.setColumnCount(1);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup v, int state) {}

            @Override
            public void onScroll(ViewGroup v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 8 with 3 visible gives 11; with 11 items in total the end
                // of the list is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // A value of 0 means nothing is laid out yet, as with the empty grid before the
                // first page arrives.
                if (lastInScreen != 0 && !NewsFeed05Activity.this.loadedAll) {
                    // Both the local loading flag and the inherited isLoading must be clear, so a
                    // pending fetch is not doubled.
                    if ((lastInScreen == totalItemCount) && !loading && !NewsFeed05Activity.this.isLoading) {
                        refresh(null);
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        tag = NewsFeed05Activity.class.getSimpleName();

        // These reads run before the splash check, so getExtras must return a bundle even on that
        // path.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        // After a splash redirect, onCreate stops before any view setup or fetch, so adapter stays
        // null.
        if (redirectedToSplash) {
            return;
        }

        Bundle b = getIntent().getExtras();

        // From version 10 the feed is scoped to a category; below it the screen is titled with the
        // layout name and refresh sends "0".
        if (app.shopInfo.version >= 10) {
            category = b.getParcelable("category");
            setupToolbar();
            // Without a category extra, one is built from the "category" key of the layout_param
            // JSON.
            if (category == null) {
                setToolbarTitle(b.getString("layout_name"));
                String param = b.getString("layout_param");
                category = new Category2();
                try {
                    JSONObject jsonParam = new JSONObject(param);
                    if (app.shopInfo.version < 6) {
                        category.categoryId = jsonParam.getInt("category");
                    } else {
                        category.uuid = jsonParam.getString("category");
                    }
                } catch (JSONException e) {
                    // A malformed param is only logged, leaving category as a new Category2 with
                    // no uuid set.
                    e.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }
            // A category without a name must be resolved first. loadCategory then starts the
            // first refresh, so this path must return without calling refresh.
            if (category != null && (category.name == null || category.name.equals(""))) {
                // Below version 8 a nameless category is not resolved and falls through to the
                // refresh below.
                if (app.shopInfo.version >= 8) {
                    // version 8 upwards
                    loadCategory();
                    return;
                }
            }
            if (category == null) {
                finish();
                return;
            }
        } else {
            setupToolbar();
            setToolbarTitle(layoutName);
        }

        // Reached on every path that did not return above, including all versions below 10.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // adapter is null when onCreate returned before setupToolbar, for example after a splash
        // redirect.
        if (adapter != null) {
            adapter.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String screenName;
        // Analytics are skipped while the category name is still unknown. loadCategory
        // reports the screen once the name arrives.
        if (app.shopInfo.version >= 10) {
            // version 10 upwards
            if (category == null || category.name == null || category.name.equals("")) {
                return;
            }
            screenName = "News Category - " + category.name;
            setAnalyticsScreen(screenName);
            return;
        }
        screenName = "Menu - " + layoutName;
        setAnalyticsScreen(screenName);
    }

    @Override
    public void refresh(View v) {
        // "0" is sent whenever the version is below 10 or there is no category.
        String categoryUuid = "0";
        if (app.shopInfo.version >= 10 && category != null) {
            // version 10 upwards
            categoryUuid = category.uuid;
        }
        // Set before the request goes out, so scroll events during the fetch do not start another.
        loading = true;
        News.fetchNewsPage(
                NewsFeed05Activity.this,
                categoryUuid,
                currentPage,
                tag,
                new News.NewsListCallback() {
                    @Override
                    public void onResult(List<News> newsList, ApiError apiError) {
                        if (apiError == null) {
                            hideFooter();
                            // A page shorter than MyApplication.pageSize is treated as the last
                            // one. Only a full page advances currentPage, so the next call fetches
                            // the following page.
                            if (newsList.size() < MyApplication.pageSize) {
                                loadedAll = true;
                            } else {
                                loadedAll = false;
                                currentPage++;
                            }
                            // The callback's newsList shadows the field; pages are appended, so
                            // each refresh loads the next page rather than reloading the list.
                            NewsFeed05Activity.this.newsList.addAll(newsList);
                            adapter.notifyDataSetChanged();
                            loading = false;
                        } else {
                            // An error whose code matches goHomeErrorCode leaves the screen; any
                            // other error offers a retry.
                            if (apiError.code.equals(app.goHomeErrorCode)) {
                                showMessageAndGoHome(apiError.message);
                            } else {
                                showRetry(apiError.message);
                            }
                        }
                    }
        });
}

    /**
     * Binds newsList from the enclosing activity to tiles holding an image and a title; taps are
     * handled per row in getView.
     */
    private final class NewsFeed05Adapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public NewsFeed05Adapter(Context context) {
            super();

            inflater = LayoutInflater.from(context);

            // The font is loaded once per adapter and applied to the title of each newly inflated
            // row.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public News getItemAt(int position) {
            return newsList.get(position);
        }

        public void clear() {
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the row's child views in the view's tag, so recycled rows skip findViewById.
         */
        private class NewsFeed05ViewHolder {
            NetworkImageView imageView;
            TextView titleView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NewsFeed05ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, parent, false);

                // Example: a screen 1080 px wide gives a tile 720 px tall, a 3:2 tile across the
                // single column.
                float height = ScreenUtils.getScreenWidth(NewsFeed05Activity.this) / 1.5f;

                convertView.getLayoutParams().height = (int) height;
                // The inflated params are wrapped as StaggeredGridView params with span 1 so the
                // grid accepts the row.
                StaggeredGridView.LayoutParams mGridLP = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                mGridLP.span = 1;
                convertView.setLayoutParams(mGridLP);

                holder = new NewsFeed05ViewHolder();

                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.titleView.setTypeface(typeface);

                convertView.setTag(holder);
            } else {
                holder = (NewsFeed05ViewHolder) convertView.getTag();
            }

            // Padding is set on every bind, so recycled rows get it too.
            convertView.setPadding(1, 1, 1, 0);

            News news = getItemAt(position);

            holder.titleView.setText(news.name);

            // fitImage 1 shows the whole image inside the tile; any other value crops it to fill
            // the tile.
            if (news.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Without an image, the placeholder is set and the URL cleared, so a recycled row
            // stops showing the previous item's picture; with one, the default is cleared and
            // largeUrl is loaded.
            if (news.image == null) {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            } else {
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(news.image.largeUrl, imageLoader);
            }

            // A new listener is attached on each bind so it captures this row's current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-item list, or a shop with useDetailPaging 0, opens the class named
                    // from layoutCode; for example, a code X gives
                    // com.garronia.module.news_feed.XActivity.
                    if (newsList.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        News news = adapter.getItemAt(position);
                        Intent intent = new Intent().setClassName(v.getContext(), "com.garronia.module.news_feed." + layoutCode + "Activity");
                        intent.putExtra("news", news);
                        startActivity(intent);
                        return;
                    }
                    // The pager gets copies carrying only uuid and id, plus the tapped index and
                    // the current paging state.
                    List<News> sizeOneNewsList = new ArrayList<>();
                    for (int i = 0; i< newsList.size(); i++) {
                        News newsSizeOne = new News();
                        newsSizeOne.uuid = newsList.get(i).uuid;
                        newsSizeOne.id = newsList.get(i).id;
                        sizeOneNewsList.add(newsSizeOne);
                    }
                    Intent intent = new Intent(NewsFeed05Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("newses", (ArrayList<? extends Parcelable>) sizeOneNewsList);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", currentPage);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", loadedAll);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
