/*
 * Shows information records one per page in a swipeable pager and fetches more as the user nears
 * the end. onCreate takes the records, start position, next page number and search or category
 * settings from the launching intent, then setupLayout builds the pager. Near the last page,
 * onPageScrolled calls loadSearchResults or loadCategoryResults depending on searchMode. Both
 * append to informations and refresh the adapter. The loading flag stops a second fetch from
 * starting while one is in flight.
 */
package com.garronia.module.information_feed.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.transformer.PageTransformer;
import com.garronia.model.ApiError;
import com.garronia.model.Information;
import com.garronia.model.InfoCategory;
import com.garronia.module.information_feed.InformationSearchActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
	
	private ViewPager viewPager;
	private PagerAdapter pagerAdapter;
	
	/**
	 * Backs the pager adapter; onCreate replaces it with the list from the intent.
	 */
	private List<Information> informations = new ArrayList<Information>();
	
	protected String logTag = DetailPagingActivity.class.getSimpleName();
	
	private int currentPage;
	
	private boolean allLoaded = false;
	private boolean loading = false;
	private boolean searchMode = false;
	private String searchMessage = "";
	private InfoCategory category;
	
	/**
	 * Static, so it is shared by all instances; onCreate overwrites it only when the intent has
	 * extras, otherwise the previous value is kept.
	 */
	private static int currentIndex;
	
	private class DetailPagerAdapter extends FragmentStatePagerAdapter {
		public DetailPagerAdapter(FragmentManager fm) {
		    super(fm);
		  }

		/**
		 * Each page gets a new fragment holding its record under "information", which
		 * InformationDetailFragment reads in onCreateView.
		 */
		@Override
		public Fragment getItem(int position) {
			
			final Bundle bundle = new Bundle();
			
			bundle.putParcelable("information", informations.get(position));
			
			InformationDetailFragment detailFrag = new InformationDetailFragment();
			detailFrag.setArguments(bundle);
		  
		    return detailFrag;
		    
		}
		
		@Override
		public int getCount() {
			return informations.size();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		MyApplication.getInstance().cancelAllRequests();
	}
	
	@Override
	protected void setupLayout() {
		super.setupLayout();
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());

		viewPager.setPageTransformer(true, new PageTransformer());
		viewPager.setAdapter(pagerAdapter);
		// Comes after setAdapter so the pager has pages to move to.
		viewPager.setCurrentItem(currentIndex);
		
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {}

            @Override
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
            	
            	// load the next page when the second to last item is reached
            	if (pos == informations.size() - 2) {
    			
            		// With 10 records, reaching position 8 starts one fetch; loading blocks
            		// repeats while the swipe keeps firing this callback.
            		if (!allLoaded && !loading) {
            			if (searchMode){
            				loadSearchResults();
            			} else {
            				loadCategoryResults();
            			}
    				}
            	
    			}
            	
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
	}
	
	/**
	 * Only reached when searchMode is false; category comes from the intent and has to be set for
	 * this to work.
	 */
	private void loadCategoryResults() {
		
		loading = true;
		
		String categoryId = category.uuid;
		
		// Shops below version 6 look categories up by numeric id instead of uuid.
		if (app.shopInfo.version < 6) {
			categoryId = String.valueOf(category.id);
		}
		
    	Information.loadByCategory(this, categoryId, currentPage, logTag, new Information.InformationListCallback() {
			
			@Override
			public void onResultList(List<Information> infors, ApiError error) {
				
				if (error == null) {
					
					hideOverlay();
					
	    	       	// A page shorter than MyApplication.pageSize marks the end; otherwise
	    	       	// currentPage moves on for the next call.
	    	       	if (infors.size() < MyApplication.pageSize) {
	    	       		
	    	       		allLoaded = true;
	    	       		
	                } else {
	                	
	                	allLoaded = false;
	                	currentPage++;
	                }
	    	       	
	    	       	informations.addAll(infors);
	    	       	
	                pagerAdapter.notifyDataSetChanged();
	                
	                loading = false;	
	                
				} else {
					
					if (error.code.equals(app.goHomeErrorCode)) {
						
						showExitDialog(error.message);
						
						return;
					}
					
					// After an error loading stays true, so scrolling starts no further fetch;
					// refresh is the retry path.
					showRetryMessage(error.message);
						
				}
				
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_paging);
		
		logTag = DetailPagingActivity.class.getSimpleName();
		
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null) {
			
			informations = bundle.getParcelableArrayList("informations");
			currentIndex = bundle.getInt("current_index");
			
			category = bundle.getParcelable("category");
			
			currentPage = bundle.getInt("current_page", 0);
			// A missing flag counts as fully loaded, so no more pages are fetched.
			allLoaded = bundle.getBoolean("loaded_all_data", true);
			
			// The search screen sets is_search and search_message; without them the category path
			// is used.
			searchMode = bundle.getBoolean("is_search", false);
			searchMessage = bundle.getString("search_message", "");
		}
		
		setupLayout();
		setToolbarTitle(getString(R.string.info_detail));
		
	}

	@Override
	public void refresh(View view) {
		
		if (searchMode) {
			loadSearchResults();
		} else {
			loadCategoryResults();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Drawable searchIcon = ContextCompat.getDrawable(this, R.drawable.action_search);
		// SRC_ATOP tints the icon with the shop's button colour while keeping its shape.
		searchIcon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
		
		menu.add(0, 1000, 0, "Search").setIcon(searchIcon)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// 1000 is the id given to the search item in onCreateOptionsMenu.
		if (item.getItemId() == 1000) {
        	
			startActivity(new Intent(DetailPagingActivity.this, InformationSearchActivity.class));
        }
		return super.onOptionsItemSelected(item);
	}
	
	private void loadSearchResults() {
		
		loading = true;
		
		// Uses the keyword and next page handed over by the search screen, continuing the same
		// result set.
		Information.search(this, searchMessage, currentPage, logTag,  new Information.InformationListCallback() {

			@Override
			public void onResultList(List<Information> infors, ApiError error) {
				
				if (error != null) {
					
					if (error.code.equals(app.goHomeErrorCode)) {
						
						showExitDialog(error.message);
						
						return;
					}
					
					showRetryMessage(error.message);
	                
					// Like the category path, an error leaves loading true until refresh runs this
					// again.
					return;
				}
				
					hideOverlay();
						
					if (infors.size() < MyApplication.pageSize) {
						
						allLoaded = true;
						
					} else {
						allLoaded = false;
						currentPage++;
					}
					
				   	informations.addAll(infors);
							
					pagerAdapter.notifyDataSetChanged();
					
				
				loading = false;

			}
		});
		
	}
}
