/*
 * Lists a channel's playlists as full-width cards of equal height in a one-column staggered grid,
 * paging twenty at a time, and opens a feed screen for the tapped playlist. The account from the
 * layout_param extra is passed through refresh. refresh builds the playlists URL for a channel id,
 * or first resolves the account into one and calls itself again. loadPlaylistPage appends each
 * page to the shared items list and keeps the next page token, so a refresh after scrolling to the
 * end continues where the last page stopped.
 */
package com.garronia.module.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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

public class Playlist04Activity extends AbstractActivity {

    private GridAdapter adapter;
    /**
     * Only appended to, page by page; the adapter indexes it directly through getItemAt.
     */
    private List<VideoItem> items = new ArrayList<>();
    private StaggeredGridView gridView;
    /**
     * pageToken is null until the first page arrives. account becomes the resolved channel id
     * after resolveChannelId succeeds.
     */
    private String pageToken, account;
    private boolean hasMore;
    private String url = "";
    /**
     * True from the start of a page request until its success callback; an error leaves it true,
     * which stops scroll-triggered requests.
     */
    private boolean loading = false;

    // Resolves an account that is not a channel id into one, then reloads.
    private void resolveChannelId() {

        // On success the returned id overwrites account, so the refresh that follows builds the
        // URL instead of resolving again.
        VideoItem.fetchChannelId(this, account, tag, new VideoItem.OnChannelIdListener() {
            @Override
            public void onResult(String channelId, ApiError error) {
                if (error == null) {
                    account = channelId;
                    refresh(null);
                } else {
                    // Errors carrying the app's go-home code leave the screen, and all others show
                    // a retry with the message.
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
        // Marked before the request so onScroll ignores the end of the grid until this page has
        // arrived.
        loading = true;
        String fullUrl = url;
        // For example, a stored token "abc" turns the request into url + "&pageToken=abc", while
        // no token fetches the first page.
        if (pageToken != null && !pageToken.equals("")) {
            fullUrl = fullUrl + "&pageToken=" + pageToken;
        }
        VideoItem.fetchVideos(this, fullUrl, tag, new VideoItem.OnVideosListener() {
            @Override
            public void onResult(List<VideoItem> items, boolean hasMore, String nextPageToken, ApiError error) {
                if (error == null) {
                    pageToken = nextPageToken;
                    hideFooter();
                    // The callback parameters shadow items and hasMore, so the activity instance
                    // is named to update its fields.
                    Playlist04Activity.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    loading = false;
                    Playlist04Activity.this.hasMore = hasMore;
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

        adapter = new GridAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // One column makes each cell take the full width, so the span of 1 set in getView covers
        // the whole row.
        gridView.setColumnCount(1);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            // Loads the next page once the last item becomes visible.
            @Override
            public void onScroll(ViewGroup parent, int first, int visible, int total) {
                // With first 4 and visible 3, last is 7; once total is also 7 the final card is
                // visible and the next page may load.
                int last = first + visible;
                if (last != 0 && hasMore && last == total && !loading) {
                    // isLoading, a separate flag from loading, also stops the request.
                    if (isLoading) { return; }
                    if (account != null && !account.equals("")) {
                        // Goes through refresh, which keeps the stored pageToken, so the next page
                        // is fetched rather than the first one again.
                        refresh(null);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(ViewGroup parent, int scrollState) {

            }
        });
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        // Assigned before any request, since both fetch calls pass tag.
        tag = Playlist04Activity.class.getSimpleName();

        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // Stops setup before any views or requests when redirectedToSplash is set.
        if (redirectedToSplash) { return; }

        // Invalid JSON or a missing account key is only logged, and account stays null so refresh
        // makes no request.
        try {
            JSONObject jsonLink = new JSONObject(getIntent().getExtras().getString("layout_param"));
            account = jsonLink.getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Builds adapter before refresh, so the page callback can notify it.
        setupToolbar();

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

    /**
     * Has a single view type, so every cell is bound in the same way.
     */
    private final class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Loaded once per adapter and applied only when a title view is first inflated.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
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
            ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Height, span and holder are set only when a view is inflated; recycled views keep
            // them, which holds because every cell uses the same height.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, parent, false);

                // Every card uses the highlight height, and the copied LayoutParams takes that
                // height.
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 1;

                holder = new ViewHolder();
                holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.titleView.setTypeface(typeface);

                convertView.setLayoutParams(lp);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Padding is the same for every position because there is one column.
            convertView.setPadding(1,1,1,0);

            final VideoItem item = getItemAt(position);
            holder.titleView.setText(item.title);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looks the item up again by the captured position when the card is tapped.
                    VideoItem item = adapter.getItemAt(position);

                    Intent intent = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + layoutCode + "Activity");
                    // The feed screen's class is built from layoutCode, and the tapped item
                    // travels under the "playlist" extra.
                    intent.putExtra("playlist", item);
                    startActivity(intent);
                }
            });
            // Cards always use the large thumbnail URL; an item without thumbnails gets the
            // bundled placeholder.
            if (item.thumbnails != null) {
                holder.thumbnail.setImageUrl(item.thumbnails.largeUrl, imageLoader);
            } else {
                holder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }
            return convertView;
        }
    }
}
