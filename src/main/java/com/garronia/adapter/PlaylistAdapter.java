/*
 * Adapts a list of VideoItem entries into rows of a thumbnail and a title. The list passed to the
 * constructor is used directly, so addItems appends into the caller's own list and then notifies
 * the view. getView inflates and caches the row's children once, then rebinds title and thumbnail
 * on every call.
 */
package com.garronia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.VideoItem;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

	private List<VideoItem> items;

	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

	public PlaylistAdapter(Context context, List<VideoItem> data) {
		this.context = context;
		// Not copied; a null list makes getCount and addItems throw.
		items = data;
		inflater = LayoutInflater.from(context);

	}

	private static class PlaylistViewHolder {
		NetworkImageView image;
		TextView title;
		ProgressBar progressBar;
	}

	public VideoItem getPlaylistItem(int position) {
		return items.get(position);
	}

	public void clear() {
	}

	public void addItems(List<VideoItem> data) {
		items.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getPlaylistItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PlaylistViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.cell_list_playlist, parent,
					false);

			holder = new PlaylistViewHolder();

			holder.image = (NetworkImageView) convertView
					.findViewById(R.id.imgView);
			holder.title = (TextView) convertView.findViewById(R.id.txtView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			holder.progressBar.setVisibility(View.GONE);

		} else {
			holder = (PlaylistViewHolder) convertView.getTag();
		}

		// The tag is set on both paths; on the recycled path it rewrites the holder already stored
		// there.
		convertView.setTag(holder);

		VideoItem vItem = items.get(position);

		holder.title.setText(vItem.title);


		// Thumbnails are optional; rows without them get the bundled placeholder drawable.
		if (vItem.thumbnails != null) {
			holder.image.setImageUrl(vItem.thumbnails.largeUrl, imageLoader);
		} else {
			holder.image.setImageResource(R.drawable.noimage_3column);
		}

		return convertView;
	}

}
