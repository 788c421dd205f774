/*
 * Pages sideways through a list of orders, one OrderDetailFragment per order. onCreate reads the
 * "orders" list and the starting "current_index" from the intent extras. setupLayout then attaches
 * a FragmentStatePagerAdapter over that list and jumps to the index.
 */
package com.garronia.module.order.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.garronia.app.R;
import com.garronia.model.Order;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {
	/**
	 * Static, so it is shared by every instance and keeps its last value when an intent has no
	 * extras.
	 */
	private static int currentIndex;
	private ViewPager pager;
	private PagerAdapter pagerAdapter;
	private List<Order> orders = new ArrayList<Order>();
	
	private class DetailPagerAdapter extends FragmentStatePagerAdapter {
		public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int index) {
        	Bundle bundle = new Bundle();
        	bundle.putParcelable("order", orders.get(index));
        	OrderDetailFragment fragment = new OrderDetailFragment();
        	fragment.setArguments(bundle);
            return fragment;
        }
 
        @Override
        public int getCount() {
            return orders.size();
        }
	}

	@Override
	protected void setupLayout() {
		super.setupLayout();
		this.pager = (ViewPager) findViewById(R.id.pager);
		this.pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());
		this.pager.setPageTransformer(true, new PageTransformer());
		this.pager.setAdapter(this.pagerAdapter);
		// Called after setAdapter, since the pager has no pages to select before then.
		this.pager.setCurrentItem(currentIndex);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paging);
		this.screenTag = DetailPagingActivity.class.getSimpleName();
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			orders = bundle.getParcelableArrayList("orders");
			// getInt returns 0 when the key is absent, so the first order is shown.
			currentIndex = bundle.getInt("current_index");
		}
		
		// Runs after the extras are read, because the adapter counts orders and the pager uses
		// currentIndex.
		setupLayout();
		setToolbarTitle("Order Detail");
	}
}
