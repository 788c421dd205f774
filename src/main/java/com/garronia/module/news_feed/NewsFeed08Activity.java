/*
 * Lists a category's news items in a single-column ListView, each row showing a title, a
 * plain-text excerpt and an image, and fetches more pages as the user scrolls to the bottom.
 * onCreate wires the list first, then works out the category from the intent extras, possibly
 * fetching its name through loadCategory before the first loadPage. loadPage appends each fetched
 * page to items, which the inner adapter reads directly, and updates the loading, loadedAll and
 * page fields that onScroll checks before asking for another page. refresh simply calls loadPage,
 * and a row tap opens either a single detail screen chosen by layoutCode or a paging detail screen
 * with id-only copies of all loaded items.
 */
package com.garronia.module.news_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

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

/**
 * The activity itself is the list's scroll listener, so onScroll below drives paging.
 */
public class NewsFeed08Activity extends AbstractActivity implements AbsListView.OnScrollListener {

	private ListView listView;
    private Category2 category;
	private ListAdapter adapter;
	private int page = 0;
	private List<News> items = new ArrayList<News>();
    /**
     * loading starts true so onScroll does nothing before the first page; it is cleared only after
     * a successful fetch. loadedAll is set once a page comes back shorter than
     * MyApplication.pageSize.
     */
    private boolean loading = true, loadedAll = false;

