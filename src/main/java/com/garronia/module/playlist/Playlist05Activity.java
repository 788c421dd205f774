/*
 * Shows a channel's playlists in a ListView, twenty per request, and opens a feed screen for the
 * tapped row. onCreate reads the account from the layout_param JSON extra, sets up the list and
 * title, then calls refresh. refresh builds the playlists URL for a channel id or first resolves
 * the account into one. Successful pages are appended to the items list, which the adapter shares.
 * The activity is its own scroll listener and calls refresh at the end of the list, which uses the
 * stored page token to fetch the next page.
 */
package com.garronia.module.playlist;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.VideoItem;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist05Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListAdapter adapter;
    /**
     * The same list object is given to ListAdapter, so pages appended here appear after
     * notifyDataSetChanged.
     */
    private List<VideoItem> items = new ArrayList<>();
    private ListView listView;
    /**
     * Token for the page after the last loaded one, null until the first response.
     */
    private String pageToken;
    private boolean hasMore;
    private String url = "";
    private String account;
    /**
     * Guards onScroll. It is set when a request starts and cleared only on success, so an error
     * leaves it true and stops scroll-triggered requests.
     */
    private boolean loading = false;

    // Resolves an account that is not a channel id into one, then reloads.
    private void resolveChannelId() {

        // A resolved id replaces account, and the refresh that follows takes the channel-id
        // branch.
        VideoItem.fetchChannelId(this, account, tag, new VideoItem.OnChannelIdListener() {
            @Override
            public void onResult(String channelId, ApiError error) {
                if (error == null) {
                    account = channelId;
                    refresh(null);
                } else {
                    // The app's go-home error code leaves the screen; other errors show a retry
                    // with the message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    private void loadPlaylistPage() {
        // Marked before the request so reaching the list end again does not start a second one.
        loading = true;
        String fullUrl = url;
        // A stored token such as "abc" appends "&pageToken=abc"; a null or empty token requests
        // the first page.
        if (pageToken != null && !pageToken.equals("")) {
            fullUrl = fullUrl + "&pageToken=" + pageToken;
        }
        VideoItem.fetchVideos(this, fullUrl, tag, new VideoItem.OnVideosListener() {
            @Override
            public void onResult(List<VideoItem> items, boolean hasMore, String nextPageToken, ApiError error) {
                if (error == null) {
                    pageToken = nextPageToken;
                    hideFooter();
                    // The parameters shadow the fields, so the activity instance is named to
                    // update items and hasMore.
                    Playlist05Activity.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    loading = false;
                    Playlist05Activity.this.hasMore = hasMore;
                } else {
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
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        listView = (ListView) findViewById(R.id.listView);

        adapter = new ListAdapter(this, items);
        listView.setAdapter(adapter);
        // This activity's onScroll receives the scroll events and triggers paging.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the activity's items list, the same list the adapter shows.
                VideoItem item = items.get(i);

                // The target activity is named from layout_code, e.g. "Foo" opens
                // com.garronia.module.video_feed.FooActivity.
                Intent intent = new Intent().setClassName(view.getContext(), "com.garronia.module.video_feed." + layoutCode + "Activity");
                // The tapped VideoItem is passed to the target feed screen as the "playlist"
                // extra.
                intent.putExtra("playlist", item);

                startActivity(intent);

            }
        });

    }

    @Override
    protected void hideFooter() {
        super.hideFooter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);

        tag = Playlist05Activity.class.getSimpleName();

        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        if (redirectedToSplash) { return; }

        try {
            JSONObject jsonLink = new JSONObject(getIntent().getExtras().getString("layout_param"));
            // getString throws JSONException when the key is absent. The catch only logs it, so
            // account stays null and refresh does nothing.
            account = jsonLink.getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Creates the adapter before refresh, since the page callback notifies it.
        setupToolbar();
        setToolbarTitle(layoutName);

        refresh(null);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    // Loads the next page once the last item becomes visible.
    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // For example first 12 plus visible 8 gives last 20. With total 20 the last row is
        // showing. A last of 0 means the list shows nothing yet.
        int last = first + visible;
        if (last != 0 && hasMore && last == total && !loading) {
            // isLoading is checked in addition to this class's loading field.
            if (isLoading) { return; }
            if (account != null && !account.equals("")) {
                // refresh keeps pageToken, so this loads the page after the last one appended.
                refresh(null);
            }
        }
    }

    @Override
    public void refresh(View view) {
        if (account != null && !account.equals("")) {
            if (account.startsWith("UC")) {
                url = String.format(getString(R.string.youtube_api_hostname) + "/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", account, app.youtubeApiKey);
                loadPlaylistPage();
            } else {
                resolveChannelId();
            }
        }
    }

    private class ListAdapter extends BaseAdapter {

        /**
         * Holds the activity's items list, not a copy, because the constructor stores the
         * reference it is given.
         */
        private List<VideoItem> items;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public ListAdapter(Context context, List<VideoItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
            // Loaded once per adapter and applied to both text views of each newly inflated row.
            this.typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public VideoItem getItemAt(int position) {
            return items.get(position);
        }

        public void release() {

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        private class ViewHolder {
            NetworkImageView thumbnail;
            TextView titleView;
            TextView detailView;
            ProgressBar progressBar;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            ViewHolder holder;
            if(view==null){

                view = inflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();
                holder.thumbnail = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.titleView = (TextView) view.findViewById(R.id.lblName);
                // The title color is applied once per inflated row, and recycled rows keep it.
                holder.titleView.setTextColor(app.primaryTextColor);
                holder.detailView = (TextView) view.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.titleView.setTypeface(typeface);
                holder.detailView.setTypeface(typeface);
                // Thumbnail height follows a 3:2 aspect ratio.
                ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
                // For example, a layout width of 150 gives a height of 100.
                params.height = (int)(params.width / 1.5f);
                holder.thumbnail.setLayoutParams(params);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The holder is set as the tag on every bind, including recycled rows that already
            // carry it.
            view.setTag(holder);

            final VideoItem item = items.get(i);
            holder.titleView.setText(item.title);
            if (item.thumbnails != null) {
                // Rows use the large thumbnail URL; an item without thumbnails shows the bundled
                // placeholder.
                holder.thumbnail.setImageUrl(item.thumbnails.largeUrl, imageLoader);
            } else {
                holder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }
            // Hidden on every bind, so each row shows only the title and thumbnail.
            holder.detailView.setVisibility(View.GONE);

            return view;
        }
    }
}
