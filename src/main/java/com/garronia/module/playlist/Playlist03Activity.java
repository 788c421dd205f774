/*
 * Shows a channel's playlists in a two-column staggered grid, twenty per request, and opens a feed
 * screen for the tapped playlist. onCreate reads the account from the layout_param JSON extra,
 * builds the grid and calls refresh. refresh either requests a page of playlists directly or first
 * resolves the account into a channel id and then calls itself again. Each successful page is
 * appended to the shared items list and its next page token is stored, so later refresh calls from
 * scrolling to the end fetch the following page. The loading and hasMore fields decide when
 * scrolling may start another request.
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

public class Playlist03Activity extends AbstractActivity {

    /**
     * Created in setupToolbar; its getItemAt reads this activity's items field directly.
     */
    private GridAdapter adapter;
    /**
     * Grows by appending each fetched page, and nothing in this class clears it, so the grid holds
     * every page loaded so far.
     */
    private List<VideoItem> items = new ArrayList<>();
    private StaggeredGridView gridView;
    /**
     * pageToken is the token returned with the last page and is null before the first. account is
     * either a channel id or a value that resolveChannelId turns into one.
     */
    private String pageToken, account;
    /**
     * Taken from the last successful response; onScroll asks for another page only while this is
     * true.
     */
    private boolean hasMore;
    private String url = "";
    /**
     * Set when a request starts and cleared only in the success branch of the page callback, so
     * after an error it stays true and scrolling starts no new request. A direct refresh call does
     * not check it.
     */
    private boolean loading = false;

    // Resolves an account that is not a channel id into one, then reloads.
    private void resolveChannelId() {

        // On success the resolved id replaces account, so the following refresh takes the
        // channel-id branch and builds the playlist URL.
        VideoItem.fetchChannelId(this, account, tag, new VideoItem.OnChannelIdListener() {
            @Override
            public void onResult(String channelId, ApiError error) {
                if (error == null) {
                    account = channelId;
                    refresh(null);
                } else {
                    // An error whose code equals the app's go-home code leaves the screen through
                    // showMessageAndGoHome; any other error offers a retry with the error message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Requests one page using url, which refresh must have built before calling this.
     */
    private void loadPlaylistPage() {
        // Set before the request goes out so a scroll event during the request cannot start a
        // second one for the same page.
        loading = true;
        String fullUrl = url;
        // With a stored token such as "abc" the request becomes url + "&pageToken=abc"; a null or
        // empty token requests the first page.
        if (pageToken != null && !pageToken.equals("")) {
            fullUrl = fullUrl + "&pageToken=" + pageToken;
        }
        VideoItem.fetchVideos(this, fullUrl, tag, new VideoItem.OnVideosListener() {
            @Override
            public void onResult(List<VideoItem> items, boolean hasMore, String nextPageToken, ApiError error) {
                if (error == null) {
                    // Storing the next token here makes the next refresh continue from the end of
                    // this page.
                    pageToken = nextPageToken;
                    hideFooter();
                    // The callback's items and hasMore parameters shadow the fields, so the outer
                    // instance is named to update the fields.
                    Playlist03Activity.this.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    loading = false;
                    Playlist03Activity.this.hasMore = hasMore;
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
        // Two columns let the span of 2 given to position 0 fill the width, while every other cell
        // takes a single column.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            // Loads the next page once the last item becomes visible.
            @Override
            public void onScroll(ViewGroup parent, int first, int visible, int total) {
                // For example first 10 plus visible 6 gives last 16. With total 16 the end of the
                // grid is showing. A last of 0 means no item is shown yet.
                int last = first + visible;
                if (last != 0 && hasMore && last == total && !loading) {
                    // isLoading is a separate flag from this class's loading field, and it also
                    // blocks the request.
                    if (isLoading) { return; }
                    if (account != null && !account.equals("")) {
                        // refresh rebuilds url and calls loadPlaylistPage, which appends the
                        // stored pageToken, so this fetches the next page rather than the first
                        // one again.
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

        // Set before any request, since both fetch calls pass tag.
        tag = Playlist03Activity.class.getSimpleName();

        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // When redirectedToSplash is set, the method stops before any views are set up or requests
        // made.
        if (redirectedToSplash) { return; }

        // A layout_param that is not valid JSON or has no account key is only logged. account then
        // stays null and refresh makes no request.
        try {
            JSONObject jsonLink = new JSONObject(getIntent().getExtras().getString("layout_param"));
            account = jsonLink.getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Must run before refresh so that adapter exists when the page callback calls
        // notifyDataSetChanged.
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
     * Reports two view types, so the list recycles the full-width first cell only for position 0
     * and the one-column cells only for the other positions.
     */
    private final class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface typeface;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is loaded from assets once per adapter and applied to each newly inflated
            // title view.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public VideoItem getItemAt(int position) {
            return items.get(position);
        }

        public void release() {

        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is type 0 and every other position is type 1, which matches the count of
            // 2 returned above.
            return position == 0 ? 0 : 1;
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
            StaggeredGridView.LayoutParams lp;

            // Child views are looked up once per inflated view and kept in a holder stored as the
            // view's tag; a recycled view reuses its holder.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.element_item, parent, false);
                holder = new ViewHolder();
                holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.titleView = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.titleView.setTypeface(typeface);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first item is a highlight spanning both columns.
            if (position == 0) {
                // Height and span are set again on every bind, not only on inflation. The new
                // LayoutParams copies the height that was just set.
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 2;
            } else {
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_2column_height);
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 1;
            }
            convertView.setLayoutParams(lp);

            // Position 0 and odd positions get left padding 1, and even positions from 2 get 0.
            // For example, position 3 gets (1,1,1,0) and position 4 gets (0,1,1,0).
            if (position == 0 || position % 2 == 1) {
                convertView.setPadding(1,1,1,0);
            } else if (position % 2 == 0) {
                convertView.setPadding(0,1,1,0);
            }

            final VideoItem item = getItemAt(position);
            holder.titleView.setText(item.title);
            if (item.thumbnails != null) {

                // The wide first cell loads the large thumbnail and the others load the medium
                // one; an item without thumbnails shows the bundled placeholder.
                if (position == 0) {
                    holder.thumbnail.setImageUrl(item.thumbnails.largeUrl, imageLoader);
                } else {
                    holder.thumbnail.setImageUrl(item.thumbnails.mediumUrl, imageLoader);
                }

            } else {
                holder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up again by the captured position at tap time.
                    VideoItem item = adapter.getItemAt(position);

                    // The target screen class name is built from layout_code, e.g. "Foo" gives
                    // com.garronia.module.video_feed.FooActivity.
                    Intent intent = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + layoutCode + "Activity");
                    // The tapped VideoItem goes to the feed screen under the "playlist" extra.
                    intent.putExtra("playlist", item);
                    startActivity(intent);

                }
            });
            return convertView;
        }

    }
}
