/*
 * Shows the user's point history as an endlessly scrolling list loaded one page at a time.
 * loadHistory appends each page to items and advances page. The activity is the list's scroll
 * listener and calls loadHistory again once the last row is visible. The loading and lastPage
 * flags gate that call, so a page is not requested twice or past the end. Tapping a row that
 * refers to an item fetches that item and opens it in Detail01Activity.
 */
package com.garronia.module.point;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.PointHistory;
import com.garronia.model.PointItem;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PointHistoryActivity extends AbstractActivity implements AbsListView.OnScrollListener
{
    /**
     * Next page to request, starting at 1; advanced only after a full page arrives.
     */
    private int page = 1;
    private List<PointHistory> items = new ArrayList<>();
    /**
     * Starts true so onScroll cannot request anything before the first page arrives. It is cleared
     * only after a successful page, so after an error scrolling stays blocked until refresh calls
     * loadHistory again.
     */
    private boolean loading = true;
    /**
     * Set once a short page arrives, after which onScroll requests nothing more.
     */
    private boolean lastPage = false;

    // GUI Component
    private ListView listView;
    private PointHistoryAdapter adapter;

    private void loadHistory()
    {
        // Set before the request so scroll events during it do not start a second one.
        loading = true;
        UserApi.getPointHistory(this, page, tag, new UserApi.PointHistoryCallback() {
            @Override
            public void onResult(List<PointHistory> result, ApiError apiError) {
                if (apiError == null) {
                    hideFooter();
                    // A page shorter than MyApplication.pageSize marks the end. With 20, a page
                    // of 20 advances the page counter and a page of 7 stops paging.
                    if (result.size() < MyApplication.pageSize)
                    {
                        lastPage = true;
                    }else
                    {
                        lastPage = false;
                        page++;
                    }
                    // Pages are appended, never replaced, so the list grows page by page.
                    items.addAll(result);
                    adapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // Go-home and member error codes get their own handling, and any other error
                    // shows the retry footer. In all three cases loading stays true.
                    if (apiError.code.equals(app.goHomeErrorCode) ) {
                        showMessageAndGoHome(apiError.message);
                    }else if (apiError.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(apiError.message);
                    }else
                    {
                        showRetry(apiError.message);
                    }
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        listView = (ListView) this.findViewById(R.id.listView);
        footerLayout = (LinearLayout) this.findViewById(R.id.networkFailedLayout);

        adapter = new PointHistoryAdapter(this);
        listView.setAdapter(adapter);
        // The activity itself receives scroll events to drive paging.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PointHistory history = adapter.getItemAt(position);
                // Only entries that refer to an item react to a tap; tapping any other entry does
                // nothing.
                if (history.getRefItem() > 0)
                {
                    // The item is fetched from the server using the history entry's uuid instead
                    // of being taken from the list.
                    PointHistory.requestPointHistory(PointHistoryActivity.this, history.getUuid(), tag, new PointHistory.PointHistoryCallback() {
                        @Override
                        public void onComplete(PointItem result, ApiError apiError) {
                            if (apiError == null) {
                                // A successful call that returns no item opens nothing.
                                if (result != null)
                                {
                                    Intent intent = new Intent(PointHistoryActivity.this, Detail01Activity.class);
                                    intent.putExtra("point_item", result);
                                    startActivity(intent);
                                }
                            } else {
                                if (apiError.code.equals(app.goHomeErrorCode) ) {
                                    showMessageAndGoHome(apiError.message);
                                }else if (apiError.code.equals(app.memberErrorCode)) {
                                    showMemberPrompt(apiError.message);
                                }else
                                {
                                    showRetry(apiError.message);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = PointHistoryActivity.class.getSimpleName();

        if (redirectedToSplash) return;

        getIntent().getExtras();

        // Must run first, because it creates the adapter that the first page's callback notifies.
        setupToolbar();
        setToolbarTitle(getString(R.string.point_history));
        loadHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (redirectedToSplash) return;

        setAnalyticsScreen("Point History");
    }

    private class PointHistoryAdapter extends BaseAdapter
    {
        private Context context;

        private LayoutInflater inflater;
        private Typeface boldTypeface;
        private Typeface regularTypeface;

        public PointHistoryAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            // Fonts are read from the activity's assets through the outer class's getAssets.
            boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public PointHistory getItemAt(int index) {
            return items.get(index);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View cachedView, ViewGroup parent)
        {
            PointHistoryViewHolder holder;
            // New rows are inflated and their views looked up once. Recycled rows take their
            // holder from the tag.
            if (cachedView == null)
            {
                cachedView = inflater.inflate(R.layout.cell_list_point_history, parent, false);
                holder = new PointHistoryViewHolder();
                holder.noteView = (TextView)cachedView.findViewById(R.id.lblNote);
                holder.dateView = (TextView)cachedView.findViewById(R.id.lblDate);
                holder.pointView = (TextView)cachedView.findViewById(R.id.lblPoint);

                holder.noteView.setTypeface(boldTypeface);
                holder.dateView.setTypeface(regularTypeface);
                holder.pointView.setTypeface(regularTypeface);
            }else
            {
                holder = (PointHistoryViewHolder) cachedView.getTag();
            }
            PointHistory history = items.get(position);
            holder.noteView.setText(history.getNote());
            holder.dateView.setText(history.getCreated());
            // Positive amounts show a plus sign on a blue badge. Zero and negative amounts take
            // the red badge with a minus and the absolute value, so -50 shows "-50 Point" and 0
            // shows "-0 Point".
            if (history.getPoint() > 0) {
                holder.pointView.setText(String.format(Locale.getDefault(),"+%d Point", Math.abs(history.getPoint())));
                holder.pointView.setBackgroundResource(R.drawable.bg_button_blue);
            }else{
                holder.pointView.setText(String.format(Locale.getDefault(),"-%d Point", Math.abs(history.getPoint())));
                holder.pointView.setBackgroundResource(R.drawable.bg_button_red_dark);
            }

            // Set on every bind; for a new row this is where the holder is first stored for later
            // reuse.
            cachedView.setTag(holder);

            return cachedView;
        }

        private class PointHistoryViewHolder
        {
            public TextView noteView;
            public TextView dateView;
            public TextView pointView;
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Paging starts when the last visible row is the last row. With firstVisibleItem 13, 7
        // rows visible and 20 in total, lastItem is 20 and the next page loads. A lastItem of 0
        // means nothing is laid out yet.
        final int lastItem = firstVisibleItem + visibleItemCount;

        // isLoading is the base class's own flag and is checked alongside this screen's loading
        // flag.
        if (lastItem != 0 && !lastPage && lastItem == totalItemCount && !loading && !isLoading)
        {
            loadHistory();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // always implement
    }

    /**
     * Requests the current page again. Since page advances only on success, a failed page is
     * retried and its rows are appended.
     */
    @Override
    public void refresh(View v) {
        // refresh
        loadHistory();
    }
}
