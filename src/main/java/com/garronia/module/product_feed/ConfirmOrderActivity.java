/*
 * Final checkout step for an order. onCreate checks that the shared cart in MyApplication has
 * items and that a shipping address came in the intent extras, then setupToolbar fills the screen
 * with that address, the item count and a total price. The confirm button asks for confirmation,
 * then submitOrder sends the address id and the typed message through Cart.confirmOrder. On
 * success the shared cart, items and promotions are reset and OrderSuccessActivity receives the
 * order. The back button and the toolbar home item both ask before returning to
 * ShippingAddressListActivity.
 */
package com.garronia.module.product_feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Address2;
import com.garronia.model.ApiError;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Order;
import com.garronia.model.Promotion;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ConfirmOrderActivity extends AbstractActivity
{
	/**
	 * Bound in setupToolbar; submitOrder reads its text, so setupToolbar must have run first.
	 */
	private EditText       messageInput;
	/**
	 * Read from the "shipping_address" extra in onCreate before setupToolbar uses it; null until
	 * then.
	 */
	private Address2 shippingAddress;
	
	/**
	 * Returns to the shipping address list and closes this screen.
	 */
	private void backToShippingAddresses()
	{
		Intent intent = new Intent(this, ShippingAddressListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * On success, the shared cart state is cleared so a later visit starts empty. On error, codes
	 * equal to the app's go-home or member codes get their own prompts. "7003" and "7004" show an
	 * alert whose button reopens the cart. Any other code shows a plain message and keeps this
	 * screen open.
	 */
	private void submitOrder()
	{
		String shippingAddressId;

		// Shops below version 6 get the numeric id as a string, e.g. id 42 becomes "42"; version 6
		// and up get the uuid instead.
		if(app.shopInfo.version < 6) {
			shippingAddressId = String.valueOf(shippingAddress.id);
		}else{
			shippingAddressId = shippingAddress.uuid;
		}

		Cart.confirmOrder(this, shippingAddressId, messageInput.getText().toString(), tag, new Cart.OrderCallback()
		{
			@Override
			public void onResult(final Order order, ApiError apiError)
			{
				if (apiError == null)
				{
					MyApplication.cart = null;
					MyApplication.cartItems = new ArrayList<CartItem>();
					MyApplication.promotions = new ArrayList<Promotion>();

					Intent intent = new Intent(ConfirmOrderActivity.this, OrderSuccessActivity.class);
					intent.putExtra("order", order);
					startActivity(intent);
					finish();
				}else{
					if(apiError.code.equals(app.goHomeErrorCode)){
						showMessageAndGoHome(apiError.message);
					}else if(apiError.code.equals(app.memberErrorCode)){
						showMemberPrompt(apiError.message);
					}else if(apiError.code.equals("7003") || apiError.code.equals("7004")){
						showAlertDialog(getString(R.string.order_confirm_failed), apiError.message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								Intent intent = new Intent(ConfirmOrderActivity.this, ProductCartActivity.class);
								startActivity(intent);
								finish();
							}
						});
					}else{
						showMessage(getString(R.string.order_confirm_failed), apiError.message);
					}
				}
			}
		});
	}

	public void backAction(View v)
	{
		onBackPressed();
	}

	/**
	 * Beyond the toolbar, this fills every label from shippingAddress and the shared cart, so
	 * shippingAddress must be set first, which onCreate does.
	 */
	@Override
	protected void setupToolbar()
	{
		super.setupToolbar();

		TextView lblName          = (TextView) findViewById(R.id.lblName);
		TextView lblEmail         = (TextView) findViewById(R.id.lblEmail);
		TextView lblTelephone     = (TextView) findViewById(R.id.lblTelephone);
		TextView lblAddress       = (TextView) findViewById(R.id.lblAddress);
		TextView lblTotalPrice    = (TextView) findViewById(R.id.lblTotalPrice);
		TextView lblTotalItem     = (TextView) findViewById(R.id.lblTotalItem);
		ImageView btnBack         = (ImageView) findViewById(R.id.btnBack);
		ImageView btnConfirm      = (ImageView) findViewById(R.id.btnConfirm);

		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backAction(null);
			}
		});

		btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sendOrderAction(null);
			}
		});

		lblName.setText(this.shippingAddress.name);
		lblEmail.setText(this.shippingAddress.email);
		lblTelephone.setText(this.shippingAddress.telephone);
		lblAddress.setText(this.shippingAddress.address);

		messageInput = (EditText) findViewById(R.id.txtMessage);

		int menuItemCount = MyApplication.cartItems.size();
		double totalPrice = 0;
		int totalItem = 0;

		// Each line adds price times quantity, e.g. price "12.50" with quantity 3 adds 37.5 to the
		// total and 3 to the item count; a price that is not a number makes parseDouble throw.
		for (int i = 0; i < menuItemCount; i++)
		{
			CartItem cartItem = MyApplication.cartItems.get(i);
			totalPrice += (Double.parseDouble(cartItem.product.price) * (double)cartItem.quantity);
			totalItem  += cartItem.quantity;
		}

		lblTotalItem.setText(String.valueOf(totalItem));

		int promotionCount = MyApplication.promotions.size();
		// Adds the cost of the first promotion whose id equals the cart's shipping method, then
		// stops; with no match nothing is added.
		for(int i=0; i<promotionCount; i++)
		{
			Promotion promotion = MyApplication.promotions.get(i);
			if(promotion.id == MyApplication.cart.shippingMethod){
				totalPrice += (double)promotion.cost;
				break;
			}
		}

		// Redeemed points become a whole-unit discount only when both points and rate are
		// positive; the int cast drops any fraction, e.g. 250 points at rate 100 give 2.
		int dollarAmount = 0;
		if(MyApplication.cart.pointRedeem > 0 && MyApplication.pointSetting.getPointRate() > 0){
			dollarAmount = (int)(MyApplication.cart.pointRedeem / MyApplication.pointSetting.getPointRate());
		}

		// With "###,###,##0.00" a total below 1 keeps its leading zero, e.g. 0.5 becomes "0.50".
		DecimalFormat format = new DecimalFormat("###,###,##0.00");
		// Prints the currency followed by the formatted net amount, e.g. a total of 1234.5 less a
		// discount of 2 shows "1,232.50" after the currency.
		lblTotalPrice.setText(String.format("%s%s", app.shopInfo.currency, format.format(totalPrice - (double)dollarAmount)));
	}

	@Override
	public void onBackPressed()
	{
		showConfirm(getString(R.string.cart_back_to_review_address_ask), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				backToShippingAddresses();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);

		tag = ConfirmOrderActivity.class.getSimpleName();

		// Stops here when the base class has sent the user to the splash screen, leaving the rest
		// of setup undone.
		if(redirectedToSplash) return;

		Bundle extras = getIntent().getExtras();

		// A missing or empty cart leaves nothing to confirm, so the cart screen opens instead.
		if(MyApplication.cart == null || MyApplication.cartItems == null || MyApplication.cartItems.size() <= 0){
			startActivity(new Intent(this, ProductCartActivity.class));
			finish();
			return;
		}

		if(extras.containsKey("shipping_address")){
			shippingAddress   = extras.getParcelable("shipping_address");
		}else{
			showMessage(getString(R.string.error_invalid_shipping_address), getString(R.string.error_invalid_shipping_address_desc));
			backToShippingAddresses();
			return;
		}
		
		setupToolbar();
		setToolbarTitle(getString(R.string.order_confirm));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for every item, so no menu item reaches other handlers; only home does
		// anything.
		if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setAnalyticsScreen("Confirm Order - Checkout Cart");
	}

	/**
	 * Reached from the confirm button; nothing is sent until the user accepts the dialog.
	 */
	public void sendOrderAction(View v) {
		showConfirm(getString(R.string.order_confirm_ask), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				submitOrder();
			}
		});
	}
}
