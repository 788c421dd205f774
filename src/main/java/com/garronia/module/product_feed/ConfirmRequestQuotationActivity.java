/*
 * Final step of requesting a quotation from the shared cart. onCreate checks that MyApplication
 * holds a non-empty cart and that an attention item came in the "attention" extra, then
 * setupToolbar shows that item's details, the item count and a total price. The confirm button
 * requires a name in the input and asks for confirmation. submitQuotation then sends the attention
 * uuid and that name through Cart.requestQuotation. On success the shared cart, items and
 * promotions are reset and QuotationSuccessActivity receives the quotation. Back actions ask
 * before returning to QuotationAttentionListActivity.
 */
package com.garronia.module.product_feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.AttentionItem;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Promotion;
import com.garronia.model.Quotation;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ConfirmRequestQuotationActivity extends AbstractActivity
{
	/**
	 * Bound in setupToolbar; requestQuotationAction and submitQuotation both read it, so
	 * setupToolbar must have run first.
	 */
	private EditText       nameInput;
	/**
	 * Taken from the "attention" extra in onCreate before setupToolbar reads it; null until then.
	 */
	private AttentionItem attention;
	
	/**
	 * Returns to the attention list and closes this screen.
	 */
	private void backToAttentionList()
	{
		Intent intent = new Intent(this, QuotationAttentionListActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * On success, the shared cart state is cleared first so the cart starts empty. On error,
	 * go-home and member codes get their own prompts. "7003" and "7004" lead back to the cart once
	 * the alert is dismissed. Any other code leaves this screen open with a message.
	 */
	private void submitQuotation()
	{
		Cart.requestQuotation(this, attention.uuid, nameInput.getText().toString(), tag, new Cart.QuotationCallback()
		{
			@Override
			public void onResult(final Quotation rfq, ApiError apiError)
			{
				if (apiError == null)
				{
					MyApplication.cart = null;
					MyApplication.cartItems = new ArrayList<CartItem>();
					MyApplication.promotions = new ArrayList<Promotion>();

					Intent intent = new Intent(ConfirmRequestQuotationActivity.this, QuotationSuccessActivity.class);
					intent.putExtra("quotation", rfq);
					startActivity(intent);
					finish();
				}else{
					if(apiError.code.equals(app.goHomeErrorCode)){
						showMessageAndGoHome(apiError.message);
					}else if(apiError.code.equals(app.memberErrorCode)){
						showMemberPrompt(apiError.message);
					}else if(apiError.code.equals("7003") || apiError.code.equals("7004")){
						showAlertDialog(getString(R.string.quotation_confirm_failed), apiError.message, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								Intent intent = new Intent(ConfirmRequestQuotationActivity.this, ProductCartActivity.class);
								startActivity(intent);
								finish();
							}
						});
					}else{
						showMessage(getString(R.string.quotation_confirm_failed), apiError.message);
					}
				}
			}
		});
	}

	public void backAction(View v)
	{
		onBackPressed();
	}

	@Override
	protected void setupToolbar()
	{
		super.setupToolbar();

		TextView lblNameField         = (TextView) findViewById(R.id.lblNameField);
		TextView lblAttentionDetail   = (TextView) findViewById(R.id.lblAttentionDetail);
		TextView lblTotalPrice        = (TextView) findViewById(R.id.lblTotalPrice);
		TextView lblTotalItem         = (TextView) findViewById(R.id.lblTotalItem);

		// API 24 and later use the fromHtml overload that takes flags; older versions only have
		// the single-argument form. The red asterisk marks the name as required, which
		// requestQuotationAction enforces.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			lblNameField.setText(Html.fromHtml(getString(R.string.quotation_name_field) + " <font color='red'>*</font>", Html.FROM_HTML_MODE_COMPACT));
		} else {
			lblNameField.setText(Html.fromHtml(getString(R.string.quotation_name_field) + " <font color='red'>*</font>"));
		}

		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		ImageView btnConfirm = (ImageView) findViewById(R.id.btnConfirm);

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
				requestQuotationAction(null);
			}
		});

		// Name
		String details = this.attention.name;

		// Tax ID
		if(this.attention.taxId != null && !this.attention.taxId.equals("")) {
			// Each present field starts a new line after the name, e.g. name "Shop" with tax ID
			// "123" and a telephone gives "Shop", "Tax ID: 123" and the telephone on three lines;
			// null or empty fields add nothing.
			details += System.getProperty("line.separator") + "Tax ID: " + this.attention.taxId;
		}

		// address
		if(this.attention.address != null && !this.attention.address.equals("")) {
			details += System.getProperty("line.separator") + this.attention.address;
		}

		// email
		if(this.attention.email != null && !this.attention.email.equals("")) {
			details += System.getProperty("line.separator") + this.attention.email;
		}

		// telephone
		if(this.attention.telephone != null && !this.attention.telephone.equals("")) {
			details += System.getProperty("line.separator") + this.attention.telephone;
		}

		lblAttentionDetail.setText(details);

		nameInput = (EditText) findViewById(R.id.txtName);

		int menuItemCount = MyApplication.cartItems.size();
		double totalPrice = 0;
		int totalItem = 0;

		// Sums price times quantity for each line, e.g. "8.00" with quantity 2 adds 16.0 to the
		// total and 2 to the item count.
		for (int i = 0; i < menuItemCount; i++)
		{
			CartItem cartItem = MyApplication.cartItems.get(i);
			totalPrice += (Double.parseDouble(cartItem.product.price) * (double)cartItem.quantity);
			totalItem  += cartItem.quantity;
		}

		lblTotalItem.setText(String.valueOf(totalItem));

		int promotionCount = MyApplication.promotions.size();
		// Only the first promotion whose id equals the cart's shipping method adds its cost; with
		// no match the total is unchanged.
		for(int i=0; i<promotionCount; i++)
		{
			Promotion promotion = MyApplication.promotions.get(i);
			if(promotion.id == MyApplication.cart.shippingMethod){
				totalPrice += (double)promotion.cost;
				break;
			}
		}

		// Points give a whole-unit discount only when points and rate are both positive; the int
		// cast drops fractions, e.g. 150 points at rate 100 give 1.
		int dollarAmount = 0;
		if(MyApplication.cart.pointRedeem > 0 && MyApplication.pointSetting.getPointRate() > 0){
			dollarAmount = (int)(MyApplication.cart.pointRedeem / MyApplication.pointSetting.getPointRate());
		}

		// Grouping and two decimals are applied, e.g. 1234.5 becomes "1,234.50", shown after the
		// shop's currency.
		DecimalFormat format = new DecimalFormat("###,###,###.00");
		lblTotalPrice.setText(String.format("%s%s", app.shopInfo.currency, format.format(totalPrice - (double)dollarAmount)));
	}

	@Override
	public void onBackPressed()
	{
		showConfirm(getString(R.string.cart_back_to_review_attention_ask), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				backToAttentionList();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_quotation);

		tag = ConfirmRequestQuotationActivity.class.getSimpleName();

		// Returns early when the base class has already redirected to the splash screen.
		if(redirectedToSplash) return;

		Bundle extras = getIntent().getExtras();

		// With no cart or no items there is nothing to quote, so the cart screen opens instead.
		if(MyApplication.cart == null || MyApplication.cartItems == null || MyApplication.cartItems.size() <= 0){
			startActivity(new Intent(this, ProductCartActivity.class));
			finish();
			return;
		}

		// Without an attention item the user sees an error and is sent back to pick one, and
		// setupToolbar is skipped.
		if(extras.containsKey("attention")){
			attention   = extras.getParcelable("attention");
		}else{
			showMessage(getString(R.string.error_invalid_quotation_attention), getString(R.string.error_invalid_quotation_attention_desc));
			backToAttentionList();
			return;
		}
		
		setupToolbar();
		setToolbarTitle(getString(R.string.quotation_confirm));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item is consumed by returning true; only home triggers an action.
		if (item.getItemId() == android.R.id.home) onBackPressed();
		return true;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setAnalyticsScreen("Confirm requesting a quotation");
	}

	public void requestQuotationAction(View v) {

		// isEmpty is true only for null or zero length, so a name made only of spaces passes this
		// check and is sent.
		if (TextUtils.isEmpty(nameInput.getText())) {
			showInfo(getString(R.string.quotation_name_required));
			return;
		}

		showConfirm(getString(R.string.quotation_confirm_ask), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				submitQuotation();
			}
		});
	}
}