    /**
     * Fetches the category by uuid when it has no name, then loads the first page; if the lookup
     * fails, a retry loads the first page through refresh.
     */
    private void loadCategory(){
        Category2.fetchCategoryByUuid(this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 result, ApiError apiError) {
                if(apiError == null){
                    category = result;

                    if(category!=null && category.name !=null && !category.name.equals(""))
                        setAnalyticsScreen("News Category - " + category.name);

                    loadPage();
                }else{
                    showRetry(apiError.message);
                }
            }
        });
    }

	/**
	 * Requests the page numbered by page for the current category and appends the result; page
	 * advances only after a full page, so a retry after failure asks for the same page again.
	 */
	private void loadPage() {
        String category_uuid = "0";

        // Below version 10, or with no category, the "0" uuid is sent.
        if(app.shopInfo.version>=10 && category!=null){
            category_uuid = category.uuid;
        }

        loading = true;

        News.fetchNewsPage(this, category_uuid, page, tag, new News.NewsListCallback() {
            @Override
            public void onResult(List<News> newses, ApiError apiError) {
                if (apiError == null) {
                    hideFooter();

                    // With a pageSize of 20, 20 results advance page; 12 results set loadedAll and
                    // stop scroll-triggered loading.
                    if (newses.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        page++;
                    }

                    items.addAll(newses);
                    adapter.notifyDataSetChanged();

                    loading = false;

                }else{
                    // The designated error code sends the user home; other errors show a retry,
                    // and loading remains true until a later fetch succeeds.
                    if(apiError.code.equals(app.goHomeErrorCode)){
                        showMessageAndGoHome(apiError.message);
                    }else{
                        showRetry(apiError.message);
                    }
                }
            }
        });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);

		tag = NewsFeed08Activity.class.getSimpleName();
		
		layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        if(redirectedToSplash){
            return;
        }

		// List, footer and adapter are set up before the extras are read, because both
		// loadCategory and loadPage end in callbacks that use adapter.
		listView = (ListView) findViewById(R.id.listView);
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		adapter = new ListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                Intent intent = null;

                // With one item or paging turned off, the class name is the news_feed package plus
                // layoutCode plus "Activity", and the full News is passed.
                if(items.size()==1 || app.shopInfo.useDetailPaging==0){
                    News n = adapter.getItemAt(position);

                    // launch activity
                    intent = new Intent()
                            .setClassName(
                                    view.getContext(),
                                    "com.garronia.module.news_feed."
                                            + layoutCode + "Activity");
                    // Details
                    intent.putExtra("news", n);
                }else{
                    // Each loaded item is reduced to its uuid and id; the paging screen also
                    // receives page, category and loadedAll.
                    List<News> cnews = new ArrayList();

                    for(int i=0;i<items.size();i++){
                        News n = new News();
                        n.uuid = items.get(i).uuid;
                        n.id = items.get(i).id;
                        cnews.add(n);
                    }

                    intent = new Intent(NewsFeed08Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("newses", (ArrayList<? extends Parcelable>) cnews);
                    intent.putExtra("current_index", position);
                    intent.putExtra("current_page", page);
                    intent.putExtra("category", category);
                    intent.putExtra("loaded_all_data", loadedAll);
                }

                // Both branches assign intent, so it is non-null here.
                startActivity(intent);
			}
		});

        Bundle extras = getIntent().getExtras();

        if(app.shopInfo.version>=10){
            category = extras.getParcelable("category");

            // setupToolbar runs before setToolbarTitle on both branches, as in the older-version
            // path below.
            setupToolbar();

            if(category==null){
                setToolbarTitle(extras.getString("layout_name"));

                // layout_param is parsed as JSON with a "category" key; if parsing fails the new
                // Category2 stays without a uuid and the exception is only printed.
                String layoutParam = extras.getString("layout_param");

                category = new Category2();

                try {
                    JSONObject json = new JSONObject(layoutParam);

                    if(app.shopInfo.version<6){
                        category.categoryId = json.getInt("category");
                    }else{
                        category.uuid = json.getString("category");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                setToolbarTitle(category.name);
            }

            // An unnamed category is resolved first; loadCategory then calls loadPage, so
            // returning here avoids loading the first page twice.
            if(category!=null && (category.name==null || category.name.equals("")) && app.shopInfo.version>=8){
                loadCategory();
                return;
            }

            if(category==null){
                finish();
                return;
            }

        }else{
            setupToolbar();
            setToolbarTitle(layoutName);
        }

        // page is still 0 here, so this is the first page request.
        loadPage();
	}

	@Override
	public void onDestroy() {
		if (adapter != null)
			adapter.release();
		super.onDestroy();
	}

    @Override
    protected void onResume() {
        super.onResume();

        if(app.shopInfo.version>=10){
            if(category!=null && category.name!=null && !category.name.equals(""))
                setAnalyticsScreen("News Category - " + category.name);
        }else{
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
		// With first visible 14, visible 6 and total 20, the last row is on screen and the next
		// page is fetched; lastInScreen is 0 only for an empty list, which is skipped.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen != 0) && (!loadedAll) && (lastInScreen == totalItemCount) && !loading && !isLoading) {
			loadPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

    @Override
    public void refresh(View v) {
        // Retries go through the same loadPage, so they re-request the current page number rather
        // than restarting from 0.
        loadPage();
    }

    /**
     * Reads the activity's items list directly, so new pages show up after notifyDataSetChanged
     * without copying.
     */
    private class ListAdapter extends BaseAdapter {

        private Context context;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        private LayoutInflater inflater = null;
        private Typeface typeBold;
        private Typeface typeRegular;

        public ListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);

            typeBold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            typeRegular = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public News getItemAt(int position){
            return items.get(position);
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
            // Every row reports id 0.
            return 0;
        }

        public void release() {

        }

        private class ViewHolder {
            public TextView title;
            public TextView detail;
            public NetworkImageView image;
            public ProgressBar progressBar;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.cell_list_layout,
                        parent, false);

                viewHolder = new ViewHolder();

                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.lblName);
                viewHolder.image = (NetworkImageView) convertView
                        .findViewById(R.id.imgItem);

                viewHolder.detail = (TextView) convertView
                        .findViewById(R.id.lblDetail);

                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBar);
                viewHolder.progressBar.setVisibility(View.GONE);

                viewHolder.title.setTypeface(typeBold);
                viewHolder.detail.setTypeface(typeRegular);

                ViewGroup.LayoutParams params = viewHolder.image
                        .getLayoutParams();
                // The image height is set to its layout width divided by 1.5, so a width of 300
                // gives a height of 200; this is done once per inflated cell and kept when the
                // cell is recycled.
                params.height = (int) (params.width / 1.5f);
                viewHolder.image.setLayoutParams(params);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            News item = items.get(position);

            if(item.fitImage==1){
                viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            viewHolder.title.setText(item.name);

            // The detail text is cut when it has 150 or more characters: 200 characters become the
            // first 150 plus "...", and exactly 150 also gets "..." appended.
            String detail = RandomUtil.toPlainText(item.detail);

            if (detail.length() >= 150) {
                detail = String.format("%s...",
                        detail.substring(0, 150));
            }

            viewHolder.detail.setText(detail);

            // Colors are set on every bind from the application's primary and secondary text
            // colors.
            viewHolder.title.setTextColor(app.primaryTextColor);
            viewHolder.detail.setTextColor(app.secondaryTextColor);

            // A recycled row has its default image reset so the placeholder does not linger while
            // a URL loads; without an image, the URL is cleared and the placeholder set directly.
            if (item.image != null) {
                viewHolder.image.setDefaultImageResId(0);
                viewHolder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                viewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.image.setImageUrl(null, imageLoader);
                viewHolder.image.setImageResource(R.drawable.noimage_3column);
            }

            return convertView;
        }
    }
}
