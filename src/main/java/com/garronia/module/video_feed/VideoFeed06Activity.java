/*
 * Shows the items of one YouTube playlist as a single-column list and requests them from the
 * playlistItems endpoint, up to twenty per request. onCreate reads the playlist parcel and builds
 * the base URL. setupToolbar then wires the list, its item-click handler and this activity as
 * scroll listener before the first refresh. Each refresh callback appends the results to the
 * videos list that the adapter reads and records the next page token and hasNextPage. onScroll
 * starts the next refresh when the last row becomes visible, and a tap opens either a single-video
 * detail screen or a paging detail screen.
 */
package com.garronia.module.video_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.VideoItem;
import com.garronia.model.YoutubePlaylistItem;
import com.garronia.module.video_feed.fragment.DetailPagingActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

// Youtube List (One Column)
public class VideoFeed06Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    /**
     * Shared by the adapter, the click handler and the paging intent, and it only grows as pages
     * arrive. It is always an ArrayList, so the cast for the parcelable list extra holds.
     */
    private List<YoutubePlaylistItem> videos = new ArrayList<>();
    /**
     * Paging state copied from the last successful response; onScroll checks hasNextPage, and
     * refresh appends nextPageToken to the next request.
     */
    private boolean hasNextPage;
    private String nextPageToken;
    private String playlistUrl;
    private VideoItem playlist;
    private ListView listView;
    private ListVideoAdapter adapter;
    /**
     * Set at the start of each request and cleared when its page is applied, which keeps onScroll
     * from overlapping requests.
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
        listView = (ListView) findViewById(R.id.listView);
        adapter = new ListVideoAdapter(this);
        listView.setAdapter(adapter);
        // This activity implements the scroll callbacks at the end of the class, and those
        // callbacks drive paging.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A one-item list, or useDetailPaging 0, opens the single-video screen. Otherwise
                // the paging screen receives the full list, the tapped index, whether every page
                // is loaded, the next token and the base URL.
                if (videos.size() == 1 || app.shopInfo.useDetailPaging == 0) {
                    // No header views are added to this list, so the click position indexes videos
                    // directly.
                    YoutubePlaylistItem video = videos.get(position);

                    Intent intent = new Intent(VideoFeed06Activity.this, VideoFeedDetailActivity.class);
                    intent.putExtra("video", video);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(VideoFeed06Activity.this, DetailPagingActivity.class);
                    intent.putParcelableArrayListExtra("videos", (ArrayList) videos);
                    intent.putExtra("current_index", position);
                    intent.putExtra("loaded_all_data", !hasNextPage);
                    intent.putExtra("next_page_token", nextPageToken);
                    intent.putExtra("url_string", playlistUrl);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = VideoFeed06Activity.class.getSimpleName();

        // Without the playlist parcel the screen finishes immediately, and no URL, views or
        // request are set up.
        playlist = getIntent().getExtras().getParcelable("playlist");
        if (playlist == null) {
            finish();
            return;
        }
        // The two %s slots take the playlist id and the application's API key, and each page is
        // capped at 20 items; later pages reuse this base URL plus a pageToken.
        playlistUrl = String.format(getString(R.string.youtube_api_hostname) + "/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",
                playlist.id, app.youtubeApiKey);

        // After a splash redirect the views and first load are skipped, although playlistUrl is
        // already set.
        if (redirectedToSplash) {
            return;
        }

        // setupToolbar creates the adapter that the refresh callback notifies, so it has to run
        // first.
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
     * Used both for the first page and for every later page from onScroll; the View argument is
     * unused, so it can also serve as a click handler.
     */
    @Override
    public void refresh(View view) {
        loading = true;

        String url = playlistUrl;
        // With no token the base URL fetches the first page; a token of abc makes the request end
        // with &maxResults=20&pageToken=abc.
        if (nextPageToken != null && !nextPageToken.equals("")) {
            url += "&pageToken=" + nextPageToken;
        }
        YoutubePlaylistItem.loadPlaylistItems(this, url, tag, new YoutubePlaylistItem.PlaylistItemsCallback() {
            @Override
            public void onResult(List<YoutubePlaylistItem> items, boolean hasNextPage, String nextPageToken, ApiError error) {
                // Items are appended to the existing list and the adapter is notified before the
                // next token and hasNextPage are stored and loading is cleared.
                if (error == null) {
                    hideFooter();

                    videos.addAll(items);
                    adapter.notifyDataSetChanged();

                    VideoFeed06Activity.this.hasNextPage = hasNextPage;
                    VideoFeed06Activity.this.nextPageToken = nextPageToken;
                    loading = false;
                } else {
                    // An error carrying the application's go-home code goes through
                    // showMessageAndGoHome; every other error goes to showRetry with its message.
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
     * Has no data of its own: getCount and getView read the activity's videos list, so a notify
     * after each append is enough to show new rows.
     */
    private final class ListVideoAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Typeface typeface;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        /**
         * The font asset is read once when the adapter is built and then applied to every new row.
         */
        public ListVideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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

        public YoutubePlaylistItem getVideo(int position) {
            return videos.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewHolder holder = null;

            // Views are looked up only when a row is first inflated; recycled rows reuse the
            // holder kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ListViewHolder();
                holder.thumbnail = (NetworkImageView) convertView.findViewById(R.id.imgItem);
                holder.title = (TextView) convertView.findViewById(R.id.lblName);
                holder.title.setTextColor(app.primaryTextColor);
                holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
                holder.detail.setTextColor(app.secondaryTextColor);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.progress.setVisibility(View.GONE);
                holder.title.setTypeface(typeface);
                holder.detail.setTypeface(typeface);

                // The thumbnail height is set to two thirds of its layout width, for example 150
                // for a width of 225, and this happens only when a row is first inflated.
                ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
                params.height = (int) (params.width / 1.5f);
                holder.thumbnail.setLayoutParams(params);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }

            // Runs on both branches; for a recycled row it stores again the holder that was just
            // read from the tag.
            convertView.setTag(holder);

            YoutubePlaylistItem item = videos.get(position);
            holder.title.setText(item.title);
            // Titles may wrap to at most three lines and end in an ellipsis, and the detail line
            // is hidden on every row.
            holder.title.setSingleLine(false);
            holder.title.setMaxLines(3);
            holder.title.setEllipsize(TextUtils.TruncateAt.END);
            holder.detail.setVisibility(View.GONE);

            if (item.thumbnails != null) {
                // This list uses the medium thumbnail URL, while rows without thumbnails fall back
                // to a bundled placeholder.
                holder.thumbnail.setImageUrl(item.thumbnails.mediumUrl, imageLoader);
            } else {
                holder.thumbnail.setImageResource(R.drawable.noimage_3column);
            }

            return convertView;
        }

        private class ListViewHolder {
            NetworkImageView thumbnail;
            TextView title;
            TextView detail;
            ProgressBar progress;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastItem is one past the last visible row. With first row 15, 5 visible and 20 in total
        // it reaches 20, so the next page is requested.
        final int lastItem = firstVisibleItem + visibleItemCount;
        // Zero means no rows are laid out, for example before the first page arrives.
        if (lastItem == 0) {
            return;
        }

        // Loads only when more pages exist, the last row is visible, no request from this class is
        // running and the inherited isLoading flag is clear.
        if (hasNextPage && lastItem == totalItemCount && !loading && !isLoading) {
            refresh(null);
        }
    }
}
