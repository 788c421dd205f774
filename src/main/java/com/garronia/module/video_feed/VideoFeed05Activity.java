/*
 * Shows the items of one YouTube playlist in a two-column staggered grid and requests them from
 * the playlistItems endpoint, up to twenty per request. onCreate reads the playlist parcel and
 * builds the base URL. It then calls setupToolbar to wire the grid, its adapter and its scroll
 * listener before the first refresh. Each refresh callback appends the results to the shared
 * videos list that the adapter reads, then stores the next page token and hasNextPage. Scrolling
 * to the end starts the next refresh, and tapping a cell opens either a single-video detail screen
 * or a paging detail screen.
 */
package com.garronia.module.video_feed;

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
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.VideoItem;
import com.garronia.model.YoutubePlaylistItem;
import com.garronia.module.video_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

// Youtube List (Multiple column)
public class VideoFeed05Activity extends AbstractActivity {
    /**
     * Grows page by page in the refresh callback and is never cleared here. The adapter, the click
     * handler and the paging intent all read this same list, and because it is always an ArrayList
     * the cast for the intent extra holds.
     */
    private List<YoutubePlaylistItem> videos = new ArrayList<>();
    /**
     * Paging state from the last successful response: hasNextPage gates the scroll-triggered load,
     * and nextPageToken is appended to the next request.
     */
    private boolean hasNextPage;
    private String nextPageToken;
    private String playlistUrl;
    private VideoItem playlist;
    private StaggeredGridView gridView;
    private StaggeredVideoAdapter adapter;
    /**
     * Set from the start of a request until its page is applied, so onScroll does not start a
     * second request while one is in flight.
     */
    private boolean loading = false;

    public void back(View view) {
        finish();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        if (videos == null) {
            videos = new ArrayList<YoutubePlaylistItem>();
        }

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        // The adapter is created before it is attached, and the grid is fixed at two columns; each
        // cell later sets span 1 so that it fills one column.
        adapter = new StaggeredVideoAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup parent, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup parent, int firstVisiblePosition, int visibleItemCount, int totalItemCount) {
                // lastItem is one past the last visible position. With first 10, 10 visible and 20
                // in total it equals 20, so the end of the list is on screen and the next page is
                // requested.
                final int lastItem = firstVisiblePosition + visibleItemCount;
                // Zero means nothing is laid out yet, for example before the first page arrives,
                // so there is nothing to page from.
                if (lastItem == 0) {
                    return;
                }

                // All four conditions must hold: the last response said more pages exist, the last
                // item is visible, this class has no request running, and the inherited isLoading
                // flag is clear.
                if (hasNextPage && lastItem == totalItemCount && !loading && !isLoading) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        tag = VideoFeed05Activity.class.getSimpleName();

        // The playlist parcel is required; without it the screen finishes at once and none of the
        // setup below runs.
        playlist = getIntent().getExtras().getParcelable("playlist");
        if (playlist == null) {
            finish();
            return;
        }
        // The playlist id and the application's API key fill the two %s slots, and maxResults=20
        // caps each page; refresh appends a pageToken to this base URL.
        playlistUrl = String.format(getString(R.string.youtube_api_hostname) + "/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",
                playlist.id, app.youtubeApiKey);

        // After a redirect to the splash screen, view setup and the first load are skipped,
        // although the URL is already built.
        if (redirectedToSplash) {
            return;
        }

        // setupToolbar must run before refresh because the callback uses the adapter it creates.
        setupToolbar();
        refresh(null);
        setToolbarTitle(playlist.title);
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
        if (playlist != null) {
            setAnalyticsScreen("Youtube Playlist - " + playlist.title);
        }
    }

    /**
     * Serves both the first load and every later page. It takes a View so it can also be bound as
     * a click handler, and the argument is unused.
     */
    @Override
    public void refresh(View view) {
        loading = true;

        String url = playlistUrl;
        // A null or empty token means no page has been loaded yet, so the base URL fetches the
        // first page; a token of abc instead gives ...&maxResults=20&pageToken=abc.
        if (nextPageToken != null && !nextPageToken.equals("")) {
            url += "&pageToken=" + nextPageToken;
        }
        YoutubePlaylistItem.loadPlaylistItems(this, url, tag, new YoutubePlaylistItem.PlaylistItemsCallback() {
            @Override
            public void onResult(List<YoutubePlaylistItem> items, boolean hasNextPage, String nextPageToken, ApiError error) {
                // On success the new items are appended rather than replacing the old ones, the
                // grid is told to redraw, and only then is the paging state advanced and loading
                // cleared.
                if (error == null) {
                    hideFooter();

                    videos.addAll(items);
                    adapter.notifyDataSetChanged();

                    VideoFeed05Activity.this.hasNextPage = hasNextPage;
                    VideoFeed05Activity.this.nextPageToken = nextPageToken;
                    loading = false;
                } else {
                    // An error whose code matches the application's go-home code leaves through
                    // showMessageAndGoHome; any other error is shown through showRetry.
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
     * Reads the activity's videos list directly instead of holding its own copy, so
     * notifyDataSetChanged after videos.addAll is all it takes to show a new page.
     */
    private final class StaggeredVideoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public StaggeredVideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // The font is loaded once per adapter and reused for every cell's title.
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public void release() {

        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public Object getItem(int position) {
            return getVideo(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Indexes the shared list directly, so position must be below videos.size().
         */
        public YoutubePlaylistItem getVideo(int position) {
            return videos.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;

            // New cells get a fixed height from resources, and the holder is cached in the tag so
            // recycled cells skip the view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.element_item, parent, false);
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_2column_height);

                // Copying the inflated params keeps the width and fixed height while adding the
                // span field the staggered grid reads; span 1 keeps each cell to one column.
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 1;
                convertView.setLayoutParams(lp);

                holder = new GridViewHolder();
                holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.title = (TextView) convertView.findViewById(R.id.lblItem);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progress.setVisibility(View.GONE);
                holder.title.setTypeface(typeface);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            // Position 4 gets padding (1,1,1,0) and position 5 gets (0,1,1,0), so only even
            // positions carry the one-pixel left inset.
            if (position % 2 == 0) {
                convertView.setPadding(1, 1, 1, 0);
            } else {
                convertView.setPadding(0, 1, 1, 0);
            }

            YoutubePlaylistItem item = getVideo(position);
            holder.title.setText(item.title);
            // Items without thumbnails show a bundled placeholder; either branch overwrites the
            // image left in a recycled cell.
            if (item.thumbnails != null) {
                holder.thumbnail.setImageUrl(item.thumbnails.largeUrl, imageLoader);
            } else {
                holder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is attached on every bind, so a recycled cell opens the item at its
            // current position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A one-item list, or a shop setting of useDetailPaging 0, opens the plain
                    // detail screen with one video. Otherwise the paging screen gets the whole
                    // list, the tapped index, whether all pages are loaded, the next token and the
                    // base URL.
                    if (videos.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                        YoutubePlaylistItem video = adapter.getVideo(position);

                        Intent intent = new Intent(VideoFeed05Activity.this, VideoFeedDetailActivity.class);
                        intent.putExtra("video", video);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(VideoFeed05Activity.this, DetailPagingActivity.class);
                        intent.putParcelableArrayListExtra("videos", (ArrayList) videos);
                        intent.putExtra("current_index", position);
                        intent.putExtra("loaded_all_data", !hasNextPage);
                        intent.putExtra("next_page_token", nextPageToken);
                        intent.putExtra("url_string", playlistUrl);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        private class GridViewHolder {
            NetworkImageView thumbnail;
            TextView title;
            ProgressBar progress;
        }
    }
}
