/*
 * Shows the videos of one YouTube playlist, received as the "playlist" extra, in a two-column
 * staggered grid whose first cell spans both columns. onCreate builds the base playlistItems URL,
 * setupToolbar creates the adapter and an end-of-list scroll listener, and refresh fetches one
 * page per call, appending it to the videos list that the adapter reads. The fields nextPageToken,
 * hasMorePages and loading carry paging state between refresh calls and are read by the scroll
 * listener and the click handler. A tap opens a single-video detail screen or a paging screen with
 * the whole loaded list.
 */
package com.garronia.module.video_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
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

public class VideoFeed03Activity extends AbstractActivity {
    private StaggeredGridView gridView;
    private GridAdapter adapter;
    /**
     * Backing list for the adapter; it only grows, and it stays an ArrayList so it can be cast
     * when passed to the paging screen.
     */
    private List<YoutubePlaylistItem> videos = new ArrayList<>();
    private VideoItem playlist;
    private String playlistUrl;
    /**
     * Null or empty means the next request fetches the first page.
     */
    private String nextPageToken;
    private boolean hasMorePages;
    /**
     * Blocks further scroll-triggered loads while a request is outstanding; only a successful
     * response clears it.
     */
    private boolean loading = false;

    public void back(View view) {
        finish();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        if (videos == null) {
            videos = new ArrayList<>();
        }
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        adapter = new GridAdapter(this);
        gridView = (StaggeredGridView) findViewById(R.id.grid);
        // Two columns; the highlight cell claims both through its span in getView.
        gridView.setColumnCount(2);
        gridView.setAdapter(adapter);

        gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 18 and visibleItemCount 2 give 20, matching a
                // totalItemCount of 20 when the last cell is visible.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // The lastInScreen != 0 test stops an empty grid (0 + 0 equals a total of 0) from
                // triggering a load; the inherited isLoading flag is checked too.
                if ((lastInScreen != 0) && hasMorePages && (lastInScreen == totalItemCount) && !loading && !isLoading) {
                    refresh(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        tag = VideoFeed03Activity.class.getSimpleName();

        playlist = getIntent().getExtras().getParcelable("playlist");
        // Without a playlist extra the activity ends before building the URL or any views.
        if (playlist == null) {
            finish();
            return;
        }

        // The playlist id and the API key fill the two %s slots; maxResults=20 asks for at most 20
        // items per page. The page token is added per request in refresh, never here.
        playlistUrl = String.format(getString(R.string.youtube_api_hostname) + "/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20", playlist.id, app.youtubeApiKey);

        // After a redirect to the splash screen no views are created and no request is sent.
        if (redirectedToSplash) {
            return;
        }

        // Must precede refresh, because the response callback uses the adapter created in
        // setupToolbar.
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

    @Override
    public void refresh(View v) {
        loading = true;
        String playlistUrl_toUse;
        // Example: with token "XYZ" the request becomes the base URL plus "&pageToken=XYZ"; a null
        // or empty token requests the first page.
        if (nextPageToken == null || nextPageToken.equals("")) {
            playlistUrl_toUse = playlistUrl;
        } else {
            playlistUrl_toUse = playlistUrl + "&pageToken=" + nextPageToken;
        }
        YoutubePlaylistItem.loadPlaylistItems(this, playlistUrl_toUse, tag, new YoutubePlaylistItem.PlaylistItemsCallback() {
            @Override
            public void onResult(List<YoutubePlaylistItem> videoItems, boolean hasNextPage, String nPageToken, ApiError error) {
                if (error == null) {
                    hideFooter();

                    // New items are appended to the existing ones, so the grid keeps earlier
                    // pages.
                    videos.addAll(videoItems);
                    adapter.notifyDataSetChanged();

                    // Updated only on success, so after an error the next request uses the same
                    // token.
                    hasMorePages = hasNextPage;
                    nextPageToken = nPageToken;

                    loading = false;
                } else {
                    // An error whose code equals app.goHomeErrorCode shows its message and returns
                    // home; other errors show the retry view.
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
     * Adapter over the activity's videos list; position 0 is a two-column highlight cell with the
     * large thumbnail, other positions are one-column cells with the medium thumbnail.
     */
    private final class GridAdapter extends BaseAdapter {
        private Typeface typeface;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        }

        public YoutubePlaylistItem getVideo(int pos) {
            return videos.get(pos);
        }

        public void release() {}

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

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A separate view type for position 0 keeps the highlight view and the grid cells in
            // separate recycling pools.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(final int postion, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Lookups and the typeface run only on first inflation; recycled views take their
            // holder from the tag.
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

            StaggeredGridView.LayoutParams lp;
            if (postion == 0) {
                // Set on every bind because a recycled view may come from either size: the
                // highlight gets item_highlight_height and span 2, others item_2column_height and
                // span 1.
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 2;
            } else {
                convertView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_2column_height);
                lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
                lp.span = 1;
            }
            convertView.setLayoutParams(lp);

            // One-pixel gaps by position % 2: odd positions (1, 3, ...) get left, top and right
            // (1,1,1,0), even positions (2, 4, ...) get only top and right (0,1,1,0).
            if (postion != 0) {
                //   if non first item
                switch (postion % 2) {
                    case 0:
                        convertView.setPadding(0, 1, 1, 0);
                        break;
                    case 1:
                        convertView.setPadding(1, 1, 1, 0);
                        break;
                }
            } else {
                //   if     first item
                convertView.setPadding(1, 1, 1, 0);
            }

            YoutubePlaylistItem video = getVideo(postion);

            holder.titleView.setText(video.title);
            // Position 0 shows the large thumbnail URL; every other position shows the medium one.
            if (postion == 0) {
                holder.thumbnail.setImageUrl(video.thumbnails.largeUrl, imageLoader);
            } else {
                holder.thumbnail.setImageUrl(video.thumbnails.mediumUrl, imageLoader);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The single-video screen opens when the list holds exactly one item or the
                    // shop's useDetailPaging is 0; otherwise the paging screen opens.
                    if ((videos.size() == 1) || app.shopInfo.useDetailPaging == 0) {
                        YoutubePlaylistItem video = adapter.getVideo(postion);
                        Intent activity = new Intent(VideoFeed03Activity.this, VideoFeedDetailActivity.class);
                        activity.putExtra("video", video);
                        startActivity(activity);
                    } else {
                        Intent intent = new Intent(VideoFeed03Activity.this, DetailPagingActivity.class);
                        // Passes the loaded list, the tapped index, whether all pages are loaded
                        // (the inverse of hasMorePages), the next page token and the base URL
                        // without a page token.
                        intent.putParcelableArrayListExtra("videos", (ArrayList<? extends Parcelable>) videos);
                        intent.putExtra("current_index", postion);
                        intent.putExtra("loaded_all_data", !hasMorePages);
                        intent.putExtra("next_page_token", nextPageToken);
                        intent.putExtra("url_string", playlistUrl);

                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            NetworkImageView thumbnail;
            TextView titleView;
            ProgressBar progressBar;
        }
    }
}
