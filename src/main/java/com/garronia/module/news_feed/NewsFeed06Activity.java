/*
 * Shows a paged news feed as a two-column staggered grid of image tiles, each half the screen
 * wide. onCreate resolves the category from the intent extras or the layout_param JSON, fetching
 * its name through loadCategory when it lacks one, and every path that does not return early ends
 * in refresh. refresh requests the page at currentPage and appends the result to newsList, which
 * the inner adapter reads directly. The scroll listener asks for the next page once the last item
 * is visible, with loading and loadedAll preventing parallel fetches and fetches past the end. A
 * tap opens either one detail screen or DetailPagingActivity with the list and paging state.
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

public class NewsFeed06Activity extends AbstractActivity {
    private StaggeredGridView gridView;
    private NewsFeed06Adapter adapter;
    /**
     * Holds all pages fetched so far, in order; the adapter reads it directly and shows changes
     * after notifyDataSetChanged.
     */
    private List<News> newsList;
    /**
     * Page index for the next fetch, starting at 0 and advancing by one only after a full page.
     */
    private int currentPage;
    private Category2 category;
    /**
     * True while a fetch is pending; its initial true stops the scroll listener from fetching
     * before onCreate's first refresh, and it stays true after a failed fetch.
     */
    private boolean loading;
    /**
     * Becomes true when a short page arrives; it halts scroll-driven fetches and is passed on to
     * the detail pager.
     */
    private boolean loadedAll;

    public NewsFeed06Activity() {
        super();
        newsList = new ArrayList<>();
        currentPage = 0;
        loading = true;
        loadedAll = false;
    }

    /**
     * Resolves a category that has no name by fetching it by uuid, then starts the first refresh.
     * On an error a retry prompt runs that refresh.
     */
    private void loadCategory() {
        // The callback's parameter shadows the field, so the field is written through
        // NewsFeed06Activity.this.
        Category2.fetchCategoryByUuid(NewsFeed06Activity.this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 category, ApiError apiError) {
                if (apiError == null) {
                    NewsFeed06Activity.this.category = category;
                    // A null or nameless result leaves the screen unreported, but refresh still
                    // runs, sending "0" if the category is null.
                    if (NewsFeed06Activity.this.category != null && NewsFeed06Activity.this.category.name != null && !NewsFeed06Activity.this.category.name.equals("")) {
                        setAnalyticsScreen("News Category - " + NewsFeed06Activity.this.category.name);
                    }
                    NewsFeed06Activity.this.refresh(null);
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

        // The adapter and grid are built here, so setupToolbar must precede refresh, whose
        // callback notifies the adapter.
        adapter = new NewsFeed06Adapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);

        // Two columns, matching the half-screen tile width computed in getView.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup v, int state) {}

            @Override
            public void onScroll(ViewGroup v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 10 with 4 visible gives 14; with 14 items in total the
                // last one is on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // A value of 0 means nothing is laid out yet, as with the empty grid before the
                // first page.
                if (lastInScreen != 0 && !NewsFeed06Activity.this.loadedAll) {
                    // Requires both the local loading flag and the inherited isLoading to be
                    // clear, so a pending fetch is not repeated.
                    if ((lastInScreen == totalItemCount) && !loading && !NewsFeed06Activity.this.isLoading) {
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

        tag = NewsFeed06Activity.class.getSimpleName();

        // Read before the splash check, so the intent must carry extras even on that path.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        // After a splash redirect nothing is set up, so adapter stays null.
        if (redirectedToSplash) {
            return;
        }

        Bundle b = getIntent().getExtras();

        // From version 10 the feed is filtered by category; below it the layout name is the title
        // and refresh sends "0".
        if (app.shopInfo.version >= 10) {
            category = b.getParcelable("category");
            setupToolbar();
            // With no category extra, one is created and filled from the "category" key of the
            // layout_param JSON.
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
                    // A malformed param is only logged, so category remains a new Category2 with
                    // no uuid set.
                    e.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }
            // A nameless category is fetched first; loadCategory then calls refresh, so this path
            // returns before the refresh at the end.
            if (category != null && (category.name == null || category.name.equals(""))) {
                // Below version 8 the nameless category is used as it is and the refresh below
                // runs.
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

        // Runs for every path that did not return earlier, including all versions below 10.
        refresh(null);
    }

    @Override
    public void onDestroy() {
        // adapter is null if onCreate returned before setupToolbar, such as after a splash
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
        // No analytics are sent until the category name is known. loadCategory reports the
        // screen once the name is fetched.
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
        // "0" is sent when the version is below 10 or no category is set.
        String categoryUuid = "0";
        if (app.shopInfo.version >= 10 && category != null) {
            // version 10 upwards
            categoryUuid = category.uuid;
        }
        // Raised before the request so scroll events during the fetch do not start another.
        loading = true;
        News.fetchNewsPage(
                NewsFeed06Activity.this,
                categoryUuid,
                currentPage,
                tag,
                new News.NewsListCallback() {
                    @Override
                    public void onResult(List<News> newsList, ApiError apiError) {
                        if (apiError == null) {
                            hideFooter();
                            // A page with fewer than MyApplication.pageSize items ends the
                            // paging. A full page moves currentPage forward for the next fetch.
                            if (newsList.size() < MyApplication.pageSize) {
                                loadedAll = true;
                            } else {
                                loadedAll = false;
                                currentPage++;
                            }
                            // The parameter newsList shadows the field; each page is appended, so
                            // refresh loads the next page rather than reloading. Example with
                            // pageSize 20: a full 20 moves currentPage from 0 to 1, while 12 items
                            // set loadedAll.
                            NewsFeed06Activity.this.newsList.addAll(newsList);
                            adapter.notifyDataSetChanged();
                            loading = false;
                        } else {
                            // Errors with the goHomeErrorCode code leave the screen; all others
                            // offer a retry.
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
     * Binds newsList from the enclosing activity to image-and-title tiles, with a click handler
     * set per row.
     */
    private final class NewsFeed06Adapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public NewsFeed06Adapter(Context context) {
            super();

            inflater = LayoutInflater.from(context);

            // The font is loaded once per adapter and set on the title of each newly inflated row.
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
         * Caches the row's child views in the view's tag so recycled rows skip findViewById.
         */
        private class NewsFeed06ViewHolder {
            NetworkImageView imageView;
            TextView titleView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NewsFeed06ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, parent, false);

                // Example: a screen 1080 px wide gives tiles 540 px wide and 360 px tall, a 3:2
                // shape per column.
                float width = ScreenUtils.getScreenWidth(NewsFeed06Activity.this);
                width /= 2;
                float height = width/1.5f;

                convertView.getLayoutParams().height = (int) height;
                // Wrapped as StaggeredGridView params with span 1 so each tile takes a single
                // column.
                StaggeredGridView.LayoutParams mGridLP = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                mGridLP.span = 1;
                convertView.setLayoutParams(mGridLP);

                holder = new NewsFeed06ViewHolder();

                holder.imageView = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.titleView.setTypeface(typeface);

                convertView.setTag(holder);
            } else {
                holder = (NewsFeed06ViewHolder) convertView.getTag();
            }

            // Padding depends on position parity: even positions get a 1 px left edge, odd ones
            // none, and it is reset on every bind because rows are recycled.
            if (position % 2 == 0) {
                convertView.setPadding(1, 1, 1, 0);
            } else {
                convertView.setPadding(0, 1, 1, 0);
            }

            News news = getItemAt(position);

            // fitImage 1 shows the whole image inside the tile; other values crop it to fill the
            // tile.
            if (news.fitImage == 1) {
                holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.titleView.setText(news.name);

            // With an image, the default is cleared and mediumUrl is loaded, a smaller size than
            // the one-column feed uses; without one, the placeholder is set and the URL cleared so
            // a recycled row drops its old picture.
            if (news.image != null) {
                holder.imageView.setDefaultImageResId(0);
                holder.imageView.setImageUrl(news.image.mediumUrl, imageLoader);
            } else {
                holder.imageView.setDefaultImageResId(R.drawable.noimage_3column);
                holder.imageView.setImageUrl(null, imageLoader);
                holder.imageView.setImageResource(R.drawable.noimage_3column);
            }

            // A fresh listener per bind captures this row's position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A single item, or useDetailPaging 0, opens the class named from layoutCode,
                    // such as com.garronia.module.news_feed.XActivity for a code X.
                    if (newsList.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        News article = adapter.getItemAt(position);
                        Intent intent = new Intent().setClassName(v.getContext(), "com.garronia.module.news_feed." + layoutCode + "Activity");
                        intent.putExtra("news", article);
                        startActivity(intent);
                        return;
                    }
                    // The pager receives copies carrying only uuid and id, with the tapped index
                    // and the current paging state.
                    List<News> sizeOneNewsList = new ArrayList<>();
                    for (int i = 0; i< newsList.size(); i++) {
                        News newsSizeOne = new News();
                        newsSizeOne.uuid = newsList.get(i).uuid;
                        newsSizeOne.id = newsList.get(i).id;
                        sizeOneNewsList.add(newsSizeOne);
                    }
                    Intent intent = new Intent(NewsFeed06Activity.this, DetailPagingActivity.class);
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
