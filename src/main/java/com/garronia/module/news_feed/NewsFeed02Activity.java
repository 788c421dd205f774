/*
 * Lists news entries page by page and opens an entry's detail screen when it is tapped. From shop
 * version 10, onCreate takes the category from the intent, either as a parcel or from the
 * "category" field of the layout_param JSON, and if the category has no name it resolves it
 * through loadCategory, which calls loadNewsList on success; otherwise onCreate calls loadNewsList
 * directly. Below version 10 no category is used. Each page is appended to the adapter, and
 * onScroll requests the next page when the last row comes into view, guarded by the loading and
 * reachedEnd flags that loadNewsList maintains.
 */
package com.garronia.module.news_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.ItemFeedAdapter;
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

public class NewsFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView listView;
    private ItemFeedAdapter newsAdapter;
    /**
     * The page number sent with the next fetch; it advances only after a full page arrives.
     */
    private int currentPage = 0;
    /**
     * Starts true and is cleared only when a page loads successfully, so after a failed fetch
     * onScroll stays blocked until refresh loads a page.
     */
    private boolean loading = true;
    private boolean reachedEnd = false;
    private Category2 category;

    private void loadCategory() {
        Category2.fetchCategoryByUuid(this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 category2, ApiError apiError) {
                if (apiError == null) {
                    // The fetched category replaces the placeholder built in onCreate, so its uuid
                    // and name are used from here on.
                    category = category2;
                    if (category != null && category.name != null && !category.name.equals("")) {
                        setAnalyticsScreen("News Category - " + category.name);
                    }
                    loadNewsList();
                }else{
                    showRetry(apiError.message);
                }
            }
        });
    }

    private void loadNewsList() {
        String categoryId = "0";
        // Below shop version 10 the request always uses category id "0"; from version 10 a
        // category uuid such as "abc" is sent as "abc".
        if(app.shopInfo.version >= 10) {
            if (category != null)
                categoryId = category.uuid;
        }
        loading = true;
        News.fetchNewsPage(this, categoryId, currentPage, tag, new News.NewsListCallback() {
            @Override
            public void onResult(List<News> newsList, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize is treated as the last one.
                    // Only a full page advances currentPage, so the next load asks for the
                    // following page.
                    if (newsList.size() < MyApplication.pageSize) {
                        // For example, with a page size of 20, a page of 7 entries sets reachedEnd
                        // and leaves currentPage unchanged.
                        reachedEnd = true;
                    } else {
                        reachedEnd = false;
                        currentPage++;
                    }
                    newsAdapter.addEntries(newsList);
                    loading = false;
                }else{
                    if (error.code.equals(app.goHomeErrorCode)){
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private void setupLayout1() {
        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        newsAdapter = new ItemFeedAdapter(this);
        listView.setAdapter(newsAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Intent intent;
                // With one entry, or with paging off, the detail activity class is built from the
                // layout_code layoutCode. Otherwise only uuid and id of every loaded entry are
                // passed, along with the paging state, so the pager can go on loading.
                if (newsAdapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0) {
                    News newsItem = newsAdapter.getEntry(position);
                    // The class name joins the package, layoutCode and "Activity"; for example, a
                    // layoutCode of Detail01 opens Detail01Activity, which reads the "news" extra.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.news_feed." + layoutCode + "Activity");

                    intent.putExtra("news", newsItem);

                }else {
                    // Each loaded entry is reduced to a new News that holds only its uuid and id.
                    ArrayList<News> newses = new ArrayList<>();
                    for (int i = 0; i < newsAdapter.getEntries().size(); i++) {
                        News news = new News();
                        news.uuid = newsAdapter.getEntries().get(i).uuid;
                        news.id = newsAdapter.getEntries().get(i).id;
                        newses.add(news);
                    }
                    intent = new Intent(NewsFeed02Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("newses", newses);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", currentPage);
                    intent.putExtra("category", category);
                    // currentPage and reachedEnd are passed so the pager can continue loading
                    // where this list stopped.
                    intent.putExtra("loaded_all_data", reachedEnd);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_feed1);
        tag = NewsFeed02Activity.class.getSimpleName();
        
        // These are read before the splash check, so they are set even when the screen redirects.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        if (redirectedToSplash)
            return;

        setupLayout1();
        Bundle extras = getIntent().getExtras();
        if (app.shopInfo.version >= 10) {
            category = extras.getParcelable("category");
            setupToolbar();

            if (category == null) {
                setToolbarTitle(extras.getString("layout_name"));
                String layoutParam = extras.getString("layout_param");
                category = new Category2();
                try {
                    // Here the "category" field is stored as the placeholder's uuid. If parsing
                    // fails, the placeholder has neither a uuid nor a name.
                    JSONObject jsonObject = new JSONObject(layoutParam);
                    if (app.shopInfo.version < 6)
                        category.categoryId = jsonObject.getInt("category");
                    else
                        category.uuid = jsonObject.getString("category");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }

            // From API version 8 a category without a name is resolved first. loadCategory
            // then starts the list load itself.
            if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
                loadCategory();
                return;
            }

            if (category == null) {
                finish();
                return;
            }
        } else {
            setupToolbar();
            setToolbarTitle(layoutName);
        }

        loadNewsList();
    }

    @Override
    public void onDestroy() {
        if (newsAdapter != null)
            newsAdapter.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From version 10 the screen is tracked by category name once one is known; older shops
        // track it by layoutName.
        if(app.shopInfo.version >= 10){
            if (category != null) {
                if (category.name != null && !category.name.equals("")){
                    setAnalyticsScreen("News Category - " + category.name);
                }
            }
        } else {
            setAnalyticsScreen("Menu - " + layoutName);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads when the last row is in view; for example, firstVisibleItem 12 and
        // visibleItemCount 8 with 20 rows gives 20 == 20. The non-zero sum skips an empty list,
        // and the loading, reachedEnd and base-class isLoading checks prevent repeated or needless
        // fetches.
        if (visibleItemCount + firstVisibleItem != 0 && !reachedEnd && visibleItemCount + firstVisibleItem == totalItemCount && !loading && !isLoading) {
            loadNewsList();
        }
    }

    @Override
    public void refresh(View view) {
        // Requests currentPage, which a failed load left unchanged, so a retry asks for the same
        // page again.
        loadNewsList();
    }
}
