/*
 * Feeds one category's Information items into a ListView through FeedAltAdapter, one page per
 * request, and opens a detail screen when a row is tapped. The category comes from the "category"
 * extra, or is built from the "layout_param" JSON and then, for an unnamed category on API version
 * 8 or higher, fetched by loadCategory before the first load. loadInformations creates the
 * adapter on its first run, requests the current page, appends the results and moves page forward
 * only when a full page arrives. onScroll asks for the next page once the list reaches its last
 * row, unless a load is running or everything is loaded.
 */
package com.garronia.module.information_feed;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.FeedAltAdapter;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.InfoCategory;
import com.garronia.model.Information;
import com.garronia.module.information_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView listView;
    private FeedAltAdapter listAdapter;
    private InfoCategory category;

    /**
     * The page index sent with the next request; it grows only after a full page.
     */
    private int page = 0;
    /**
     * True from the start, so scrolling cannot trigger a load before onCreate's first one; it
     * returns to false only after a successful page.
     */
    private boolean loading = true;
    /**
     * Marks that the last page has arrived, which stops onScroll from loading.
     */
    private boolean allLoaded = false;

    /**
     * Replaces the category with the fetched one before loading items; a failed fetch shows a
     * message and loads nothing.
     */
    private void loadCategory()
    {
        // load Category detail
        final InfoCategory reference = category;
        InfoCategory.loadByUuid(this, reference.uuid, tag, new InfoCategory.InfoCategoryCallback() {
            @Override
            public void onResult(InfoCategory returnedCategory, ApiError exception) {
                if (exception == null) {
                    category = returnedCategory;
                    if(category != null && category.name != null && !category.name.equals(""))
                        setAnalyticsScreen("Information Category - " + category.name);

                    loadInformations();
                } else {
                    showInfo(exception.message);
                }
            }
        });
    }

    // Information
    private void loadInformations() {
        loading = true;

        // The adapter is built on the first load, after loadCategory may have replaced
        // category, so it receives the fetched category; rows and taps exist only from then on.
        if(listAdapter == null){
            listAdapter = new FeedAltAdapter(this, category);
            listView.setAdapter(listAdapter);
        }

        // API versions below 6 send the numeric id as a string, later ones the uuid.
        String category = this.category.uuid;
        if(app.shopInfo.version < 6)
            category = String.valueOf(this.category.id);

        Information.loadByCategory(InformationFeed02Activity.this, category, page, tag, new Information.InformationListCallback() {
            @Override
            public void onResultList(List<Information> returnedInformations, ApiError exception) {
                if (exception == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize ends paging; a page of at least
                    // that size advances page for the next request.
                    if(returnedInformations.size() < MyApplication.pageSize)
                        allLoaded = true;
                    else
                    {
                        allLoaded = false;
                        page++;
                    }

                    // New rows are added after the existing ones.
                    listAdapter.addItems(returnedInformations);
                    loading = false;
                } else {
                    // A goHomeErrorCode error sends the user home through showMessageAndGoHome;
                    // anything else shows a retry and keeps loading true.
                    if (exception.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(exception.message);
                        return;
                    }
                    showRetry(exception.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent;
                // With only one row, or useDetailPaging 0, the tapped item is opened on its own;
                // otherwise DetailPagingActivity receives the list.
                if(listAdapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0)
                {
                    Information information = listAdapter.getProduct(position);
                    // layout_code names the class; for example, "InformationDetail01" resolves to
                    // com.garronia.module.information_feed.InformationDetail01Activity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.information_feed." + layoutCode + "Activity");
                    intent.putExtra("information", information);
                }
                else
                {
                    // Each copy keeps only uuid and id; the intent adds the position, the current
                    // page, the category and allLoaded.
                    List<Information> informations = new ArrayList<Information>();
                    for(int i = 0; i < listAdapter.getProducts().size(); i++)
                    {
                        Information information = new Information();
                        information.uuid = listAdapter.getProducts().get(i).uuid;
                        information.id = listAdapter.getProducts().get(i).id;
                        informations.add(information);
                    }

                    intent = new Intent(InformationFeed02Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("informations", (ArrayList<? extends android.os.Parcelable>) informations);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", page);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", allLoaded);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);
        tag = InformationFeed02Activity.class.getSimpleName();

        if(redirectedToSplash)
            return;

        // Unlike the feed 01 screen, extras are read only after the splash check.
        Bundle extras = getIntent().getExtras();
        category = extras.getParcelable("category");
        layoutCode = extras.getString("layout_code");
        setupToolbar();

        // A missing parcelable means the category is parsed from layout_param, with only id or
        // uuid set by API version; bad JSON only logs.
        if(category == null)
        {
            // from layout
            setToolbarTitle(extras.getString("layout_name"));

            // parse parameter
            String param = extras.getString("layout_param");
            category = new InfoCategory();
            try
            {
                JSONObject jsonObject = new JSONObject(param);
                if(app.shopInfo.version < 6)
                    category.id = jsonObject.getInt("category");
                else
                    category.uuid = jsonObject.getString("category");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
            setToolbarTitle(category.name);

        // Items load directly for a named category or an API version below 8; otherwise the
        // category is fetched first so it gets its name.
        if (category == null || (category.name != null && !category.name.equals("")) || app.shopInfo.version < 8)
        {
            if(category != null)
                loadInformations();
            else
                finish();
        }
        else
            loadCategory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // search icon
        Drawable icon = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        icon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        // The same id is checked in onOptionsItemSelected.
        menu.add(Menu.NONE, Menu.FIRST + 999, Menu.NONE, "Search").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (listAdapter != null)
            listAdapter.clear();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == Menu.FIRST + 999) {
            Intent intent = new Intent(this, InformationSearchActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if(redirectedToSplash)
            return;

        if(category != null && category.name != null && !category.name.equals(""))
            setAnalyticsScreen("Information Category - " + category.name);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // One past the last visible row; for example, 5 rows from index 15 in a list of 20 gives
        // 20, which matches totalItemCount and triggers the next page.
        int lastVisible = firstVisibleItem + visibleItemCount;

        // No rows are visible yet.
        if (lastVisible == 0)
            return;

        // load more
        if (!allLoaded && lastVisible == totalItemCount)
            if (!(loading || isLoading)) {
                // Skipped while this screen's loading flag or the inherited isLoading is set, so
                // scrolling never starts a second request.
                loadInformations();
            }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void refresh(View view) {
        // Because page did not move after a failure, this asks again for the page that failed.
        loadInformations();
    }
}
