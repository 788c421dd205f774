/*
 * Shows three coupon lists (available, the member's own, and used history) in one ListView,
 * switched by a segmented tab group. One adapter reads whichever list the checked tab selects, so
 * every tab change or load must be followed by notifyDataSetChanged. onCreate reads the intent
 * extras and then calls setupToolbar, which binds views and listeners and finally checks the
 * starting tab; the tab listener loads a list only while it is empty. The own and history lists
 * are paged by onScroll through a page cursor and a has-more flag per list. Detail screens, scan
 * results and code lookups feed back through onActivityResult, which resets lists and switches
 * tabs.
 */
package com.garronia.module.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.app.common.util.RandomUtil;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Coupon;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.coupon.fragment.DetailPagingActivity;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CouponResultView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnScrollListener so the list can request the next page of the own or history coupons
 * when its last row comes into view.
 */
public class Coupon05Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private View couponLayout, menuView;
    private TextView loadingStatusLabel;
    private SegmentedGroup segmentedMenu;
    private ListView listView;
    private CouponAdapter adapter;
    /**
     * Rows per tab. An empty list means not loaded, and switching to that tab fetches it; resets
     * replace these lists with new empty ones.
     */
    private List<Coupon> coupons = new ArrayList<>();
    private List<Coupon> myCoupons = new ArrayList<>();
    private List<Coupon> historyCoupons = new ArrayList<>();

    /**
     * Next page to request for each paged list. A cursor only advances after a full page arrives.
     */
    private int myCouponPage = 0, historyPage = 0;
    /**
     * Set only by a successful page load; onScroll fetches more for the current tab only while its
     * flag is true.
     */
    private boolean myCouponHasMore = false, historyHasMore = false;
    /**
     * Read from the "default_mycoupon" extra, false when absent; picks the tab checked at the end
     * of setupToolbar.
     */
    private boolean defaultMyCoupon = false;

    /**
     * Guards per list so one request per list is in flight. Each is cleared on success and on a
     * retryable error, so Retry can load the list again.
     */
    private boolean loadingCoupons = false, loadingMyCoupons = false, loadingHistory = false;

    /**
     * Overlay that shows a received coupon; while its container is visible, getCouponAction
     * returns at once.
     */
    private CouponResultView couponResultView;
    private View couponResultContainer;

    /**
     * Does far more than the toolbar: it binds every view, sets the listeners, creates the adapter
     * and checks the first tab. The check comes last because it can run the tab listener, which
     * calls adapter.notifyDataSetChanged.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        couponLayout = findViewById(R.id.layoutGet);
        menuView = findViewById(R.id.viewMenu);
        loadingStatusLabel = (TextView) findViewById(R.id.lblCouponLoadingStatus);
        segmentedMenu = (SegmentedGroup) findViewById(R.id.segmentedMenu);
        segmentedMenu.setTintColor(Color.parseColor("#820000"));

        Typeface bold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        loadingStatusLabel.setTypeface(bold);
        ((RadioButton)findViewById(R.id.menuCoupon)).setTypeface(bold);
        ((RadioButton)findViewById(R.id.menuMyCoupon)).setTypeface(bold);
        ((RadioButton)findViewById(R.id.menuHistory)).setTypeface(bold);
        ((Button)findViewById(R.id.btnGetCoupon)).setTypeface(bold);

        segmentedMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Reset before the branch; a load that starts for an empty list replaces this with
                // the loading text.
                loadingStatusLabel.setText(R.string.coupon_list);

                switch (checkedId) {
                    case R.id.menuCoupon:
                        // The available list is fetched only while empty, so switching back to
                        // this tab shows the rows already held.
                        if (coupons == null || coupons.size() <= 0) {
                            loadCoupons();
                        }
                        couponLayout.setVisibility(View.GONE);
                        // Tells the shared ListView to redraw, because the adapter now reads the
                        // list of the newly checked tab.
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.menuMyCoupon:
                        if (myCoupons == null || myCoupons.size() <= 0) {
                            // Cursor and list are reset together so the fetch starts at page 0
                            // into a fresh list.
                            myCouponPage = 0;
                            myCoupons = new ArrayList<>();
                            loadMyCoupons();
                        }
                        couponLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        break;
                    case R.id.menuHistory:
                        if (historyCoupons == null || historyCoupons.size() <= 0) {
                            historyPage = 0;
                            historyCoupons = new ArrayList<>();
                            loadHistoryCoupons();
                        }
                        couponLayout.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        break;
                }
            }

        });

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        // footerLayout is an inherited field; each successful load calls hideFooter.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        couponResultContainer = findViewById(R.id.couponResultContainer);
        couponResultView = (CouponResultView) findViewById(R.id.couponResultView);
        // Detail hides the overlay and moves to the own-coupon tab. showCouponResult already
        // emptied myCoupons, so when that tab was not checked the listener reloads it from page 0
        // and the new coupon shows up.
        couponResultView.setOnCouponResultListener(new CouponResultView.CouponResultListener() {
            @Override
            public void onDetailClick() {
                couponResultContainer.setVisibility(View.GONE);
                segmentedMenu.check(R.id.menuMyCoupon);
            }

            @Override
            public void onCloseClick() {
                couponResultContainer.setVisibility(View.GONE);
            }
        });
        // Starts hidden and appears only through showCouponResult.
        couponResultContainer.setVisibility(View.GONE);

        adapter = new CouponAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a single coupon in the shown list, or when paging mode is 0, one detail screen opens;
                // otherwise a swipeable pager opens at the tapped position.
                if (adapter.getCount() == 1 || app.shopInfo.useDetailPaging == 0) {

                    // Resolved against the list of the tab checked now, the same list that drew
                    // the row.
                    Coupon coupon = adapter.getCouponAt(position);

                    Intent intent = new Intent(Coupon05Activity.this, CouponDetailActivity.class);

                    intent.putExtra("coupon", coupon);

                    // Request 2000 is used for own coupons; a RESULT_OK answer resets both paged
                    // lists. History opens without a result, and the available tab uses 3000,
                    // whose result code 1000 carries a coupon for the overlay.
                    if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                        intent.putExtra("is_my_coupon", true);
                        startActivityForResult(intent, 2000);
                    } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                        intent.putExtra("is_history", true);
                        startActivity(intent);
                    } else {
                        startActivityForResult(intent, 3000);
                    }

                } else {

                    // The paging screen gets lightweight copies holding only the identifiers
                    Intent intent = new Intent(Coupon05Activity.this, DetailPagingActivity.class);
                    // The pager starts at the tapped row, and the index matches the copies made
                    // below because they keep list order.
                    intent.putExtra("current_index", position);
                    if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                        // Own-coupon copies carry uuid and id; the history and available copies
                        // below carry only uuid.
                        List<Coupon> subCoupons = new ArrayList<>();
                        for (int i = 0; i < myCoupons.size(); i++) {
                            Coupon coupon = new Coupon();
                            coupon.uuid = myCoupons.get(i).uuid;
                            coupon.id = myCoupons.get(i).id;
                            subCoupons.add(coupon);
                        }
                        intent.putParcelableArrayListExtra("coupons", (ArrayList<? extends Parcelable>) subCoupons);
                        // The next page cursor and the inverse of the has-more flag are passed on.
                        // After pages 0 and 1 come back full and page 2 short, myCouponPage is 2
                        // and loaded_all_data is true.
                        intent.putExtra("current_page", myCouponPage);
                        intent.putExtra("loaded_all_data", !myCouponHasMore);
                        intent.putExtra("is_my_coupon", true);
                        startActivityForResult(intent, 2000);
                    } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                        List<Coupon> subCoupons = new ArrayList<>();
                        for (int i = 0; i < historyCoupons.size(); i++) {
                            Coupon coupon = new Coupon();
                            coupon.uuid = historyCoupons.get(i).uuid;
                            subCoupons.add(coupon);
                        }
                        intent.putParcelableArrayListExtra("coupons", (ArrayList<? extends Parcelable>) subCoupons);
                        intent.putExtra("current_page", historyPage);
                        intent.putExtra("loaded_all_data", !historyHasMore);
                        intent.putExtra("is_history", true);
                        startActivity(intent);
                    } else {
                        List<Coupon> subCoupons = new ArrayList<>();
                        for (int i = 0; i < coupons.size(); i++) {
                            Coupon coupon = new Coupon();
                            coupon.uuid = coupons.get(i).uuid;
                            subCoupons.add(coupon);
                        }
                        intent.putParcelableArrayListExtra("coupons", (ArrayList<? extends Parcelable>) subCoupons);
                        // The available list is not paged, so no page or completion extras are
                        // sent.
                        startActivityForResult(intent, 3000);
                    }

                }
            }
        });

        // The tabs show only when a member is signed in; onResume sets this again on each return.
        menuView.setVisibility(
                ModuleResolver.currentMember == null ? View.GONE : View.VISIBLE
        );

        // When the chosen tab differs from the one already checked, the tab listener runs and the
        // first load starts.
        if (this.defaultMyCoupon) {
            segmentedMenu.check(R.id.menuMyCoupon);
        } else {
            segmentedMenu.check(R.id.menuCoupon);
        }
    }

    /**
     * Does nothing while the result overlay is visible. Without a current member it opens
     * Member01Activity; onResume then updates the layout when the user comes back.
     */
    public void getCouponAction(View view) {

        if (couponResultContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        if (ModuleResolver.currentMember == null) {

            Intent intent = new Intent(this, Member01Activity.class);
            startActivity(intent);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The own-coupon tab was checked when request 2000 started, so checking history runs the
        // listener. It finds historyCoupons empty and loads page 0. The own list stays empty until
        // that tab is chosen again.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                myCouponPage = 0;
                historyPage = 0;
                historyHasMore = false;
                myCouponHasMore = false;
                myCoupons = new ArrayList<>();
                historyCoupons = new ArrayList<>();
                segmentedMenu.check(R.id.menuHistory);
            }

            return;
        } else if (requestCode == 3000) {
            // Result code 1000 is expected to carry a "coupon" extra, which is shown in the
            // overlay and clears the own list.
            if (resultCode == 1000) {
                Coupon coupon = data.getParcelableExtra("coupon");
                showCouponResult(coupon);
            }
            return;
        }

        // Any other request is a code scan result
        if (resultCode == RESULT_OK) {
            fetchCouponByCode(com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data).getContents());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_coupon);

        tag = Coupon05Activity.class.getSimpleName();
        // layoutName becomes the toolbar title and part of the analytics screen name in onResume.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        defaultMyCoupon = getIntent().getExtras().getBoolean("default_mycoupon", false);

        // Extras are read first. When redirectedToSplash is set, setupToolbar never runs, so views
        // and adapter stay unbound and onResume also returns early.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        setToolbarTitle(layoutName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // adapter is created only in setupToolbar, so it is null when onCreate returned before
        // that.
        if (adapter != null) {
            adapter.release();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (redirectedToSplash) {
            return;
        }

        // Synced on every resume. After a sign-in in Member01Activity, the get-coupon layout hides
        // and the tabs appear.
        if (ModuleResolver.currentMember != null) {
            couponLayout.setVisibility(View.GONE);
            if (menuView != null) {
                menuView.setVisibility(View.VISIBLE);
            }
        } else {
            couponLayout.setVisibility(View.VISIBLE);
            if (menuView != null) {
                menuView.setVisibility(View.GONE);
            }
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // The available list is loaded in one call and never paged.
        if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
            return;
        }

        boolean shouldFetchMore = false;
        if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
            shouldFetchMore = myCouponHasMore;
        } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
            shouldFetchMore = historyHasMore;
        }

        // Load the next page once the last row becomes visible
        if (firstVisibleItem + visibleItemCount != 0 && shouldFetchMore) {
            boolean loadMore = false;
            if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
                loadMore = firstVisibleItem + visibleItemCount == totalItemCount && !loadingCoupons && !isLoading;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                loadMore = firstVisibleItem + visibleItemCount == totalItemCount && !loadingMyCoupons && !isLoading;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                loadMore = firstVisibleItem + visibleItemCount == totalItemCount && !loadingHistory && !isLoading;
            }

            if (loadMore) {
                // refresh dispatches by the checked tab, so only the visible list loads more.
                refresh(null);
            }
        }
    }

    /**
     * On success the coupon goes to the overlay. A member error code leads to the member prompt
     * and any other error to an alert, each with the server message.
     */
    private void fetchCouponByCode(String code) {
        Coupon.receiveCoupon(this, code, tag, new Coupon.ReceiveCouponCallback() {

            @Override
            public void onResult(Coupon coupon, ApiError error) {
                if (error == null) {
                    showCouponResult(coupon);
                } else {
                    if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showAlert(error.message);
                    }
                }
            }
        });
    }

    /**
     * Clearing the own-coupon state makes the next visit to that tab reload from page 0, so the
     * just-received coupon is included.
     */
    private void showCouponResult(Coupon coupon) {
        this.myCouponPage = 0;
        this.myCouponHasMore = false;
        this.myCoupons = new ArrayList<>();
        couponResultContainer.setVisibility(View.VISIBLE);
        couponResultView.setCoupon(coupon);
    }

    /**
     * The guard allows one request for this list at a time. On the go-home error the flag stays
     * set, so no further load of this list starts.
     */
    private void loadCoupons() {
        if (loadingCoupons) {
            return;
        }
        loadingCoupons = true;
        loadingStatusLabel.setText(R.string.loading);
        Coupon.getCoupons(this, tag, new Coupon.CouponListCallback() {
            @Override
            public void onResult(List<Coupon> data, ApiError error) {

                if (error == null) {
                    // The whole list is replaced with the response; nothing is appended.
                    coupons = data;
                    // An empty response shows the not-found text instead of the list title.
                    loadingStatusLabel.setText(coupons.size() > 0 ? R.string.coupon_list : R.string.coupon_not_found);
                    adapter.notifyDataSetChanged();
                    hideFooter();
                    loadingCoupons = false;
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        loadingCoupons = false;
                        showRetry(error.message);
                    }
                }

            }
        });
    }

    /**
     * Runs the loader of the checked tab. It is used for both scroll paging and retry; when no tab
     * is checked it does nothing.
     */
    @Override
    public void refresh(View view) {
        if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
            loadCoupons();
        } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
            loadMyCoupons();
        } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
            loadHistoryCoupons();
        }
    }

    /**
     * Fetches the page at myCouponPage and appends it, or starts a new list when that page is 0.
     */
    private void loadMyCoupons() {
        if (loadingMyCoupons) {
            return;
        }
        loadingMyCoupons = true;
        // The loading text shows only for the first page, so appending pages keeps the current
        // label.
        if (myCoupons == null || myCoupons.size() <= 0) {
            loadingStatusLabel.setText(R.string.loading);
        }
        // Passes 1 and the own-coupon cursor; loadHistoryCoupons passes 0 and its own cursor to
        // the same call.
        Coupon.getUserCoupons(this, 1, myCouponPage, tag, new Coupon.UserCouponListCallback() {
            @Override
            public void onResult(List<Coupon> data, ApiError error) {

                if (error == null) {
                    // Page 0 always starts a fresh list, so a reset followed by a load never mixes
                    // old rows with new ones.
                    if (myCoupons == null || myCouponPage == 0) {
                        myCoupons = new ArrayList<>();
                    }
                    myCoupons.addAll(data);
                    adapter.notifyDataSetChanged();
                    loadingStatusLabel.setText(myCoupons.size() > 0 ? R.string.coupon_list : R.string.coupon_not_found);

                    // A short page means the end has been reached. A full page, as many rows as
                    // MyApplication.pageSize, means there may be more, so the cursor moves on:
                    // after page 0 returns a full page the next call asks for page 1.
                    if (data.size() < MyApplication.pageSize) {
                        myCouponHasMore = false;
                    } else {
                        myCouponHasMore = true;
                        myCouponPage += 1;
                    }

                    loadingMyCoupons = false;
                    hideFooter();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        loadingMyCoupons = false;
                        showRetry(error.message);
                    }
                }

            }
        });
    }

    /**
     * Same paging scheme as loadMyCoupons, using the history cursor, flag and guard.
     */
    private void loadHistoryCoupons() {
        if (loadingHistory) {
            return;
        }
        loadingHistory = true;
        if (historyCoupons == null || historyCoupons.size() <= 0) {
            loadingStatusLabel.setText(R.string.loading);
        }


        Coupon.getUserCoupons(this, 0, historyPage, tag, new Coupon.UserCouponListCallback() {
            @Override
            public void onResult(List<Coupon> data, ApiError error) {

                if (error == null) {
                    if (historyCoupons == null || historyPage == 0) {
                        historyCoupons = new ArrayList<>();
                    }
                    historyCoupons.addAll(data);
                    adapter.notifyDataSetChanged();
                    loadingStatusLabel.setText(historyCoupons.size() > 0 ? R.string.coupon_list : R.string.coupon_not_found);

                    // A full page moves historyPage on by one and allows onScroll to fetch again;
                    // a short page stops paging.
                    if (data.size() < MyApplication.pageSize) {
                        historyHasMore = false;
                    } else {
                        historyHasMore = true;
                        historyPage += 1;
                    }

                    loadingHistory = false;
                    hideFooter();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        loadingHistory = false;
                        showRetry(error.message);
                    }
                }

            }
        });
    }

    /**
     * Holds no rows of its own. Every method picks the list through the checked tab, so a tab
     * change or a list replacement needs notifyDataSetChanged.
     */
    private class CouponAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        /**
         * Dates arrive in the first pattern and are shown in the second; parsing uses the default
         * locale.
         */
        SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface boldTypeface, regularTypeface;

        public CouponAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        /**
         * Returns null when no tab is checked; an index outside the chosen list makes List.get
         * throw.
         */
        public Coupon getCouponAt(int index) {
            List<Coupon> couponList;
            if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
                couponList = coupons;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                couponList = myCoupons;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                couponList = historyCoupons;
            } else {
                return null;
            }
            return couponList.get(index);
        }

        public void release() {

        }

        /**
         * Zero when no tab is checked, so the list shows no rows.
         */
        @Override
        public int getCount() {
            List<Coupon> couponList;

            if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
                couponList = coupons;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                couponList = myCoupons;
            } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                couponList = historyCoupons;
            } else {
                return 0;
            }

            return couponList.size();
        }

        @Override
        public Object getItem(int index) {
            return getCouponAt(index);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolder viewHolder;

            // New rows are inflated and their ViewHolder is kept in the view tag, so recycled rows
            // skip the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_list_layout_coupon, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.image = (NetworkImageView) view.findViewById(R.id.imgItem);
                viewHolder.nameLabel = (TextView) view.findViewById(R.id.lblName);
                viewHolder.detailLabel = (TextView) view.findViewById(R.id.lblDetail);
                viewHolder.dateLabel = (TextView) view.findViewById(R.id.lblDate);
                viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                viewHolder.progressBar.setVisibility(View.GONE);

                viewHolder.nameLabel.setTypeface(this.boldTypeface);
                viewHolder.detailLabel.setTypeface(this.regularTypeface);
                viewHolder.dateLabel.setTypeface(this.regularTypeface);

                // Keep the image at a 3:2 aspect ratio
                ViewGroup.LayoutParams param = viewHolder.image.getLayoutParams();
                // Height is width divided by 1.5; for example, a width of 300 gives a height of
                // 200.
                param.height = (int)(param.width / 1.5f);
                viewHolder.image.setLayoutParams(param);

            } else {

                viewHolder = (ViewHolder) view.getTag();

            }

            view.setTag(viewHolder);

            final Coupon item = getCouponAt(position);

            // The available tab hides the date and allows two lines of detail. The other tabs show
            // one detail line plus a date row.
            if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuCoupon) {
                viewHolder.dateLabel.setVisibility(View.GONE);
                viewHolder.detailLabel.setMaxLines(2);
            } else {
                viewHolder.dateLabel.setVisibility(View.VISIBLE);
                viewHolder.detailLabel.setMaxLines(1);
                if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuMyCoupon) {
                    String text = item.receivedDate;
                    // When parsing fails, the raw server string is shown unchanged.
                    try {
                        text = displayDateFormat.format(isoDateFormat.parse(text));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    // Html.fromHtml with a mode flag exists only from API 24, so older devices use
                    // the single-argument form.
                    if (Build.VERSION.SDK_INT < 24) {
                        viewHolder.dateLabel.setText(Html.fromHtml("<font color='#888888'>" + getString(R.string.received_date) + ":</font> <font color='#4286f4'>" + text + "</font>"));
                    } else {
                        viewHolder.dateLabel.setText(Html.fromHtml("<font color='#888888'>" + getString(R.string.received_date) + ":</font> <font color='#4286f4'>" + text + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                } else if (segmentedMenu.getCheckedRadioButtonId() == R.id.menuHistory) {
                    String text = item.usedDate;
                    try {
                        text = displayDateFormat.format(isoDateFormat.parse(text));
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                    }
                    if (Build.VERSION.SDK_INT < 24) {
                        viewHolder.dateLabel.setText(Html.fromHtml("<font color='#888888'>" + getString(R.string.used_date) + ":</font> <font color='#ef5b30'>" + text + "</font>"));
                    } else {
                        viewHolder.dateLabel.setText(Html.fromHtml("<font color='#888888'>" + getString(R.string.used_date) + ":</font> <font color='#ef5b30'>" + text + "</font>", Html.FROM_HTML_MODE_LEGACY));
                    }
                }
            }

            // A fitImage of 1 fits the whole image; any other value crops it to fill.
            if (item.fitImage == 1) {
                viewHolder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                viewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            viewHolder.nameLabel.setText(item.name);
            viewHolder.detailLabel.setText(RandomUtil.toPlainText(item.detail));

            viewHolder.nameLabel.setTextColor(app.primaryTextColor);
            viewHolder.detailLabel.setTextColor(app.secondaryTextColor);

            // Rows are recycled, so both branches set the image source. Without an image the URL
            // is cleared and the placeholder is set directly.
            if (item.image != null) {
                viewHolder.image.setDefaultImageResId(0);
                viewHolder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                viewHolder.image.setDefaultImageResId(R.drawable.noimage_3column);
                viewHolder.image.setImageUrl(null, imageLoader);
                viewHolder.image.setImageResource(R.drawable.noimage_3column);
            }

            return view;
        }

        /**
         * Caches a row's child views; created once per inflated row and reused through the view
         * tag.
         */
        private class ViewHolder {
            public NetworkImageView image;
            public ProgressBar progressBar;
            public TextView nameLabel, detailLabel, dateLabel;
        }

    }

}
