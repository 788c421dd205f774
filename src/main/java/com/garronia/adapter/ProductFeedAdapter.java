/*
 * Adapts a growing list of Information entries into feed rows: a bold name, a shortened plain-text
 * detail and a screen-sized image, with the price area hidden on every row. addItems appends
 * entries and notifies the list. getView inflates a row once, keeps its children in a ViewHolder
 * stored as the view tag and fixes the image height. It then rebinds scale type, texts, colors and
 * image on each call so recycled rows show the current item. Text colors come from the shared
 * MyApplication instance and images from its Volley loader.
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

public class ProductFeedAdapter extends BaseAdapter {

	/**
	 * Created empty and only grown by addItems; getProducts returns this same list, so changes
	 * made through it are not announced to the list.
	 */
	private List<Information> items;
	
	private Context context;
	private InfoCategory feedSource;
	private LayoutInflater inflater;
	/**
	 * Fetched once per adapter from the application singleton, so all rows share that loader.
	 */
	private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface boldFont;
	private Typeface regularFont;
	
	private MyApplication app;
	
	public ProductFeedAdapter(Context context, InfoCategory feedSource) {
		super();
		this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
		items = new ArrayList<Information>();

		this.feedSource = feedSource;
		this.inflater = LayoutInflater.from(this.context);
		boldFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Bold.ttf");
		regularFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
		
	}
	
	public Information getProduct(int position) {
		return items.get(position);
	}
	
	public List<Information> getProducts() {
		return items;
	}
	
	/**
	 * Appends rather than replaces; a null argument makes addAll throw.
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
		// Every position reports id 0, so rows are told apart only by position.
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
			holder.priceLayout = convertView.findViewById(R.id.priceLayout);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			holder.name.setTypeface(boldFont);
			holder.detail.setTypeface(regularFont);
			holder.price.setTypeface(regularFont);
			holder.normalPrice.setTypeface(regularFont);
			
			holder.progressBar.setVisibility(View.GONE);
			
			View container = convertView.findViewById(R.id.viewImageLayout);
			
			// Set image height based on screen size
			float padding = context.getResources().getDimension(R.dimen.feed1_padding);
			int screenWidth = ScreenUtils.getScreenWidth(context);
			ViewGroup.LayoutParams p = container.getLayoutParams();
			// 3:2 ratio over the padded width: width 720 with padding 12 gives (720 - 24) / 1.5 =
			// 464.
			p.height = (int) ((float)(screenWidth - (2*padding)) / 1.5f);
			container.setLayoutParams(p);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Information item = items.get(position);
		
		// Set on both branches because a recycled row keeps the last item's scale type.
		if (item.fitImage == 1) {
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		holder.priceLayout.setVisibility(View.GONE);
		
		
		// Populate the data into the template view using the data object
		holder.name.setText(item.name);
		
		String detail;
		detail = RandomUtil.toPlainText(item.detail);			
		
		String shortDetail = detail;

		// A detail of exactly 150 characters also gains the ellipsis, giving 153 characters;
		// shorter text is shown whole.
		if (detail.length() >= 150) {
			shortDetail = String.format("%s...", detail.substring(0, 150));
		} 

		holder.detail.setText(shortDetail);
		
		holder.name.setTextColor(app.primaryTextColor);
		holder.detail.setTextColor(app.secondaryTextColor);
		

		if (item.image != null) {
			// A zero default means the view shows no placeholder while this item's image loads,
			// replacing any left by an earlier image-less item.
			holder.image.setDefaultImageResId(0);
			holder.image.setImageUrl(item.image.largeUrl, imageLoader);
		} else {
			holder.image.setDefaultImageResId(R.drawable.noimage_3column);
			// A null URL cancels the row's earlier request before the placeholder is set directly.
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
		public View priceLayout;
		public ProgressBar progressBar;
	}

}
