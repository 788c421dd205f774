/*
 * Shows a category's news items in a three-column staggered grid and fetches further pages from
 * the server as the user scrolls to the end. onCreate works out the category from the intent
 * extras, either as a parcelable or from a JSON layout_param. It may first fetch the category's
 * name through loadCategory, and then calls refresh, which requests the current page and appends
 * the result to items, the list the inner adapter reads directly. The loading, loadedAll and page
 * fields let the scroll listener and refresh cooperate, so a new page is requested only after the
 * previous request succeeded and came back full. Tapping a cell opens either one detail screen,
 * chosen by layoutCode, or a paging detail screen that gets id-only copies of every loaded item.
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

public class NewsFeed07Activity extends AbstractActivity {
    private StaggeredGridView gridView;
    private List<News> items = new ArrayList<>();
    /**
     * loading starts true so scrolling cannot trigger a fetch before the first page arrives; it is
     * cleared only on success, so after a failed fetch scrolling requests nothing until a retry
     * succeeds. loadedAll becomes true once a page comes back shorter than MyApplication.pageSize.
     */
    private boolean loading = true, loadedAll = false;
    /**
     * Zero-based number of the next page to request; it advances only after a full page, and it is
     * also handed to the paging detail screen.
     */
    private int page = 0;
    private GridAdapter adapter;
    private Category2 category;

    private void loadCategory(){
        // The fetched result replaces category outright; if it is null, refresh falls back to the
        // "0" category uuid because its null check fails.
        Category2.fetchCategoryByUuid(this, category.uuid, tag, new Category2.CategoryCallback() {
            @Override
            public void onResult(Category2 result, ApiError apiError) {
                if(apiError == null){
                    category = result;
                    if(category!=null && category.name !=null && !category.name.equals(""))
                        setAnalyticsScreen("News Category - " + category.name);
                    refresh(null);
                }else{
                    // On failure a retry requests the first page through refresh.
                    showRetry(apiError.message);
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // footerLayout is not declared in this class; here it is bound to the network-failure
        // layout of activity_multiple_column.
        footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

        // The adapter must exist before any fetch returns, because the refresh callback calls
        // adapter.notifyDataSetChanged; onCreate calls setupToolbar on every path before refresh
        // or loadCategory.
        adapter = new GridAdapter(this);

        gridView = (StaggeredGridView)findViewById(R.id.grid);
        gridView.setColumnCount(3);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup viewGroup, int i) {

            }

            @Override
            public void onScroll(ViewGroup viewGroup, int i, int i1, int i2) {
                // i is the first visible position, i1 the visible count and i2 the total, so with
                // first 9, visible 6 and total 15 the end is reached and the next page is fetched.
                // The nonzero check skips the empty grid, and isLoading is a flag kept outside
                // this class.
                int lastInScreen = i + i1;
                if ((lastInScreen != 0) && (!loadedAll) && (lastInScreen == i2) && !loading && !isLoading) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        tag = NewsFeed07Activity.class.getSimpleName();

        // getExtras is assumed non-null; an intent without extras would throw here.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        if(redirectedToSplash){
            return;
        }

        Bundle extras = getIntent().getExtras();

        // Only shops at version 10 or above use a category; older ones load with the "0" uuid and
        // take the toolbar title from layoutName.
        if(app.shopInfo.version>=10){
            category = extras.getParcelable("category");

            setupToolbar();

            if(category==null){
                setToolbarTitle(extras.getString("layout_name"));

                // layout_param is expected to be JSON holding a "category" key; on a JSONException
                // the new Category2 keeps no uuid and the error is only printed.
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

            // A category without a name is filled in first; loadCategory starts the first
            // page load itself, hence the early return.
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

        // page is still 0 here, so this loads the first page.
        refresh(null);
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
        } else{
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void refresh(View v) {
        // "0" is sent when the shop is below version 10 or no category is set.
        String category_uuid = "0";

        if(app.shopInfo.version>=10 && category!=null){
            category_uuid = category.uuid;
        }

        loading = true;

        News.fetchNewsPage(this, category_uuid, page, tag, new News.NewsListCallback() {
            @Override
            public void onResult(List<News> newses, ApiError apiError) {
                if (apiError == null) {
                    hideFooter();

                    // With a pageSize of 20, a page of 20 items advances page for the next scroll,
                    // while a page of 7 sets loadedAll and leaves page unchanged.
                    if (newses.size() < MyApplication.pageSize) {
                        loadedAll = true;
                    } else {
                        loadedAll = false;
                        page++;
                    }

                    // New items are appended, never replacing earlier pages, so positions of
                    // loaded cells stay stable.
                    items.addAll(newses);
                    adapter.notifyDataSetChanged();

                    loading = false;

                }else{
                    // The designated error code sends the user home; any other error offers a
                    // retry, and loading stays true meanwhile.
                    if(apiError.code.equals(app.goHomeErrorCode)){
                        showMessageAndGoHome(apiError.message);
                    }else{
                        showRetry(apiError.message);
                    }
                }
            }
        });
    }

	/**
	 * Reads the activity's items list directly rather than a copy, so getCount reflects each
	 * appended page once notifyDataSetChanged is called.
	 */
	private final class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        private Typeface typeThai;
        public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			typeThai = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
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
			// Every row reports id 0, so the grid cannot tell items apart by id.
			return 0;
		}

		public void release() {

		}
		private class ViewHolder {
			NetworkImageView image;
			TextView label;
			ProgressBar progressBar;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			if (convertView == null) {

				convertView = inflater.inflate(R.layout.element_item, parent, false);
				// Each new cell gets the fixed height from item_3column_height and is wrapped in
				// StaggeredGridView layout params with span 1, so it fills a single column.
				convertView.getLayoutParams().height =  (int)getResources().getDimension(R.dimen.item_3column_height);
                convertView.setLayoutParams(new StaggeredGridView.LayoutParams(convertView.getLayoutParams()));
                ((StaggeredGridView.LayoutParams) convertView.getLayoutParams()).span = 1;
                viewHolder = new ViewHolder();
                viewHolder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                viewHolder.label = (TextView) convertView.findViewById(R.id.lblItem);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                viewHolder.progressBar.setVisibility(View.GONE);

                viewHolder.label.setTypeface(typeThai);

                convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

            // Padding is chosen from position modulo 3: position 7 gives 1, the middle case, with
            // one pixel on left, top and right.
            int _pos = position % 3;
            if (_pos == 0)
                convertView.setPadding(1, 1, 0, 0);
            else if (_pos == 1)
                convertView.setPadding(1, 1, 1, 0);
            else if (_pos == 2)
                convertView.setPadding(0, 1, 1, 0);

			final News item = getItemAt(position);

            if(item.fitImage==1){
                viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            viewHolder.label.setText(item.name);
            // The default image is reset to 0 so a recycled cell does not keep the placeholder
            // while a real image loads; without an image, the URL is cleared on the recycled view
            // and the placeholder is set directly.
            if (item.image != null) {
                viewHolder.image.setDefaultImageResId(0);
                viewHolder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                viewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.image.setImageUrl(null, imageLoader);
                viewHolder.image.setImageResource(R.drawable.noimage_3column);
            }

			// The listener is set again on every bind so it captures this call's position rather
			// than the one a recycled view was first built for.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    // With a single item or paging turned off, the target class name is built as
                    // the news_feed package plus layoutCode plus "Activity", and the full News is
                    // passed.
                    if(items.size()==1 || app.shopInfo.useDetailPaging==0){
                        News n = adapter.getItemAt(position);

                        // launch activity
                        Intent intent = new Intent()
                                .setClassName(
                                        view.getContext(),
                                        "com.garronia.module.news_feed."
                                                + layoutCode + "Activity");
                        // Details
                        intent.putExtra("news", n);

                        startActivity(intent);
                    }else{
                        // Only uuid and id are copied for each loaded item, keeping the intent
                        // small; the current page, category and loadedAll go along with it.
                        List<News> cnews = new ArrayList();

                        for(int i=0;i<items.size();i++){
                            News n = new News();
                            n.uuid = items.get(i).uuid;
                            n.id = items.get(i).id;
                            cnews.add(n);
                        }

                        Intent intent = new Intent(NewsFeed07Activity.this, DetailPagingActivity.class);
                        intent.putParcelableArrayListExtra("newses", (ArrayList<? extends Parcelable>) cnews);
                        intent.putExtra("current_index", position);
                        intent.putExtra("current_page", page);
                        intent.putExtra("category", category);
                        intent.putExtra("loaded_all_data", loadedAll);

                        startActivity(intent);
                    }
				}
			});

			return convertView;
		}

	}
}
