/*
 * Adapts a growing list of Information entries into feed rows: a name, a shortened plain-text
 * detail, a main image sized to the screen, and the feed category's small image. The price area is
 * hidden on every row. addItems appends entries and notifies the list. getView inflates each row
 * once, keeps its children in a ViewHolder stored as the view tag and fixes the image height, then
 * rebinds every per-item field on each call so recycled rows show the current item. Text colors
 * come from the shared MyApplication instance and images from its Volley loader.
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
import com.garronia.model.InfoCategory;
import com.garronia.model.Information;
import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedAltAdapter extends BaseAdapter {

	/**
	 * Created empty in the constructor and only grown by addItems; getProducts returns this same
	 * list, so edits made through it are not announced to the list view.
	 */
	private List<Information> items;
	
	private Context context;
	private InfoCategory feedSource;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface font;
	
	private MyApplication app;
	
	public FeedAltAdapter(Context context, InfoCategory feedSource) {
		super();
		this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
		items = new ArrayList<Information>();

		this.inflater = LayoutInflater.from(this.context);
		this.feedSource = feedSource;
		
		// One regular typeface serves every text view; it is applied only at inflation, since
		// recycled rows keep it.
		font = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
	}
	
	public Information getProduct(int position) {
		return items.get(position);
	}
	
	public List<Information> getProducts() {
		return items;
	}
	
	/**
	 * Appends rather than replaces, so each loaded page adds to the earlier ones.
	 */
	public void addItems(List<Information> newItems) {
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
		return getProduct(position);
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
			convertView = inflater.inflate(R.layout.cell_feed2, parent, false);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.lblName);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);
			holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
			holder.price = (TextView) convertView.findViewById(R.id.lblPrice);
			holder.normalPrice = (TextView) convertView.findViewById(R.id.lblNormalPrice);
			holder.categoryImage = (NetworkImageView) convertView.findViewById(R.id.imgCategory);
			
			holder.priceLayout = convertView.findViewById(R.id.priceLayout);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			holder.progressBar.setVisibility(View.GONE);
			
			holder.name.setTypeface(font);
			holder.detail.setTypeface(font);
			holder.price.setTypeface(font);
			holder.normalPrice.setTypeface(font);
			
			View container = convertView.findViewById(R.id.viewImageLayout);
			
			// Set image height based on screen size
			float padding = context.getResources().getDimension(R.dimen.feed1_padding);
			int screenWidth = ScreenUtils.getScreenWidth(context);
			ViewGroup.LayoutParams p = container.getLayoutParams();
			// Keeps a 3:2 ratio over the width minus padding on both sides: width 1080 and padding
			// 16 give (1080 - 32) / 1.5 = 698.67, cast down to 698.
			p.height = (int) ((float)(screenWidth - (2*padding)) / 1.5f);
			container.setLayoutParams(p);
						
			// Storing the holder as the tag lets the recycled branch below read it back instead of
			// searching the children again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Information item = items.get(position);
		
		// Both branches set the scale type because a recycled row keeps the previous item's
		// setting.
		if (item.fitImage == 1) {
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		// The category image comes from the feed source shared by all rows, not from the item.
		if (feedSource.image != null) {
			holder.categoryImage.setImageUrl(feedSource.image.smallUrl, imageLoader);
		} else {
			holder.categoryImage.setImageResource(R.drawable.noimage_3column);
			holder.categoryImage.setVisibility(View.GONE);
		}

		holder.priceLayout.setVisibility(View.GONE);
		
		
		// Populate the data into the template view using the data object
		holder.name.setText(item.name);
		
		String detail;
		detail = RandomUtil.toPlainText(item.detail);			
		
		String shortDetail = detail;
		
		// Text of 150 characters or more keeps its first 150 plus '...', so a 200-character detail
		// shows as 153 characters.
		if (detail.length() >= 150) {
			shortDetail = String.format("%s...", detail.substring(0, 150));
		} 

		holder.detail.setText(shortDetail);
		
		holder.name.setTextColor(app.primaryTextColor);
		holder.detail.setTextColor(app.secondaryTextColor);
		holder.price.setTextColor(app.secondaryTextColor);

		if (item.image != null) {
			holder.image.setDefaultImageResId(0);

			// A reported screen width above 350 selects the large image URL, otherwise the medium
			// one.
			if (ScreenUtils.getScreenWidth(context) > 350) {
				holder.image.setImageUrl(item.image.largeUrl, imageLoader);
			} else {
				holder.image.setImageUrl(item.image.mediumUrl, imageLoader);
			}
		} else {
			holder.image.setDefaultImageResId(R.drawable.noimage_3column);
			// A null URL cancels any request still bound to this recycled row before the
			// placeholder is set directly.
			holder.image.setImageUrl(null, imageLoader);
			holder.image.setImageResource(R.drawable.noimage_3column);
		}
		

		// Return the completed view to render on screen
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView name;
		public NetworkImageView image;
		public TextView detail;
		public TextView price;
		public TextView normalPrice;
		public NetworkImageView categoryImage;
		public View priceLayout;
		public ProgressBar progressBar;
	}

}
