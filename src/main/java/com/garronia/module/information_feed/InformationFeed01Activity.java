/*
 * Lists the Information items of one category page by page in a ListView backed by
 * ProductFeedAdapter and opens a detail screen on tap. onCreate takes the category from the
 * "category" extra or builds it from the JSON in "layout_param". When the category has no name and
 * the API version is 8 or higher, loadCategory first fetches its details and then starts
 * loadInformations. Each load requests the page held in page, appends the results and advances
 * page only after a full page. onScroll starts the next load when the last row comes into view,
 * guarded by loading and allLoaded.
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

import com.garronia.adapter.ProductFeedAdapter;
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

public class InformationFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView listView;
    private ProductFeedAdapter listAdapter;
    private InfoCategory category;

    /**
     * The next page to request; it starts at 0 and rises by one after each full page.
     */
    private int page = 0;
    /**
     * Starts true so onScroll cannot start a load before the first one from onCreate; it is
     * cleared only after a successful page, so after an error only refresh loads again.
     */
    private boolean loading = true;
    /**
     * Once set, onScroll stops asking for more pages.
     */
    private boolean allLoaded = false;

    /**
     * Fetches the category by uuid, replaces the field with the result, then loads the first page;
     * on error only a message is shown and no items load.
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

        // Below API version 6 the category is identified by its numeric id turned into a string,
        // otherwise by its uuid.
        String category = this.category.uuid;
        if(app.shopInfo.version < 6)
            category = String.valueOf(this.category.id);

        Information.loadByCategory(InformationFeed01Activity.this, category, page, tag, new Information.InformationListCallback() {
            @Override
            public void onResultList(List<Information> returnedInformations, ApiError exception) {
                if (exception == null) {
                    hideFooter();
                    // A page smaller than MyApplication.pageSize counts as the last one; if that
                    // value were 10, a page of 10 would advance page and a page of 7 would end
                    // paging.
                    if(returnedInformations.size() < MyApplication.pageSize)
                        allLoaded = true;
                    else
                    {
                        allLoaded = false;
                        page++;
                    }

                    // Appends rather than replaces, so rows from earlier pages stay.
                    listAdapter.addItems(returnedInformations);
                    loading = false;
                } else {
                    // A goHomeErrorCode error leaves through showMessageAndGoHome; other errors offer a
                    // retry and leave loading true.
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
        listAdapter = new ProductFeedAdapter(this, category);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent;
                // A single row, or useDetailPaging 0, opens that one item directly; otherwise the
                // paging screen receives the whole list.
                if(listAdapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0)
                {
                    Information information = listAdapter.getProduct(position);
                    // The detail class is named by the layout_code extra; for example,
                    // "InformationDetail01" opens InformationDetail01Activity.
                    intent = new Intent().setClassName(view.getContext(), "com.garronia.module.information_feed." + layoutCode + "Activity");
                    intent.putExtra("information", information);
                }
                else
                {
                    // The copies carry only uuid and id; the paging screen also gets the tapped
                    // position, the page counter, the category and allLoaded.
                    List<Information> informations = new ArrayList<Information>();
                    for(int i = 0; i < listAdapter.getProducts().size(); i++)
                    {
                        Information information = new Information();
                        information.uuid = listAdapter.getProducts().get(i).uuid;
                        information.id = listAdapter.getProducts().get(i).id;
                        informations.add(information);
                    }

                    intent = new Intent(InformationFeed01Activity.this, DetailPagingActivity.class);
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
        tag = InformationFeed01Activity.class.getSimpleName();

        Bundle extras = getIntent().getExtras();
        // Read before the splash check; onItemClick uses it to build the detail class name.
        layoutCode = extras.getString("layout_code");

        if(redirectedToSplash)
            return;

        category = extras.getParcelable("category");
        setupToolbar();

        // Without a parcelable category, one is built from layout_param holding only an id or a
        // uuid, chosen by API version; bad JSON leaves it empty.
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

        // A named category, or an API version below 8, loads items at once; an unnamed category on
        // version 8 or later is fetched first through loadCategory.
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
        // The same id is matched in onOptionsItemSelected.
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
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
        // This is the index just past the last visible row; for example, rows 15 to 19 shown out
        // of 20 give 15 + 5 = 20, which equals totalItemCount, so the next page loads.
        int lastVisible = firstVisibleItem + visibleItemCount;

        // This value is zero while the list shows no rows.
        if (lastVisible == 0)
            return;

        // load more
        if (!allLoaded && lastVisible == totalItemCount)
            if (!(loading || isLoading)) {
                // Runs only when neither this screen's loading flag nor the inherited isLoading is
                // set, so two requests never overlap from scrolling.
                loadInformations();
            }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void refresh(View view) {
        // page was not advanced after a failure, so this requests the failed page again.
        loadInformations();
    }
}
