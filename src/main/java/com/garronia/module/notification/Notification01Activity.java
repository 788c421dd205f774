/*
 * Shows the notification history as a paged list, and opens a detail screen for the tapped row.
 * loadNextPage asks NotificationItem.fetchHistory for page pageIndex, and its callback appends the
 * rows to the adapter and updates pageIndex, endReached and loading. onScroll reads those same
 * three fields to decide when to ask for the next page. onCreate sets up the list before calling
 * loadNextPage, because the callback writes into the adapter. On a failed fetch, loading stays
 * true, so only refresh (the retry path) issues the request again, for the same page.
 */
package com.garronia.module.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.garronia.model.NotificationItem;
import com.garronia.module.coupon.CouponDetailActivity;
import com.garronia.module.gallery.GalleryViewer01Activity;
import com.garronia.module.information_feed.InformationDetail01Activity;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class Notification01Activity extends AbstractActivity
        implements AbsListView.OnScrollListener {

    private NotificationAdapter adapter;
    private ListView listView;
    /**
     * Zero-based page requested by the next fetch. It moves forward only after a full page. For
     * example, with a page size of 20, page 0 returning 20 rows moves it to 1. Page 1 returning 7
     * rows then sets endReached and leaves it at 1.
     */
    private int pageIndex = 0;
    /**
     * Starts true, so scroll events before the first result arrives never start a second fetch.
     * The callback clears it only on success. After an error, scrolling stays blocked until
     * refresh succeeds.
     */
    private boolean loading = true;
    /**
     * Set once a page comes back shorter than MyApplication.pageSize; after that, scrolling no
     * longer requests pages.
     */
    private boolean endReached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        this.tag = Notification01Activity.class.getSimpleName();
        // Both extras are read before the redirectedToSplash check, so this screen needs an extras
        // bundle even when it is about to restart.
        this.layoutCode = getIntent().getExtras().getString("layout_code");
        this.layoutName = getIntent().getExtras().getString("layout_name");
        if (this.redirectedToSplash) return;

        this.listView = (ListView) findViewById(R.id.listView);
        this.footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        this.adapter = new NotificationAdapter(this);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(this);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                NotificationItem notification = adapter.getNotification(position);
                // Chooses the detail screen from the numeric type, with 1 through 8 each mapping
                // to one activity. Any other type makes the tap do nothing.
                if (notification.type == 1) {
                    i = new Intent(view.getContext(), Detail01Activity.class);
                } else if (notification.type == 2) {
                    i = new Intent(view.getContext(), com.garronia.module.news_feed.Detail01Activity.class);
                } else if (notification.type == 3) {
                    i = new Intent(view.getContext(), CouponDetailActivity.class);
                } else if (notification.type == 4) {
                    i = new Intent(view.getContext(), InformationDetail01Activity.class);
                } else if (notification.type == 5) {
                    i = new Intent(view.getContext(), com.garronia.module.ebook.Detail01Activity.class);
                } else if (notification.type == 6) {
                    i = new Intent(view.getContext(), com.garronia.module.event.Detail01Activity.class);
                } else if (notification.type == 7) {
                    i = new Intent(view.getContext(), GalleryViewer01Activity.class);
                } else if (notification.type == 8) {
                    i = new Intent(view.getContext(), com.garronia.module.point.Detail01Activity.class);
                } else {
                    return;
                }
                // Every detail screen receives the same "ref_id" extra, holding the notification's
                // item uuid.
                i.putExtra("ref_id", notification.itemUuid);
                startActivity(i);
            }
        });

        setupToolbar();
        setToolbarTitle(this.layoutName);
        loadNextPage();
    }

    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.release();
        }
        super.onDestroy();
    }

    private void loadNextPage() {
        this.loading = true;
        // The activity tag is passed along with the page index so the request is tied to this
        // screen.
        NotificationItem.fetchHistory(this, pageIndex, this.tag,
                new NotificationItem.OnNotificationsListener() {
                    @Override
                    public void onResult(List<NotificationItem> result, ApiError error) {
                        if (error == null) {
                            hideFooter();
                            // A page shorter than the page size is taken as the last one. A full
                            // page keeps paging open and advances the index, so the same page is
                            // never fetched twice after success.
                            if (result.size() < MyApplication.pageSize) {
                                endReached = true;
                            } else {
                                endReached = false;
                                pageIndex = pageIndex + 1;
                            }
                            adapter.addNotifications(result);
                            loading = false;
                        } else {
                            // A server error whose code matches the application's go-home code
                            // leaves this screen. Any other error shows the retry footer, whose
                            // refresh calls loadNextPage again.
                            if (error.code.equals(app.goHomeErrorCode)) {
                                showMessageAndGoHome(error.message);
                            } else {
                                showRetry(error.message);
                            }
                        }
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String analyticsString = "Menu - " + this.layoutName;
        this.setAnalyticsScreen(analyticsString);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    /**
     * Method onScroll is called when list view scroll, loads the next page when the end of the list is reached
     */
    public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Count of rows up to the bottom of the visible window. For example, first row 10 with 5
        // visible gives 15, which equals a total of 15, so the bottom is reached.
        int currentLastItem = firstVisibleItem + visibleItemCount;
        // Zero visible rows happens before the list has laid out anything, so nothing is triggered
        // then.
        if (currentLastItem == 0) {
            return;
        }
        // Four conditions must all hold: paging is not finished, the last row is on screen, this
        // screen's fetch flag is clear, and the base class's own isLoading flag is clear.
        if (!endReached && currentLastItem == totalItemCount && !(this.loading) && !this.isLoading) {
            loadNextPage();
        }
    }

    @Override
    public void refresh(View view) {
        // Retries the page that failed, because pageIndex only changes on a successful result.
        loadNextPage();
    }

    /**
     * Holds the accumulated rows of every page loaded so far, in arrival order. Positions in the
     * list index straight into that list, which the click listener also reads.
     */
    public class NotificationAdapter extends BaseAdapter {

        private ImageLoader imageLoader;
        private Context context;
        private LayoutInflater inflater;
        private List<NotificationItem> items;
        private Typeface boldFont;
        private Typeface regularFont;
        private MyApplication app;

        public NotificationAdapter(Context context) {
            this.imageLoader = MyApplication.getInstance().getImageLoader();
            this.context = context;
            this.app = (MyApplication) this.context.getApplicationContext();
            this.items = new ArrayList<>();
            this.inflater = LayoutInflater.from(this.context);
            // Both faces are loaded from assets once per adapter rather than per row.
            this.boldFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            this.regularFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public NotificationItem getNotification(int position) {
            return this.items.get(position);
        }

        public void release() {

        }

        public void addNotifications(List<NotificationItem> items) {
            // Appends each new page to the end, then notifyDataSetChanged redraws the list with
            // the larger count.
            if (this.items == null) {
                this.items = items;
            } else {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getNotification(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the list has no stable per-row ids.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Child views are looked up only when a row is first inflated. Recycled rows get
                // them back from the tag instead.
                convertView = this.inflater.inflate(R.layout.cell_list_notification, parent, false);
                holder = new ViewHolder();
                holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.message = (TextView) convertView.findViewById(R.id.lblMessage);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.message.setTypeface(regularFont);

                View standardLayout = convertView.findViewById(R.id.viewImage);
                ViewGroup.LayoutParams layoutParams = standardLayout.getLayoutParams();
                float heightRatio = 1.5f;
                // Image area height is its layout width divided by 1.5. For example, a width of
                // 150 gives a height of 100, a 3:2 box.
                layoutParams.height = (int) (layoutParams.width / heightRatio);
                standardLayout.setLayoutParams(layoutParams);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NotificationItem item = this.items.get(position);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            String message = RandomUtil.toPlainText(item.message);
            // Plain text of 150 characters or more is cut to its first 150 characters plus "...".
            // So a 200-character message shows as 153 characters, and one of exactly 150 also gets
            // the dots.
            if (message.length() >= 150) {
                message = String.format("%s...", message.substring(0, 150));
            }
            holder.message.setText(message);
            holder.message.setTextColor(app.primaryTextColor);
            if (item.image != null) {
                // No placeholder is shown while the remote image loads.
                holder.image.setDefaultImageResId(0);
                holder.image.setImageUrl(item.image.url, imageLoader);
            } else {
                holder.image.setDefaultImageResId(R.drawable.noimage_3column);
                // Clearing the URL drops any request left over from a recycled row, before the
                // local placeholder is set directly.
                holder.image.setImageUrl(null, imageLoader);
                holder.image.setImageResource(R.drawable.noimage_3column);
            }
            // The tag is set on every call, so new and recycled rows both carry their holder.
            convertView.setTag(holder);
            return convertView;
        }

        public class ViewHolder {
            public NetworkImageView image;
            public TextView message;
            public ProgressBar progressBar;
        }
    }
}
