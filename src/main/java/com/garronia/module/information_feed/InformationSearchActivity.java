/*
 * Searches the information feed by keyword and shows the matches in a list that loads more pages
 * as it scrolls. searchAction stores the keyword, starts again at page 0 with a new list and calls
 * loadSearchResults. onScroll calls it again when the last row is shown, and refresh calls it to
 * retry. Each result page is appended to arrInformations, which the inner adapter reads directly.
 * A tap opens either a single detail screen or DetailPagingActivity, which gets the keyword and
 * paging state so it can keep fetching the same search.
 */
package com.garronia.module.information_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Information;
import com.garronia.module.information_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class InformationSearchActivity extends AbstractFragmentActivity implements
		AbsListView.OnScrollListener{

	private EditText txtSearch;
	
	private Typeface typefaceBold;
	private Typeface typefaceRegular;
	
	private ListView listView;
	private SearchResultAdapter adapter;
	
	/**
	 * Shared by the adapter and the loader; searchAction swaps in a new list rather than clearing
	 * this one, which is how loadSearchResults recognises replies to an older search.
	 */
	private List<Information> arrInformations = new ArrayList<Information>();
	/**
	 * Next page to request; it only advances after a full page arrives, so after two full pages it
	 * is 2.
	 */
	private int currentPage = 0;
	private String searchKey;
	/**
	 * Starts true so onScroll fetches nothing before the first search; it stays true after a
	 * failed request, which leaves refresh as the retry path.
	 */
	private boolean loading = true;
	/**
	 * Set once a page comes back shorter than MyApplication.pageSize, which this screen treats
	 * as the page size; it then blocks further fetches from onScroll.
	 */
	private boolean loadedAllData = false;
	
	private class SearchResultAdapter extends BaseAdapter {
		   
		private Context context;
 
		private LayoutInflater inflater;
		private ImageLoader imageLoader = MyApplication
				.getInstance().getImageLoader();
				
	    public SearchResultAdapter(Context context) {
	    	this.context = context;
	    	inflater = LayoutInflater.from(this.context);
	    }
	    
	    private class ViewHolder {
	  	    public TextView title;
	  	    public TextView detail;
	  	    public NetworkImageView image;
	  	    public ProgressBar progress;
	    }

	    @Override
	    public int getCount() {
	       	return arrInformations.size();
	    }

	    
	    public Information getItemAt(int position) {
	    	
	    	return arrInformations.get(position);
	    
	    }
	    
	    @Override
	    public Object getItem(int location) {

	    	return getItemAt(location);
	 
	    }

	    @Override
	    public long getItemId(int position) {
	    	return 0;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cell_list_layout, parent, false);
				holder = new ViewHolder();
				
				holder.title = (TextView)convertView.findViewById(R.id.lblName);
				holder.image = (NetworkImageView)convertView.findViewById(R.id.imgItem);
				holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
				
				holder.title.setTypeface(typefaceBold);
				holder.detail.setTypeface(typefaceRegular);
				
				// Height is width divided by 1.5 for a 3:2 frame, so a 300-pixel width gives 200.
				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = (int) ((float) params.width / (3f/2f));
				holder.image.setLayoutParams(params);
				
				
			} else {
				// The holder was stored by the setTag at the end of this view's first pass through
				// getView.
				holder = (ViewHolder) convertView.getTag();
			} 
			
			Information info = arrInformations.get(position);
			
			// A fitImage of 1 shows the whole image inside the frame; any other value fills the
			// frame and crops.
			if (info.fitImage == 1) {
				holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			holder.title.setText(info.name);
			
			String detail = RandomUtil.toPlainText(info.detail);
			// Text of 150 characters or more is cut to its first 150 and gets an ellipsis, so both
			// 150 and 400 characters end up as 153.
			if (detail.length() >= 150) {
				detail = String.format("%s...", detail.substring(0, 150));
			}
			
			holder.detail.setText(detail);
			holder.title.setTextColor(app.primaryTextColor);
			holder.detail.setTextColor(app.secondaryTextColor);
			
			holder.progress.setVisibility(View.GONE);

			if (info.image != null) {
				
				// No placeholder is shown while the remote image loads.
				holder.image.setDefaultImageResId(0);
				holder.image.setImageUrl(info.image.url, imageLoader);
				
			} else {
				holder.image.setDefaultImageResId(R.drawable.noimage_3column);
				// Clearing the URL drops any image request left by a recycled row before the
				// placeholder is set.
				holder.image.setImageUrl(null, imageLoader);
				holder.image.setImageResource(R.drawable.noimage_3column);
			}
			
			convertView.setTag(holder);
			
			return convertView;
		}
	}
	
	@Override
	protected void setupLayout() {
		super.setupLayout();
		
		txtSearch = (EditText) findViewById(R.id.txtSearch);
	
		typefaceBold = Typeface.createFromAsset(getAssets(),  "NotoSansThai-Bold.ttf");
	    typefaceRegular = Typeface.createFromAsset(getAssets(),  "NotoSansThai-Regular.ttf");
	    
	    listView = (ListView) findViewById(R.id.listView);
		// Fills the inherited overlayLayout field with the network-failure layout.
		overlayLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
	    
		adapter = new SearchResultAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) {
				
				// A single result, or paging turned off for the shop, opens one detail screen with
				// the full record.
				if (arrInformations.size() == 1 || app.shopInfo.useDetailPaging == 0) {
					
					Information info = adapter.getItemAt(position);
					
					Intent intent = new Intent(InformationSearchActivity.this, InformationDetail01Activity.class);
					intent.putExtra("information", info);
					
					startActivity(intent);
					
				} else {
					
					// The copies carry only uuid and id; each detail fragment in the pager fetches
					// its full record by these.
					ArrayList<Information> tempLists = new ArrayList<Information>();
					
					for (int i = 0; i < arrInformations.size(); i++) {
						Information info = new Information();
						info.uuid = arrInformations.get(i).uuid;
						info.id = arrInformations.get(i).id;
						
						tempLists.add(info);
					}
				
					Intent intent = new Intent(InformationSearchActivity.this, DetailPagingActivity.class);
					intent.putParcelableArrayListExtra("informations", tempLists);
					intent.putExtra("current_index", position);
					// currentPage and loadedAllData let the pager continue the same search from
					// where this list stopped.
					intent.putExtra("current_page", currentPage);
					intent.putExtra("loaded_all_data", loadedAllData);
					intent.putExtra("is_search", true);
					intent.putExtra("search_message", searchKey);
					
					startActivity(intent);
				}
			}
			
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search_list);
		
		screenTag = InformationSearchActivity.class.getSimpleName();
		
		// After a splash redirect setupLayout never runs, so the views and adapter stay unset.
		if (splashRedirected) {
			return;
		}
		
		setupLayout();
		setToolbarTitle(getString(R.string.information_search));
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		trackScreen("Information Search");
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// Fetches only when the last visible row is the end of the list: with rows 10 to 19
		// visible out of 20, 10 + 10 equals 20 and the next page loads; with no rows (0) nothing
		// is fetched.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		
		if (lastInScreen == 0 
    			|| loadedAllData 
    			|| lastInScreen != totalItemCount
    			|| loading
    			|| languageChecked
    	) {
            return;
        }
		
		loadSearchResults();
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void refresh(View view) {
		loadSearchResults();
	}
	
	private void loadSearchResults() {
		
		loading = true;
		// Keeps the list this request is meant to extend.
		final List<Information> requestList = arrInformations;
		
		Information.search(this, searchKey, currentPage, screenTag, new Information.InformationListCallback() {

			@Override
			public void onResultList(List<Information> aInfors, ApiError error) {
				
				// A newer search has replaced the list, so this reply belongs to an old keyword
				// and is dropped.
				if (requestList != arrInformations) {
					return;
				}
				
				if (error != null) {
					
					// The shop's go-home error code shows an exit dialog instead of the retry
					// message.
					if (error.code.equals(app.goHomeErrorCode)) {
						
						showExitDialog(error.message);
						
						return;
					}
					
					showRetryMessage(error.message);
	                
					return;
				}
				
				hideOverlay();
				
				// A page shorter than pageSize is treated as the last one; a full page moves
				// currentPage on to the next.
				if (aInfors.size() < MyApplication.pageSize) {
					
					loadedAllData = true;
					
	            } else {
	            	
	            	loadedAllData = false;
	            	currentPage++;
	            }
		
				arrInformations.addAll(aInfors);
				adapter.notifyDataSetChanged();
	    	    
	    	    loading = false;
			}
		});
		
	}
	
	public void searchAction(View view) {
		
		// An empty field shows an alert and leaves the current results and keyword in place.
		if (TextUtils.isEmpty(txtSearch.getText())) {

            showAlert(getString(R.string.error_search_text_required_desc));
            
            return;
        }
		
		searchKey = txtSearch.getText().toString();
		logAnalyticsEvent("ui_action", "search_info_keyword", searchKey);
		
		
		currentPage = 0;
		
		// Replacing the list instead of clearing it makes pending replies for the previous keyword
		// fail the check in loadSearchResults.
		arrInformations = new ArrayList<Information>();
		adapter.notifyDataSetChanged();
		
		loadSearchResults();
		
	}
}
