/*
 * Adapts a growing list of News entries into feed rows: a bold title, a shortened plain-text
 * detail and a full-width image. addEntries appends entries and notifies the list. getView
 * inflates a row once, hiding its price area and progress bar and sizing the image container. It
 * then rebinds title, detail, colors, scale type and image on every call, including recycled rows.
 * The recycled branch depends on the holder being attached as the tag at the end of each getView.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.News;
import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemFeedAdapter extends BaseAdapter {

	/**
	 * Created empty in the constructor and only grown by addEntries; getEntries returns this same
	 * list, and edits through it are not announced to the list view.
	 */
	private List<News> items;
	
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface boldFont;
	private Typeface regularFont;
	
	private MyApplication app;
	
	public ItemFeedAdapter(Context context) {
		super();
		this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
		items = new ArrayList<News>();
		this.inflater = LayoutInflater.from(this.context);
		// Bold is used for titles and regular for the other texts, both applied only at inflation
		// since recycled rows keep them.
		boldFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Bold.ttf");
		regularFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
		
	}
	
	public News getEntry(int position) {
		return items.get(position);
	}
	
	public List<News> getEntries() {
		return items;
	}
	
	public void addEntries(List<News> newItems) {
		if (items == null) {
			items = newItems;
		} else {
			items.addAll(newItems);
		}
		
		notifyDataSetChanged();
	}

	public void clear() {
	}


	@Override
	public int getCount() {
		return items.size();
	}


	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cell_feed1, parent, false);
			holder = new ViewHolder();
			
			holder.name = (TextView) convertView.findViewById(R.id.lblName);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);
			holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
			holder.price = (TextView) convertView.findViewById(R.id.lblPrice);
			holder.normalPrice = (TextView) convertView.findViewById(R.id.lblNormalPrice);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			holder.progressBar.setVisibility(View.GONE);
			
			holder.name.setTypeface(boldFont);
			holder.detail.setTypeface(regularFont);
			holder.price.setTypeface(regularFont);
			holder.normalPrice.setTypeface(regularFont);
			
			View container = convertView.findViewById(R.id.viewImageLayout);
			
			// Set image height based on screen size
			float padding = context.getResources().getDimension(R.dimen.feed1_padding);
			int screenWidth = ScreenUtils.getScreenWidth(context);
			ViewGroup.LayoutParams p = container.getLayoutParams();
			// The container keeps a 3:2 ratio over the screen width minus padding on each side:
			// width 720 and padding 12 give (720 - 24) / 1.5 = 464.
			p.height = (int) ((float)(screenWidth - (2*padding)) / 1.5f);
			container.setLayoutParams(p);
			
			// The price area stays hidden for every news row; it is found here without being kept
			// in the holder.
			convertView.findViewById(R.id.priceLayout).setVisibility(View.GONE);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final News item = items.get(position);
		
		// Both scale types are set explicitly because a recycled row keeps the last item's
		// setting.
		if (item.fitImage == 1) {
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		
		// Populate the data into the template view using the data object
		holder.name.setText(item.name);
		
		String detail = RandomUtil.toPlainText(item.detail);			
		
		String shortDetail = detail;

		// Details of 150 characters or more keep the first 150 plus an ellipsis, so a detail of
		// exactly 150 characters also ends in '...'.
		if (detail.length() >= 150) {
			shortDetail = String.format("%s...", detail.substring(0, 150));
		} 

		holder.detail.setText(shortDetail);
		
		holder.name.setTextColor(app.primaryTextColor);
		holder.detail.setTextColor(app.secondaryTextColor);
		

		if (item.image != null) {
			// A zero default means the view shows no placeholder while this image loads, replacing
			// any left by an earlier image-less item on this row.
			holder.image.setDefaultImageResId(0);
			holder.image.setImageUrl(item.image.largeUrl, imageLoader);
		} else {
			holder.image.setDefaultImageResId(R.drawable.noimage_3column);
			// A null URL cancels any request still bound to the row before the placeholder is
			// shown directly.
			holder.image.setImageUrl(null, imageLoader);
			holder.image.setImageResource(R.drawable.noimage_3column);
		}
		

		// Keep the holder on the view so it can be reused when recycled.
		convertView.setTag(holder);

		// Return the completed view to render on screen
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView name;
		public NetworkImageView image;
		public TextView detail;
		public TextView price;
		public TextView normalPrice;
		public ProgressBar progressBar;
	}
}
