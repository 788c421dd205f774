/*
 * Lists the playlists of a YouTube channel and loads them page by page as the user scrolls. The
 * channel comes from the "account" key of the "layout_param" JSON extra. For ids starting with
 * "UC", refresh builds a YouTube Data API request; for other ids it first calls resolveChannelId,
 * which calls refresh again with the result. Each successful page stores its page token and
 * hasMore flag for the next request, and tapping a row opens the video feed activity named by
 * layoutCode.
 */
package com.garronia.module.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.PlaylistAdapter;
import com.garronia.app.R;
import com.garronia.model.ApiError;
import com.garronia.model.VideoItem;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
	private String channelId;
	private PlaylistAdapter adapter;
	private List<VideoItem> playlists;
	private ListView listView;
	/**
	 * Token of the next page from the last success; null or empty means the first page is
	 * requested.
	 */
	private String pageToken;
	private boolean hasMore;
	private boolean isLoading2 = false;
	private String requestUrl = "";
	/**
	 * Set when a page request starts and cleared only on success, so onScroll starts no second
	 * request while one is pending or after an error.
	 */
	private boolean isFetchingPage = false;
	
	private void resolveChannelId() {
		// On success the resolved id replaces channelId and refresh runs again, this time taking
		// the playlist branch if that id starts with "UC".
		VideoItem.fetchChannelId(this, channelId, this.tag, new VideoItem.OnChannelIdListener() {
			@Override
			public void onResult(String channelId, ApiError error) {
				if (error == null) {
					Playlist01Activity.this.channelId = channelId;
					Playlist01Activity.this.refresh(null);
				} else {
					if (error.code.equals(app.goHomeErrorCode)) showMessageAndGoHome(error.message);
					else showRetry(error.message);
				}
			}
		});
	}
	
	private void fetchChannelPlaylistPage() {
		this.isFetchingPage = true;
		String url = this.requestUrl;
		// For a token abc, the request becomes requestUrl followed by &pageToken=abc.
		if (this.pageToken != null && !this.pageToken.equals("")) url += "&pageToken=" + this.pageToken;
		
		VideoItem.fetchVideos(this, url, this.tag, new VideoItem.OnVideosListener() {
			@Override
			public void onResult(List<VideoItem> videos, boolean hasNext, String pageToken, ApiError error) {
				if (error == null) {
					Playlist01Activity.this.pageToken = pageToken;
					hideFooter();
					adapter.addItems(videos);
					Playlist01Activity.this.isFetchingPage = false;
					Playlist01Activity.this.hasMore = hasNext;
				} else {
					if (error.code.equals(app.goHomeErrorCode)) showMessageAndGoHome(error.message);
					else showRetry(error.message);
				}
			}
		});
	}
	
	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		footerLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		listView = (ListView)findViewById(R.id.listView);
		// Item clicks read playlists by position, so this is also the list handed to the adapter.
		if (this.playlists == null) this.playlists = new ArrayList<VideoItem>();
		adapter = new PlaylistAdapter(Playlist01Activity.this, this.playlists);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VideoItem item = playlists.get(position);
				// The target class is built from layoutCode: a code of Video01 opens
				// com.garronia.module.video_feed.Video01Activity.
				Intent intent = new Intent().setClassName(view.getContext(), "com.garronia.module.video_feed." + layoutCode + "Activity");
				intent.putExtra("playlist", item);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		this.tag = Playlist01Activity.class.getSimpleName();
		this.layoutCode = getIntent().getExtras().getString("layout_code");
		layoutName = getIntent().getExtras().getString("layout_name");
		
		if (this.redirectedToSplash) return;
		
		try {
			// If the JSON fails to parse or lacks "account", channelId stays null and refresh does
			// nothing.
			JSONObject layoutParam = new JSONObject(getIntent().getExtras().getString("layout_param"));
			this.channelId = layoutParam.getString("account");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setupToolbar();
		setToolbarTitle(layoutName);
		refresh(null);
	}

	@Override
	public void onDestroy() {
		if (this.adapter != null) this.adapter.clear();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAnalyticsScreen("Menu - " + layoutName);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Loads the next page once the last row is visible: a first visible item of 10 plus 10
		// visible rows equals a total of 20. The non-zero test stops an empty list, where 0 + 0
		// equals 0, from triggering a load.
		if (firstVisibleItem + visibleItemCount != 0 && hasMore && (firstVisibleItem + visibleItemCount == totalItemCount) && 
			!isFetchingPage && !isLoading2 && channelId != null && !channelId.equals("")) {
			refresh(null);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void refresh(View sender) {
		if (this.channelId != null && !this.channelId.equals("")) {
			// ids starting with "UC" are channel ids; anything else is resolved first
			if (this.channelId.startsWith("UC")) {
				// Each request asks for up to 20 playlists, with the channel id and the app's API
				// key filled into the URL.
				this.requestUrl = String.format(getString(R.string.youtube_api_hostname) + "/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", this.channelId, this.app.youtubeApiKey);
				fetchChannelPlaylistPage();
			} else resolveChannelId();
		}
	}
}
