/*
 * Shows a YouTube channel's playlists in a three-column staggered grid, with the first playlist
 * drawn as a full-width highlight. Loading works as in the list variant: refresh either builds the
 * playlist request for a "UC" id or resolves the account first. Each successful page is appended
 * to the activity's playlists list, and then the adapter is notified. Scrolling to the end
 * requests the next page, and tapping a cell opens the video feed activity named by layoutCode.
 * The adapter holds no data of its own and reads playlists directly.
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

public class Playlist02Activity extends AbstractActivity {
	/**
	 * Starts as the "account" value from layout_param and is replaced by the resolved channel id
	 * when it does not start with "UC".
	 */
	private String account;
	/**
	 * Created in the constructor and owned by the activity; fetch results are appended here and
	 * the grid adapter indexes into it.
	 */
	private List<VideoItem> playlists;
	private String pageToken;
	private PlaylistGridAdapter adapter;
	private StaggeredGridView gridView;
	private boolean hasMore;
	private boolean isFetchingPage = false;
	private String requestUrl = "";
	
	public Playlist02Activity() {
		this.playlists = new ArrayList<VideoItem>();
	}
	
	private void resolveChannelId() {
		VideoItem.fetchChannelId(this, this.account, this.tag, new VideoItem.OnChannelIdListener() {
			@Override
			public void onResult(String channelId, ApiError error) {
				if (error == null) {
					Playlist02Activity.this.account = channelId;
					Playlist02Activity.this.refresh(null);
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
		// Pagination uses the same token scheme as the list variant; isFetchingPage blocks overlapping
		// requests until a success clears it.
		if (this.pageToken != null && !this.pageToken.equals("")) url += "&pageToken=" + this.pageToken;
		
		VideoItem.fetchVideos(this, url, this.tag, new VideoItem.OnVideosListener() {
			@Override
			public void onResult(List<VideoItem> videos, boolean hasNext, String pageToken, ApiError error) {
				if (error == null) {
					Playlist02Activity.this.pageToken = pageToken;
					hideFooter();
					// The list is changed in place, so notifyDataSetChanged is needed for the grid
					// to show the new cells.
					Playlist02Activity.this.playlists.addAll(videos);
					Playlist02Activity.this.adapter.notifyDataSetChanged();
					Playlist02Activity.this.isFetchingPage = false;
					Playlist02Activity.this.hasMore = hasNext;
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
		this.adapter = new PlaylistGridAdapter(this);
		gridView = (StaggeredGridView)findViewById(R.id.grid);
		// Three columns match the span of 3 given to the first cell and the position % 3 padding
		// in getView.
		gridView.setColumnCount(3);
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			@Override
			public void onScroll(ViewGroup listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Besides its own isFetchingPage, this check also waits on the inherited isLoading
				// flag.
				if (firstVisibleItem + visibleItemCount != 0 && hasMore && (firstVisibleItem + visibleItemCount == totalItemCount) && 
					!isFetchingPage && !isLoading && account != null && !account.equals("")) {
					// refresh rebuilds the same request URL and fetches the page after the stored
					// token.
					refresh(null);
				}
			}
			@Override
			public void onScrollStateChanged(ViewGroup listView, int scrollState) {}
		});
		// The title is set here, so layoutName must already have been read from the extras, as
		// onCreate does before calling this.
		setToolbarTitle(layoutName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);
		this.tag = Playlist02Activity.class.getSimpleName();
		this.layoutCode = getIntent().getExtras().getString("layout_code");
		layoutName = getIntent().getExtras().getString("layout_name");
		
		if (this.redirectedToSplash) return;
		
		try {
			JSONObject layoutParam = new JSONObject(getIntent().getExtras().getString("layout_param"));
			// A parse failure leaves account null, so refresh loads nothing.
			this.account = layoutParam.getString("account");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setupToolbar();
		refresh(null);
	}

	@Override
	public void onDestroy() {
		if (this.adapter != null) this.adapter.releaseResources();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAnalyticsScreen("Menu - " + layoutName);
	}

	@Override
	public void refresh(View sender) {
		if (this.account != null && !this.account.equals("")) {	
			// ids starting with "UC" are channel ids; anything else is resolved first
			if (this.account.startsWith("UC")) {
				this.requestUrl = String.format(getString(R.string.youtube_api_hostname) + "/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", this.account, this.app.youtubeApiKey);
				fetchChannelPlaylistPage();
			} else resolveChannelId();
		}
	}
	
	private final class PlaylistGridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Typeface font;
		private ImageLoader imageLoader;
		
		/**
		 * Reads straight from the activity's list; an index outside it throws
		 * IndexOutOfBoundsException.
		 */
		public VideoItem getItemAt(int index) {
			return playlists.get(index);
		}
		
		public void releaseResources() {
			
		}
		
		private class GridViewHolder {
			NetworkImageView thumbnail;
			TextView title;
			ProgressBar progress;
		}
		
		public PlaylistGridAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.font = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
		}

		@Override
		public int getCount() {
			return playlists.size();
		}

		@Override
		public Object getItem(int position) {
			return this.getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types keep the full-width highlight view and the single-column views in
			// separate recycle pools.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Position 0 is the highlight type; every other position shares type 1.
			return position == 0 ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridViewHolder holder;
			// A recycled view of a given type always carries the GridViewHolder set when it was
			// inflated.
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.element_item_large, parent, false);
				holder = new GridViewHolder();
				holder.thumbnail = (NetworkImageView)convertView.findViewById(R.id.imgItem);
				holder.title = (TextView)convertView.findViewById(R.id.lblItem);
				holder.progress = (ProgressBar)convertView.findViewById(R.id.progressBar);
				holder.progress.setVisibility(View.GONE);
				holder.title.setTypeface(this.font);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder)convertView.getTag();
			}
			// first item spans the full width, the rest take one column each
			StaggeredGridView.LayoutParams lp;
			if (position != 0) {
				// getDimension returns pixels as a float; the cast drops the fraction before the
				// height goes into the layout params.
				convertView.getLayoutParams().height = (int)Playlist02Activity.this.getResources().getDimension(R.dimen.item_3column_height);
				// The grid's own LayoutParams are built from the current ones so that span can be
				// set, then applied with setLayoutParams below.
				lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
				lp.span = 1;
			} else {
				convertView.getLayoutParams().height = (int)Playlist02Activity.this.getResources().getDimension(R.dimen.item_highlight_height);
				lp = new StaggeredGridView.LayoutParams(convertView.getLayoutParams());
				lp.span = 3;
			}
			convertView.setLayoutParams(lp);
			
			if (position != 0) {
				// Pixel padding separates cells by position: positions 3, 6 and 9 get right
				// padding, 1, 4 and 7 get left padding, and 2, 5 and 8 get both; every cell gets 1
				// at the top.
				switch (position % 3) {
					case 0:
						convertView.setPadding(0, 1, 1, 0);
						break;
					case 1:
						convertView.setPadding(1, 1, 0, 0);
						break;
					case 2:
						convertView.setPadding(1, 1, 1, 0);
						break;
				}
			} else {
				// The highlight gets 1 pixel on the left, top and right.
				convertView.setPadding(1, 1, 1, 0);
			}

			final VideoItem item = this.getItemAt(position);
			holder.title.setText(item.title);
			// The highlight loads the large thumbnail and the other cells the medium one; a
			// playlist without thumbnails shows the no-image drawable.
			if (item.thumbnails != null) {
				if (position == 0) holder.thumbnail.setImageUrl(item.thumbnails.largeUrl, imageLoader);
				else holder.thumbnail.setImageUrl(item.thumbnails.mediumUrl, imageLoader);
			} else holder.thumbnail.setImageResource(R.drawable.noimage_3column);
			
			// The listener is replaced on every bind, so a recycled cell opens the playlist at its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					VideoItem item = adapter.getItemAt(position);
					Intent intent = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + layoutCode + "Activity");
					intent.putExtra("playlist", item);
					startActivity(intent);
				}
			});
			
			return convertView;
		}
		
		{
			// Instance initializer: it runs before the constructor body, so imageLoader is set for
			// every adapter.
			imageLoader = MyApplication.getInstance().getImageLoader();
		}
	}
}
