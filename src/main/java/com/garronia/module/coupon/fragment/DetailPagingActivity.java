/*
 * Pages through coupons passed in the intent, one CouponDetailFragment per coupon, starting at the
 * given index. When the pager nears the end of the list and more data may exist, refresh loads the
 * next server page of own or history coupons, appends it and notifies the adapter so new pages
 * appear. The loading flag keeps only one request in flight, loadedAllData stops paging once a
 * short page arrives, and currentPage moves forward only after a full page. Requests still pending
 * are cancelled when the activity is destroyed.
 */
package com.garronia.module.coupon.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Coupon;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.transformer.PageTransformer;

import java.util.ArrayList;
import java.util.List;

public class DetailPagingActivity extends AbstractFragmentActivity {

    protected String tag = DetailPagingActivity.class.getSimpleName();

    private ViewPager pager;

    private PagerAdapter pagerAdapter;
    private int currentPage;
    /**
     * Static, so the value is shared by all instances; onCreate sets it from the intent before
     * setupLayout reads it.
     */
    private static int currentIndex;
    private boolean loadedAllData = false;
    private boolean loading = false;
    private boolean isMyCoupon = false;
    private boolean isHistory = false ;

    private List<Coupon> coupons = new ArrayList<>();

    @Override
    protected void setupLayout() {
        super.setupLayout();

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new DetailPagingActivity.CouponPagerAdapter(getSupportFragmentManager());
        pager.setPageTransformer(true, new PageTransformer());
        pager.setAdapter(pagerAdapter);
        // Runs after setAdapter, so the start index refers to pages that already exist.
        pager.setCurrentItem(currentIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // load the next page when the second-to-last coupon is reached
                if (position == coupons.size() - 2 && !loadedAllData && !loading) {
                    // With 10 coupons this fires while page 8 scrolls. The callback fires many
                    // times during one swipe, so the loading flag limits it to one request.
                    refresh(null);
                }
            }

            @Override public void onPageSelected(int position) {

            }
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paging);

        Bundle data = getIntent().getExtras();
        tag = DetailPagingActivity.class.getSimpleName();
        // Without extras the list stays empty and the pager shows no pages.
        if (data != null) {
            coupons = data.getParcelableArrayList("coupons");
            currentIndex = data.getInt("current_index");
            currentPage = data.getInt("current_page");
            loadedAllData = data.getBoolean("loaded_all_data");
            isMyCoupon = data.getBoolean("is_my_coupon",false);
            isHistory = data.getBoolean("is_history",false);
        }

        setupLayout();
        setToolbarTitle(getString(R.string.coupon_detail));
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().cancelAllRequests();
    }

    /**
     * Only own and history modes can load more; in any other mode nothing happens.
     */
    @Override
    public void refresh(View view) {
        if(isMyCoupon){
            loadMyCoupons();
        }else if(isHistory){
            loadHistoryCoupons();
        }
    }

    /**
     * Loads the next page of own coupons (type 1). Page 0 starts a new list; later pages append. A
     * page shorter than pageSize marks the end: with a pageSize of 20, a page of 12 sets
     * loadedAllData, while a page of 20 moves on to the next page.
     */
    private void loadMyCoupons() {
        if (loading) return;
        loading = true;

        Coupon.getUserCoupons(this, 1, currentPage, tag, new Coupon.UserCouponListCallback() {
            @Override public void onResult(List<Coupon> userCoupons, ApiError error) {
                if (error == null) {
                    if (coupons == null || currentPage == 0) {
                        coupons = new ArrayList<>();
                    }

                    coupons.addAll(userCoupons);
                    pagerAdapter.notifyDataSetChanged();

                    if (userCoupons.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    loading = false;
                }else{
                    // After go-home or member errors, loading stays true, so no further page is
                    // requested; other errors clear it and offer a retry.
                    if (error.code.equals(app.goHomeErrorCode)){
                        showExitDialog(error.message);
                    }else if (error.code.equals(app.memberErrorCode)){
                        showMemberPrompt(error.message);
                    }else {
                        loading = false;
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * Same flow as loadMyCoupons, but requests type 0, the history list.
     */
    private void loadHistoryCoupons(){
        if (loading) return;
        loading = true;
        int type = 0;
        Coupon.getUserCoupons(this, type, currentPage, tag, new Coupon.UserCouponListCallback() {
            @Override public void onResult(List<Coupon> userCoupons, ApiError error) {
                if (error == null) {

                    if (coupons == null || currentPage == 0) {
                        coupons = new ArrayList<>();
                    }

                    coupons.addAll(userCoupons);
                    pagerAdapter.notifyDataSetChanged();

                    if (userCoupons.size() < MyApplication.pageSize) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    loading = false;
                }else{
                    if (error.code.equals(app.goHomeErrorCode)){
                        showExitDialog(error.message);
                    }else if (error.code.equals(app.memberErrorCode)){
                        showMemberPrompt(error.message);
                    }else {
                        loading = false;
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * Builds a new fragment for each position from the current list and flags. The state adapter
     * can discard off-screen fragments and rebuild them later.
     */
    private class CouponPagerAdapter extends FragmentStatePagerAdapter {

        public CouponPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            Bundle data = new Bundle();
            data.putParcelable("coupon", coupons.get(position));
            data.putBoolean("is_my_coupon",isMyCoupon);
            data.putBoolean("is_history",isHistory);
            CouponDetailFragment fragment = new CouponDetailFragment();
            fragment.setArguments(data);
            return fragment;
        }

        /**
         * Count follows the list, so calling notifyDataSetChanged after an append adds the new
         * pages.
         */
        @Override public int getCount() {
            return coupons.size();
        }
    }

}
