/*
 * Adapts a growing list of Product entries into priced feed rows: a bold name, a shortened
 * plain-text description, a sized image, and a price line. The price line shows either a dash, or
 * the promotion price beside the struck-through normal price. addItems appends entries and
 * notifies the list. getView inflates and caches a row's children once, then on every call uses
 * pricePromotion to decide whether the product has a price and rebinds every field. Currency and
 * text colors are read from the shared MyApplication instance on each bind.
 */
package com.garronia.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.ParcelFormatException;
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
import com.garronia.model.Product;
import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PricedFeedAdapter extends BaseAdapter {

	/**
	 * Not static, so each holder keeps a reference to the adapter that created it.
	 */
	public class ViewHolder {
		public TextView name;
		public NetworkImageView image;
		public TextView detail;
		public TextView price;
		public TextView normalPrice;
		public View priceLayout;
		public ProgressBar progressBar;
	}

	/**
	 * Starts empty and is only extended by addItems; getProducts exposes this same list.
	 */
	private List<Product> items;

	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface regularFont;
	private Typeface boldFont;

	private MyApplication app;

	public PricedFeedAdapter(Context context) {
		super();
		this.context = context;
        app = (MyApplication) this.context.getApplicationContext();
		items = new ArrayList<Product>();

		this.inflater = LayoutInflater.from(this.context);
		boldFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Bold.ttf");
		regularFont = Typeface.createFromAsset(this.context.getAssets(), "NotoSansThai-Regular.ttf");
	}

	public Product getProduct(int position) {
		return items.get(position);
	}

	public List<Product> getProducts() {
		return items;
	}

	public void addItems(List<Product> newItems) {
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
			convertView = inflater.inflate(R.layout.cell_feed1, parent, false);
			holder = new ViewHolder();
			
			holder.name = (TextView) convertView.findViewById(R.id.lblName);
			holder.image = (NetworkImageView) convertView.findViewById(R.id.imgView);
			holder.detail = (TextView) convertView.findViewById(R.id.lblDetail);
			holder.price = (TextView) convertView.findViewById(R.id.lblPrice);
			holder.normalPrice = (TextView) convertView.findViewById(R.id.lblNormalPrice);
			holder.priceLayout = convertView.findViewById(R.id.priceLayout);
			
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			
			holder.progressBar.setVisibility(View.GONE);
			
			holder.name.setTypeface(boldFont);
			holder.detail.setTypeface(regularFont);
			holder.price.setTypeface(regularFont);
			holder.normalPrice.setTypeface(regularFont);
			
			// Set image height based on screen size
			View container = convertView.findViewById(R.id.viewImageLayout);
			
			float padding = context.getResources().getDimension(R.dimen.feed1_padding);
			int screenWidth = ScreenUtils.getScreenWidth(context);
			ViewGroup.LayoutParams p = container.getLayoutParams();
			// 3:2 ratio over the padded width: screen width 1080 with padding 16 gives (1080 - 32)
			// / 1.5 = 698.67, cast down to 698.
			p.height = (int) ((float)(screenWidth - (2*padding)) / 1.5f);
			container.setLayoutParams(p);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Product item = items.get(position);
		
		if (item.fitImage == 1) {
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		boolean isNoPrice;
		
		// A product counts as unpriced when pricePromotion is null, not a number, or at most zero:
		// "0" and "abc" hide the price area, "99.5" shows it.
		if (item.pricePromotion != null) {
			try {
				isNoPrice = Double.parseDouble(item.pricePromotion) <= 0;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				isNoPrice = true;
			}
		} else {
			isNoPrice = true;
		}
		
		if (isNoPrice) {
			holder.priceLayout.setVisibility(View.GONE);
		} else {
			// Set on both branches because a recycled row may carry the previous item's
			// visibility.
			holder.priceLayout.setVisibility(View.VISIBLE);
		}
		
		// Populate the data into the template view using the data object
		holder.name.setText(item.name);
		
		String description = RandomUtil.toPlainText(item.description);			
		
		String shortDescription = description;
		
		// 150 characters or more are cut to 150 and suffixed with '...'.
		if (description.length() >= 150) {
			shortDescription = String.format("%s...", description.substring(0, 150));
		} 
		
		holder.detail.setText(shortDescription);
		
		// The pattern groups thousands and forces two decimals: 1234.5 formats as 1,234.50.
		NumberFormat twoDecimalFormat = new DecimalFormat("###,###,###.00");
		
		holder.name.setTextColor(app.primaryTextColor);
		holder.detail.setTextColor(app.secondaryTextColor);
		

		if (isNoPrice) {
			// Unpriced rows show the price label with a dash and hide the normal price while
			// keeping its space.
			String priceStr = String.format("%s: -", context.getString(R.string.price));
			holder.price.setText(priceStr);
			holder.normalPrice.setVisibility(View.INVISIBLE);
		} else {
			// Reparsing pricePromotion here matches the check above, which already accepted it as
			// a number above zero.
			String priceStr = String.format("%s: %s%s", 
					context.getString(R.string.price),
					app.shopInfo.currency, 
					twoDecimalFormat.format(Double.parseDouble(item.pricePromotion))
					);
			
			String normalPriceStr = String.format("(%s%s)",
					app.shopInfo.currency,
					twoDecimalFormat.format(Double.parseDouble(item.price)))
					;
			
			holder.price.setText(priceStr);
			
			// The comparison is on the raw strings, so "100" against "100.00" still shows the
			// struck-through normal price.
			if (item.pricePromotion.equals(item.price)) {
				holder.normalPrice.setVisibility(View.INVISIBLE);
			} else {
				holder.normalPrice.setVisibility(View.VISIBLE);
			}
			
			holder.normalPrice.setText(normalPriceStr);
			// The strike-through flag is ORed onto the existing paint flags, so other flags on the
			// view are kept.
			holder.normalPrice.setPaintFlags(holder.normalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		if (item.image != null) {
			// Clearing the default keeps a recycled row from showing an earlier placeholder while
			// the new image loads.
			holder.image.setDefaultImageResId(0);
			holder.image.setImageUrl(item.image.largeUrl, imageLoader);
		} else {
			holder.image.setDefaultImageResId(R.drawable.noimage_3column);
			// A null URL cancels the request left from the row's previous item before the
			// placeholder is set directly.
			holder.image.setImageUrl(null, imageLoader);
			holder.image.setImageResource(R.drawable.noimage_3column);
		}

		// Return the completed view to render on screen
		return convertView;
	}
}
