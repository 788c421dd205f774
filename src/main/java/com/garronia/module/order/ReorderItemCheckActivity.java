/*
 * Shows the items of an earlier order as a reorder check list and lets the user send that order
 * back into the cart. onCreate reads the "order" and "items" extras and sets hasBackorder when at
 * least one item has stock above zero. It then attaches ReorderItemAdapter, whose first group
 * lists the items and whose second group, present only when hasBackorder is true, holds a single
 * confirm button. The button calls Order.reorderItems with the order's uuid. A successful callback
 * stores the returned cart data in MyApplication's static fields, opens ProductCartActivity and
 * finishes this screen, while an error is handled according to its code.
 */
package com.garronia.module.order;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.Promotion;
import com.garronia.model.ShippingCountry;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ReorderItemCheckActivity extends AbstractActivity {
	/**
	 * Starts empty but is replaced in onCreate by the "items" extra; the adapter's first group
	 * reads it for both its row count and each row's data.
	 */
	private List<OrderItem> items;
	private Order order;
	private ExpandableListView listView;
	private ReorderItemAdapter adapter;
	/**
	 * Read by getGroupCount, so it must be settled before the adapter is attached; true adds the
	 * group holding the confirm row.
	 */
	private boolean hasBackorder;
	
	public ReorderItemCheckActivity() {
		this.items = new ArrayList<OrderItem>();
		this.hasBackorder = false;
	}
	
	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		// The list is looked up here because onCreate calls this after setContentView and before
		// setAdapter, which needs the field to be set.
		this.listView = (ExpandableListView)findViewById(R.id.listView);
		// groups stay expanded; header clicks are swallowed
		this.listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Consuming the click keeps a tap on a header from collapsing a group that
				// getGroupView has expanded.
				return true;
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_cart);
		
		// tag is set before the splash check and is later passed as the request tag of
		// reorderItems.
		this.tag = ReorderItemCheckActivity.class.getSimpleName();
		
		// If the base class sent the user to the splash screen, nothing below runs, so no extras
		// are read and no adapter is set.
		if (redirectedToSplash) return;
		
		setupToolbar();
		setToolbarTitle(getString(R.string.reorder_item));
		
		// The order parcel is kept only for its uuid, which the confirm button sends.
		this.order = getIntent().getParcelableExtra("order");
		this.items = getIntent().getParcelableArrayListExtra("items");
		
		// Stops at the first item whose stock is above zero. For stocks 0, 0, 3 the flag turns
		// true at the third item; for 0, 0 it stays false and only the item rows are shown.
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.get(i).stock > 0) {
				this.hasBackorder = true;
				break;
			}
		}
		
		// Built after items and hasBackorder are set, because the list asks for group and child
		// counts as soon as the adapter is attached.
		this.adapter = new ReorderItemAdapter();
		this.listView.setAdapter(this.adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setAnalyticsScreen("Reorder Items");
	}
	
	/**
	 * Group 0 has one row per item and group 1 has a single confirm row; group headers are blank
	 * views, so the list reads as two plain sections.
	 */
	private class ReorderItemAdapter extends BaseExpandableListAdapter {
		private LayoutInflater inflater;
		private DecimalFormat priceFormat;
		private DecimalFormat quantityFormat;
		private Typeface boldFont, regularFont;
		private ImageLoader imageLoader;
		
		public ReorderItemAdapter() {
			this.inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			this.imageLoader = MyApplication.getInstance().getImageLoader();
			// Fonts are created once per adapter rather than on each row bind.
			this.boldFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
			this.regularFont = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
			// Two decimals with grouping: a total of 1234.5 is shown as 1,234.50.
			this.priceFormat = new DecimalFormat("###,###,##0.00");
			this.quantityFormat = new DecimalFormat("###,###,##0");
		}
		
		private class ReorderItemHolder {
			public NetworkImageView image;
			public TextView nameLabel;
			public TextView quantityLabel;
			public TextView totalLabel;
			public ProgressBar progressBar;
			public TextView unitLabel;
		}
		
		private class ReorderConfirmHolder {
			public Button confirmButton;
		}
		
		/**
		 * Returns null for group 1 and for any position past the end of the list; getChildView
		 * casts this result for group 0 rows.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object child = null;
			if (groupPosition == 0) {
				if (items != null && items.size() > childPosition) child = items.get(childPosition);
			}
			return child;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child has id 0, and hasStableIds reports the ids as unstable.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (groupPosition == 0) {
				ReorderItemHolder holder;
			
				// Recycled views may come from the other group, so a view is reused only when its
				// tag is a ReorderItemHolder; otherwise a new item row is inflated.
				if (convertView != null && convertView.getTag() instanceof ReorderItemHolder) holder = (ReorderItemHolder)convertView.getTag();
				else {
					convertView = this.inflater.inflate(R.layout.cell_list_reorderitem, parent, false);
					holder = new ReorderItemHolder();
					
					holder.unitLabel = (TextView)convertView.findViewById(R.id.lblUnit);
					holder.image = (NetworkImageView) convertView.findViewById(R.id.imgItem);
					holder.progressBar = (ProgressBar) convertView
							.findViewById(R.id.progressBar);
					holder.progressBar.setVisibility(View.GONE);
					holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
					holder.quantityLabel = (TextView) convertView.findViewById(R.id.lblQuantity);
					holder.totalLabel = (TextView) convertView.findViewById(R.id.lblTotal);
					holder.nameLabel.setTypeface(boldFont);
					holder.quantityLabel.setTypeface(this.boldFont);
					holder.totalLabel.setTypeface(this.boldFont);
					holder.unitLabel.setTypeface(this.regularFont);
				}
				
				convertView.setTag(holder);
				
				OrderItem item = (OrderItem)getChild(groupPosition, childPosition);
				holder.nameLabel.setText(item.product.name);
				
				// A fitImage of 1 fits the whole picture into the view; any other value crops to
				// fill it.
				if (item.product.fitImage == 1) holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// This default label is overwritten by the out-of-stock branch below.
				holder.quantityLabel.setText(String.valueOf(item.quantity) + " Qty");
				
				
				// Order of branches matters: a stock of zero is tested first, so "Out of Stock"
				// shows whatever the quantity.
				if (item.stock == 0) {
					// Each branch sets the label color and the total's visibility, because a
					// recycled row would otherwise keep the previous item's state.
					holder.quantityLabel.setText("Out of Stock");
					holder.quantityLabel.setTextColor(Color.RED);//text color
					holder.totalLabel.setVisibility(View.GONE);
				} else if (item.quantity > item.stock) {
					// With more ordered than in stock, the total covers the stock only. Quantity
					// 5, stock 3 and price "12.50" give 3 × 12.50 = 37.50, shown after the shop
					// currency, and the quantity turns orange. price is a string, so
					// Double.parseDouble throws NumberFormatException on a non-numeric value.
					holder.totalLabel.setText(String.format("%s%s", (new Object[]{app.shopInfo.currency, priceFormat.format((double)item.stock * Double.parseDouble(item.price))})));
					holder.totalLabel.setVisibility(View.VISIBLE);
					holder.quantityLabel.setTextColor(Color.parseColor("#FFA500"));//text color
				} else {
					// Fully in stock: quantity 2 at price "12.50" gives 25.00 after the currency.
					holder.totalLabel.setText(String.format("%s%s", (new Object[]{app.shopInfo.currency, priceFormat.format((double)item.quantity * Double.parseDouble(item.price))})));
					holder.totalLabel.setVisibility(View.VISIBLE);
					holder.quantityLabel.setTextColor(Color.BLACK);//text color
				}
				holder.totalLabel.setTextColor(ContextCompat.getColor(ReorderItemCheckActivity.this, R.color.red_dark_color));
				
				
				if (item.product.image != null) {
					// Clears the placeholder that a recycled row may have been given in the
					// no-image branch.
					holder.image.setDefaultImageResId(0);
					holder.image.setImageUrl(item.product.image.url, imageLoader);
				} else {
					// Without an image, the null URL clears any URL left on a recycled row, and
					// the placeholder is set both as the default and directly.
					holder.image.setDefaultImageResId(R.drawable.noimage_3column);
					holder.image.setImageUrl(null, imageLoader);
					holder.image.setImageResource(R.drawable.noimage_3column);
				}
				
				return convertView;
			} else if (groupPosition == 1) {
				ReorderConfirmHolder holder;
			
				// Same guard as for the item rows: only a view tagged with a ReorderConfirmHolder
				// is reused.
				if (convertView != null && convertView.getTag() instanceof ReorderConfirmHolder) holder = (ReorderConfirmHolder)convertView.getTag();
				else {
					convertView = this.inflater.inflate(R.layout.cell_reorder_confirm, parent, false);
					holder = new ReorderConfirmHolder();
					
					holder.confirmButton = (Button)convertView.findViewById(R.id.btnConfirm);
					holder.confirmButton.setTypeface(this.boldFont);
				}
				
				convertView.setTag(holder);
				// A new listener is set on every bind; it reads order.uuid when clicked.
				holder.confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Order.reorderItems(ReorderItemCheckActivity.this, order.uuid, tag, new Cart.CartCallback() {
							@Override
							public void onCart(Cart cart,
									List<CartItem> cartItems,
									List<Promotion> promotions,
									List<ShippingCountry> country, String memo,
									AppConfig remark, ApiError errorResponse) {
								if (errorResponse == null) {
									// The returned cart, items, promotions, shipping countries and
									// point setting are stored before ProductCartActivity starts;
									// finish removes this screen, so going back does not return to
									// it.
									MyApplication.cart = cart;
									MyApplication.cartItems = cartItems;
									MyApplication.promotions = promotions;
									MyApplication.shippingCountries = country;
									MyApplication.pointSetting = remark;
									
									// A non-null memo is shown as info along with the move to the
									// cart.
									if (memo != null) showInfo(memo);
									
									Intent intent = new Intent(ReorderItemCheckActivity.this, ProductCartActivity.class);
									startActivity(intent);
									finish();
								} else {
									// Codes are matched in order: the go-home code shows the
									// message and returns home, the member code opens the member
									// prompt, and any other code just shows the message.
									if (errorResponse.code.equals(app.goHomeErrorCode)) showMessageAndGoHome(errorResponse.message);
									else if (errorResponse.code.equals(app.memberErrorCode)) showMemberPrompt(errorResponse.message);
									else showInfo(errorResponse.message);
								}
							}
						});
					}
				});
				
				return convertView;
			} else return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null items list yields no rows instead of failing.
			if (groupPosition == 0) return items == null ? 0 : items.size();
			else if (groupPosition == 1) return 1;
			else return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// With no item in stock there is only one group, so the confirm button does not
			// appear.
			return hasBackorder ? 2 : 1;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		/**
		 * Expands each group whenever its header is drawn and returns an empty View, so no header
		 * shows and the child rows stay visible.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			((ExpandableListView) parent).expandGroup(groupPosition);
			return new View(ReorderItemCheckActivity.this);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
}
