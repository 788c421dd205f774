/*
 * Shows a single product's detail screen: an image gallery, name, code, price, description and
 * contact and add-to-cart buttons. The product comes either as a parcelable intent extra or is
 * fetched by reference id from onResume through loadProduct, whose callback stores it and calls
 * showProductDetail. showProductDetail fills the views and ends in updateCartButtons, which
 * compares stock fields with the cart items held in static MyApplication fields to choose between
 * an out-of-stock label and the shared addToCartListener. Adding to cart refreshes that global
 * cart state, the floating cart count and the buttons, then shows a timed notice. Phone calls go
 * through a CALL_PHONE permission request with code 9001 before dialing.
 */
package com.garronia.module.product_feed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFormatException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.app.common.util.ScreenUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Product;
import com.garronia.model.Promotion;
import com.garronia.model.RadioBanner;
import com.garronia.model.ShippingCountry;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.CartView;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.text.DecimalFormat;
import java.util.List;

public class Detail01Activity extends AbstractFragmentActivity {

	/**
	 * Swiped by the user; its touch listener stops the enclosing ScrollView from stealing
	 * horizontal drags.
	 */
	ViewPager pager;
	/**
	 * Bound to the pager in showProductDetail, after the gallery adapter is set.
	 */
	PageIndicator pageIndicator;
	private ScrollView scrollView;
	private TextView nameLabel;
	private TextView productCodeLabel;
	private TextView priceLabel;
	private TextView normalPriceLabel;
	private TextView descriptionLabel;
	private ContentWebView descriptionWebView;

	private CartView floatingCart;
	LinearLayout galleryContainer;

	/**
	 * Overwritten by the pager's touch listener with the coordinates of each ACTION_DOWN and
	 * ACTION_UP.
	 */
	Point touchDownPoint = new Point();
	Point touchUpPoint = new Point();

	private View priceLayout;

	private Product product;
	private ItemListPagerAdapter imageAdapter;
	/**
	 * Reference id used by loadProduct to fetch the product; a non-empty value also makes
	 * closeAction check whether this is the last activity in its task.
	 */
	private String refId;
	private View notificationView;
	private TextView notificationMessage;

	/**
	 * Built by phoneCall and read later by dialPhone, which may run only after the asynchronous
	 * permission result arrives.
	 */
	private String phoneUri;

	/**
	 * Inflated views are looked up, sized and themed here; onCreate calls this after
	 * setContentView and before the intent extras are read, so product is still null on that first
	 * pass.
	 */
	@Override
	@SuppressLint("NewApi")
	protected void setupLayout() {
		super.setupLayout();

		pager = this.findViewById(R.id.pager);
        galleryContainer = (LinearLayout) findViewById(R.id.galleryContainer);

		int screenWidth = ScreenUtils.getScreenWidth(this);
		ViewGroup.LayoutParams galleryParams = galleryContainer.getLayoutParams();
		// The gallery height is two thirds of the screen width, a 3:2 box; a 1080 px wide screen
		// gives 1080 / 1.5 = 720 px.
		galleryParams.height = (int)( (float) screenWidth / 1.5f);
		galleryContainer.setLayoutParams(galleryParams);

		notificationView = findViewById(R.id.viewNotification);
		notificationMessage = findViewById(R.id.lblNotiMessage);
		
		// The layout's indicator is a CirclePageIndicator, kept through the PageIndicator
		// interface.
		pageIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);

        // Webview
        descriptionWebView = findViewById(R.id.webViewDetail);
        descriptionWebView.setBackgroundColor(Color.TRANSPARENT);

        // The same banner tag is set again in onResume and in loadProduct once a product exists.
        if (product != null) {
            RadioBanner banner = new RadioBanner();
            banner.image = product.image;
            banner.title = product.name;
            descriptionWebView.setTag(banner);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            descriptionWebView.setLayerType(
                    View.LAYER_TYPE_NONE,
                    null
            );
        }

        // Every pager touch asks its parent not to intercept, so horizontal swipes reach the
        // ViewPager instead of scrolling the page; returning false leaves the event to the pager's
        // own handling.
        pager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow ScrollView to intercept touch events.
                v.getParent().requestDisallowInterceptTouchEvent(true);

                // Only down and up positions are recorded; move events are ignored.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchUpPoint = new Point((int) event.getX(), (int) event.getY());
                }
                return false;
            }
        });

		priceLayout = findViewById(R.id.priceLayout);
		nameLabel = findViewById(R.id.lblName);
		productCodeLabel = findViewById(R.id.lblProductCode);
		priceLabel = findViewById(R.id.lblPrice);
		normalPriceLabel = findViewById(R.id.lblNormalPrice);
		descriptionLabel = findViewById(R.id.lblDescription);
		TextView headDescriptionLabel = findViewById(R.id.lblHeadDescription);
		scrollView = findViewById(R.id.scrollView);

		Button contactButton = findViewById(R.id.btnContact);
		Button contactSalesButton = findViewById(R.id.btnContact2);
		Button addToCartButton = findViewById(R.id.btnAddToCart);
		Button addToCartButton2 = findViewById(R.id.btnAddToCart2);
		
		// One asset typeface is shared by all four buttons instead of being loaded once per
		// button.
		Typeface rp = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
		contactButton.setTypeface(rp);
		contactSalesButton.setTypeface(rp);
		addToCartButton.setTypeface(rp);
		addToCartButton2.setTypeface(rp);

		// Any touch that reaches the ScrollView turns interception back on, undoing the pager's
		// request so vertical scrolling works again.
		scrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Re-allow ScrollView to intercept touch events.
				findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);

				// Returning false lets the ScrollView still process the touch itself.
				return false;
			}
		});

		// Setting theme
		nameLabel.setTextColor(app.primaryTextColor);
		productCodeLabel.setTextColor(app.primaryTextColor);
		priceLabel.setTextColor(app.secondaryTextColor);
		descriptionLabel.setTextColor(app.secondaryTextColor);
		headDescriptionLabel.setTextColor(app.primaryTextColor);

		// Checking shop info
		if (app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null) {
			Intent intent = new Intent(Detail01Activity.this, SplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);			
		}
		
		// A contactShow of 0 hides the contact button; any other value shows it and puts the
		// shop's label on both contact buttons.
		if (app.shopInfo.contactShow == 0) {
			contactButton.setVisibility(View.GONE);
		} else {
			contactButton.setVisibility(View.VISIBLE);
			contactButton.setText(app.shopInfo.contactLabel);
			contactSalesButton.setText(app.shopInfo.contactLabel);
		}

		// The same flag decides in showProductDetail whether the description is loaded as HTML or
		// set as plain text, so only the filled view is shown.
		if (app.htmlDetailEnabled) {
			descriptionWebView.setVisibility(View.VISIBLE);
			descriptionLabel.setVisibility(View.GONE);
		} else {
			descriptionWebView.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Back goes through closeAction so a screen opened by reference id can relaunch the app
	 * instead of leaving an empty task.
	 */
	@Override
	public void onBackPressed() {
		closeAction(null);
	}

	/**
	 * Inflates the layout, reads the product or reference id from the intent, adds the floating
	 * cart and fetches the cart; the product itself is shown or loaded later in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_detail);
		screenTag = Detail01Activity.class.getSimpleName();

		// When splashRedirected is true, all setup after inflation is skipped.
		if (splashRedirected) {
			return;			
		}

		setupLayout();	
		setToolbarTitle(getString(R.string.product_detail));

		// A "product" extra takes priority over "ref_id"; with neither, both fields stay null and
		// onResume returns without showing anything.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("product")) {
				product = extras.getParcelable("product");
			} else {
				this.refId = extras.getString("ref_id");
			}
		}

		// Adding a floating cart
		if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
			floatingCart = new CartView(this);
			ViewGroup layout = findViewById(R.id.rootLayout);
			layout.addView(floatingCart);
		}

		// The fetched cart is stored in static MyApplication fields that other screens and
		// updateCartButtons read.
		Cart.getCart(this, false, this.screenTag, new Cart.CartCallback() {
			
			@Override
			public void onCart(Cart cart, List<CartItem> items, List<Promotion> promotions, List<ShippingCountry> categories, String errorMessage, AppConfig shopSettings, ApiError error) {
				if (error == null) {					
					MyApplication.cart = cart;
					MyApplication.cartItems = items;
					MyApplication.promotions = promotions;
					MyApplication.shippingCountries = categories;
					MyApplication.pointSetting = shopSettings;
					
					if (MyApplication.cart != null && floatingCart != null) {
						floatingCart.setTotalQuantity(MyApplication.cart.totalQuantity);
					}

				} else {
					// Errors are dispatched by code: the go-home code opens an exit dialog, the
					// member code a member prompt, and anything else a plain alert.
					if (error.code.equals(app.goHomeErrorCode)) {
						showExitDialog(error.message);
					} else {
						if (error.code.equals(app.memberErrorCode)) {
							showMemberPrompt(error.message);
						} else {						
							showAlert(error.message);
						}
					}
				}
			}
		});
	}
	
	/**
	 * A search item with id 1000, tinted with the theme's button color, is added;
	 * onOptionsItemSelected matches the same id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Drawable searchIcon = ContextCompat.getDrawable(this, R.drawable.action_search);		
		searchIcon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);		
		menu.add(0, 1000, 0, "Search").setIcon(searchIcon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The gallery adapter is refreshed before the activity is torn down, if a gallery was built.
	 */
	@Override
	public void onDestroy() {

		if (imageAdapter != null) {
			imageAdapter.refresh();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1000) {
			Intent intent = new Intent(this, ProductSearchActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 9001 is the code used in checkCallPermission; dialPhone runs whether or not the
		// permission was granted and rechecks it itself.
		if (requestCode == 9001) {
			this.dialPhone();
		}
	}
	
	/**
	 * Shows a product that is already held, then reloads it only when its live quantity matters,
	 * or loads it by reference id when none is held yet.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (splashRedirected) {
			return;
		}

		if (floatingCart != null) {
			floatingCart.enableDrag();
		}
		
		if (this.product != null) {
			// Update view
			trackScreen("Product Detail - " + product.name);

            if (product != null) {
                RadioBanner banner = new RadioBanner();
                banner.image = product.image;
                banner.title = product.name;
                descriptionWebView.setTag(banner);
            }

			showProductDetail();

			// With stockType 1 and stock 2 the product has a limited quantity, so its uuid becomes
			// refId and execution falls through to loadProduct for a fresh count; for example
			// stock 1 returns here without reloading.
			if (app.shopInfo.stockType == 1) {
				// For update quantity.
				if (product.stock == 2) {
					// Limit
					refId = product.uuid;
				} else {
					return;
				}
			} else {
				return;
			}
		} else if (refId == null || refId.equals("")) {
			return;
		} else {
			// Load product detail from refId
			this.scrollView.setVisibility(View.GONE);
		}

		// Reload product detail.
		loadProduct();
	}

	/**
	 * Reloads only while no product is held, such as after a failed load that showed a retry
	 * message.
	 */
	@Override
	public void refresh(View view) {
		if (this.product == null) {
			this.loadProduct();
		}
	}

	/**
	 * Screens opened without a reference id just finish; otherwise, when this is the only activity
	 * left in the task, the app restarts from the splash screen instead of closing to nothing.
	 */
	public void closeAction(View view) {
		if (refId == null ||
				refId.isEmpty()) {
			finish();
		} else {
			boolean goToHome = false;
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    		// Before API 21 the task is inspected through getRunningTasks, whose first entry is
    		// the current task; a count of 1 means this activity is alone in it.
    		if (Build.VERSION.SDK_INT < 21) {
    			List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(10);
    			if (tasks.get(0).numActivities == 1) {
    				goToHome = true;
    			}
    		} else {
    			// Checking by is it root
    			if (this.isTaskRoot()) {
    				goToHome = true;
    			}
    		}
			
			if (goToHome) {
				// This is the last activity of the task, so relaunch the app from the splash screen.
				Intent splashIntent = new Intent(this, SplashActivity.class);
				// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get just
				// CLEAR_TOP and NEW_TASK.
				if (Build.VERSION.SDK_INT < 11) {
					splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				
				startActivity(splashIntent);
			} else {
				finish();
			}
		}
	}

	/**
	 * Offers a call, an email, or both depending on which contact fields the shop has filled; with
	 * neither, a "cannot contact" message is shown.
	 */
	public void contactSales(View view) {
		boolean hasEmail = (app.shopInfo.email != null && !app.shopInfo.email.equals(""));
		boolean hasPhone = (app.shopInfo.telephone != null && !app.shopInfo.telephone.equals(""));

		if (hasEmail || hasPhone) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("Ask some question about this?");

			// With both available, calling is the positive button and email the neutral one; with
			// one, it becomes the positive button.
			if (hasEmail && hasPhone) {
				builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						phoneCall(null);
					}
				});
				
				builder.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMail(null);
					}
				});				
			} else if (hasEmail && !hasPhone) {
				builder.setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendMail(null);
					}
				});				
			} else if (!hasEmail && hasPhone) {
				builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						phoneCall(null);
					}
				});				
			} else {
				return;
			}
			
			builder.setNegativeButton(R.string.cancel, null);

			AlertDialog dialog = builder.create();
			dialog.show();
			
	        // Fonts are applied after show() so the dialog's message and button views exist to be
	        // looked up.
	        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
	        if (textView != null) {
				Typeface rp = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
	        	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
	        	textView.setTypeface(rp);
	        }
	        
	        // button1, button2 and button3 are the positive, negative and neutral buttons of an
	        // AlertDialog.
	        Button button1 = (Button) dialog.findViewById(android.R.id.button1);
	        Button button2 = (Button) dialog.findViewById(android.R.id.button2);
	        Button button3 = (Button) dialog.findViewById(android.R.id.button3);
	        
	        if (button1 != null) {
				Typeface rp = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
	    		button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				button1.setTypeface(rp);
	        }
	        
	        if (button2 != null) {
				Typeface rp = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
	    		button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				button2.setTypeface(rp);
	        }
	        
	        if (button3 != null) {
				Typeface rp = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
				button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
				button3.setTypeface(rp);
	        }
		} else {
			showMessage(getString(R.string.contact_sales_cannot), getString(R.string.try_again_please));
		}
	}

	/**
	 * Fills every product view from the current product and decides price, button and stock
	 * display; it does nothing when product is null.
	 */
	private void showProductDetail() {
		if (product == null) {
			return;
		}

		this.scrollView.setVisibility(View.VISIBLE);
		
		// Gallery
		if (product != null) {
			// Without a gallery list the pager keeps whatever adapter it already had.
			if (product.gallery != null) {
				imageAdapter = new ItemListPagerAdapter(getSupportFragmentManager(), this, product.gallery, product.fitImage);
				pager.setAdapter(imageAdapter);
			}
		}

		nameLabel.setText(product.name);
		productCodeLabel.setText(String.format("%s: %s", getString(R.string.product_code), product.code));
		
		// A missing, empty or zero promotion price shows the price as "-".
		if (product.pricePromotion == null || product.pricePromotion.isEmpty()
				|| Double.parseDouble(product.pricePromotion) == 0) {
			priceLabel.setText(String.format("%s: -", getString(R.string.price)));
			
			normalPriceLabel.setVisibility(View.INVISIBLE);
		} else {
			DecimalFormat decimalFormat = new DecimalFormat("###,###,###.00");
			priceLabel.setText(String.format("%s: %s%s", getString(R.string.price), app.shopInfo.currency, decimalFormat.format(Double.parseDouble(product.pricePromotion))));
			
			// The comparison is on the raw strings, so "100" and "100.00" count as different and
			// the struck-through normal price stays visible.
			if (product.pricePromotion.equals(product.price)) {
				normalPriceLabel.setVisibility(View.INVISIBLE);		
			}		
			
			// The normal price is always filled and struck through in this branch, even when it
			// was just hidden.
			normalPriceLabel.setText(String.format("(%s%s)", app.shopInfo.currency, decimalFormat.format(Double.parseDouble(product.price))));	
			normalPriceLabel.setPaintFlags(normalPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);			
		}
		
		// A showProductCode value of 1 shows the code line; any other value hides it.
		if (app.shopInfo.showProductCode == 1) {
			productCodeLabel.setVisibility(View.VISIBLE);
		} else {
			productCodeLabel.setVisibility(View.GONE);
		}
		
		if (app.htmlDetailEnabled) {
            WebSettings settings = descriptionWebView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();

            // Getting width
            int displayWidth;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                displayWidth = display.getWidth();
            }
            else {
                Point size = new Point();
                display.getSize(size);
                displayWidth = size.x;
            }

            // The description is wrapped in a full HTML page whose font-face rules point at the
            // bundled font files.
            String header = "<html> <head> " +
                            "<style type='text/css'> " +
                            "@font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } " +
                            "@font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } " +
                            "body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} " +
                            "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} " +
                            "</style></head><body>" +
                            product.description + "</body></html>";

            // The asset base URL lets the relative font URLs in the page resolve to files in the
            // app's assets.
            descriptionWebView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    header,
                    "text/html",
                    "utf-8",
                    null);

		} else {
		    descriptionLabel.setText(product.description);
		}
		
		pageIndicator.setViewPager(pager);

		// The price row is shown only when pricePromotion parses to a number above zero; "0", "-5"
		// or a null value all count as free, while "12.00" shows it.
		boolean isFree = true;
		
		if (product.pricePromotion != null) {
			try {
				if (!(Double.parseDouble(product.pricePromotion) <= 0.0)) {
					isFree = false;
				}
			} catch(NumberFormatException ex) {
				ex.printStackTrace();
				isFree = true;
			}
		}

		if (isFree) {
			// The product is free.
			priceLayout.setVisibility(View.GONE);
		} else {
			priceLayout.setVisibility(View.VISIBLE);
		}

		// Contact and cart buttons visibility
		if ((app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) && app.shopInfo.contactShow == 1) {
			findViewById(R.id.viewBothButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
		} else if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
			findViewById(R.id.viewAddToCartButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		} else if (app.shopInfo.contactShow == 1) {
			findViewById(R.id.viewContactButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		}

		updateCartButtons();
	}
	
	/**
	 * Labels both add-to-cart buttons and attaches or removes their click listener according to
	 * stock rules and the quantity already in the cart.
	 */
	private void updateCartButtons() {
		if (app.shopInfo.stockType == 1) {
			// stock 0, or stock 2 with quantity 0, means nothing can be added; removing the
			// listeners makes the buttons ignore clicks.
			if (product.stock == 0 || (product.stock == 2 && product.quantity == 0)) {
				((Button) findViewById(R.id.btnAddToCart)).setText(R.string.out_of_stock);
				((Button) findViewById(R.id.btnAddToCart2)).setText(R.string.out_of_stock);

				((Button) findViewById(R.id.btnAddToCart)).setOnClickListener(null);
				((Button) findViewById(R.id.btnAddToCart2)).setOnClickListener(null);

				return ;
			}
		}

		// Checking stock of product that is already at cart.
		boolean outOfStock = false;
		// For limited-stock products the quantity already in the cart is subtracted; with quantity
		// 5 and 5 in the cart, 5 - 5 = 0 marks it out of stock, while 3 in the cart leaves 2 and
		// keeps it available.
		if (MyApplication.cartItems != null) {
			if (app.shopInfo.stockType == 1 && product.stock == 2) {
				for (int i = 0; i < MyApplication.cartItems.size(); i++) {
					CartItem item = MyApplication.cartItems.get(i);

					if (product.uuid.equals(item.productUuid)) {
						if ((product.quantity - item.quantity) <= 0) {
							((Button) findViewById(R.id.btnAddToCart)).setText(R.string.out_of_stock);
							((Button) findViewById(R.id.btnAddToCart2)).setText(R.string.out_of_stock);

							((Button) findViewById(R.id.btnAddToCart)).setOnClickListener(null);
							((Button) findViewById(R.id.btnAddToCart2)).setOnClickListener(null);

							outOfStock = true;
							break;
						}
					}
				}
			}
		}

		// Otherwise the label follows quotation mode and the listener is attached again, which
		// restores buttons that an earlier pass had disabled.
		if (!outOfStock) {
			if (MyApplication.getInstance().shopInfo.enableQuotation == 1) {
				((Button) findViewById(R.id.btnAddToCart)).setText(R.string.add_to_list);
				((Button) findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_list);
			} else {
				((Button) findViewById(R.id.btnAddToCart)).setText(R.string.add_to_cart);
				((Button) findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_cart);
			}

			((Button) findViewById(R.id.btnAddToCart)).setOnClickListener(this.addToCartListener);
			((Button) findViewById(R.id.btnAddToCart2)).setOnClickListener(this.addToCartListener);
		}
	}
	
	/**
	 * Fetches the product for refId; on success the result replaces product and the view is
	 * rebuilt, and on failure the go-home code opens an exit dialog while other errors show a
	 * retry message that refresh can act on.
	 */
	private void loadProduct() {

		Product.loadProductById(this, refId, screenTag, new Product.ProductCallback() {
			@Override
			public void onResult(Product productResult, ApiError error) {
				if (error == null) {
					product = productResult;

					if (product != null) {
						RadioBanner banner = new RadioBanner();
						banner.image = product.image;
						banner.title = product.name;
						descriptionWebView.setTag(banner);

						trackScreen("Product Detail - " + product.name);
					}

					// Update view
					showProductDetail();
				} else {
					if (error.code.equals(app.goHomeErrorCode)) {
						showExitDialog(error.message);
					} else {
						showRetryMessage(error.message);
					}
				}
			}
		});
	}

	/**
	 * Stores the tel: URI before the permission check because dialing may happen later in the
	 * permission callback.
	 */
	public void phoneCall(View view) {
		this.phoneUri = "tel:" + app.shopInfo.telephone;

		this.checkCallPermission();
	}

	/**
	 * Checks the call phone permission and requests it if it's not granted,
	 * otherwise dials right away.
	 */
	private void checkCallPermission() {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The code 9001 is what onRequestPermissionsResult matches to resume dialing.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CALL_PHONE},
					9001);
		} else {
			dialPhone();
		}
	}

	/**
	 * ACTION_CALL dials directly and needs CALL_PHONE, so the permission is checked again here; a
	 * denial or any exception while starting the call shows a toast instead.
	 */
	private void dialPhone() {
		try {
			logAnalyticsEvent("ui_action", "product_calling", product.name);
			
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(this.phoneUri));

			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
					!= PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
			} else {
				startActivity(intent);
			}
		} catch (Exception ex) {
			Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ACTION_SENDTO with a mailto URI offers only apps that handle email, with the product name in
	 * the subject and body.
	 */
	public void sendMail(View view) {
		logAnalyticsEvent("ui_action", "product_email", product.name);
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", app.shopInfo.email, null));

		mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Item Name: " + product.name);
		mailIntent.putExtra(Intent.EXTRA_TEXT, "Give me more information about this " + product.name);

		// Launch intent
		startActivity(Intent.createChooser(mailIntent, "Send email..."));
	}

	/**
	 * Shared by both add-to-cart buttons; it adds the product, then refreshes global cart state,
	 * the buttons and the floating cart, and plays feedback when the server returns no message.
	 */
	private View.OnClickListener addToCartListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {		
			// The same out-of-stock rule as updateCartButtons stops the add.
			if (app.shopInfo.stockType == 1) {
				if (product.stock == 0 || (product.stock == 2 && product.quantity == 0)) {
					return ;
				}
			}

			if (app.shopInfo.enableQuotation == 1) {
				logAnalyticsEvent("ui_action", "add_to_list", product.name);
			} else {
				logAnalyticsEvent("ui_action", "add_to_cart", product.name);
			}

			// This local refId hides the field; shops below version 6 identify products by the
			// numeric productId, later ones by uuid.
			final String refId;

			if (app.shopInfo.version < 6) {
				refId = product.productId + "";
			} else {
				refId = product.uuid;
			}

			Cart.CartCallback callback = new Cart.CartCallback() {
						
				@Override
				public void onCart(Cart cart, List<CartItem> items, List<Promotion> promotions, List<ShippingCountry> categories, String errorMessage, AppConfig shopSettings, ApiError error) {
					if (error == null) {		
						
						MyApplication.cart = cart;
						MyApplication.cartItems = items;
						MyApplication.promotions = promotions;
						MyApplication.shippingCountries = categories;
						MyApplication.pointSetting = shopSettings;
						// updateCartButtons runs after the cart lists are replaced so the stock
						// check sees the new quantities.
						if (MyApplication.cart != null) {
							floatingCart.setTotalQuantity(MyApplication.cart.totalQuantity);
						}

						updateCartButtons();
						
						// A non-null errorMessage with no ApiError is shown as an alert in place
						// of the success sound and notice.
						if (errorMessage != null) {
							showAlert(errorMessage);
						} else {
							// Play click sound
				            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.click_sound);
				            // The player releases itself on completion, since no field keeps a
				            // reference to it.
				            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				                @Override
				                public void onCompletion(MediaPlayer player) {
				                    player.release();
				                }
				            });
				            mp.start();

                            // Show notification
                            if (app.shopInfo.enableQuotation == 1) {
                                notificationMessage.setText(String.format("%s %s", product.name, getString(R.string.product_was_add_to_list)));
                            } else {
                                notificationMessage.setText(String.format("%s %s", product.name, getString(R.string.product_was_add_to_cart)));
                            }

							// The notice is hidden again after 4000 ms by a delayed runnable.
							notificationView.setVisibility(View.VISIBLE);
							// 4 seconds
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {

									// hide your notification with android.view.View.GONE
									notificationView.setVisibility(View.GONE);

								}
							}, 4000L);

							// The floating cart shakes until a second runnable clears the
							// animation after 2000 ms.
							Animation shake = AnimationUtils.loadAnimation(Detail01Activity.this, R.anim.shake);
							floatingCart.startAnimation(shake);

							// 2 seconds
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {

									// stop shaking the floating cart
									floatingCart.clearAnimation();
								}
							}, 2000L);
						}						
					} else {
						if (error.code.equals(app.goHomeErrorCode)) {
							showExitDialog(error.message);
						} else {
							if (error.code.equals(app.memberErrorCode)) {
								showMemberPrompt(error.message);
							} else {							
								showAlert(error.message);
							}
						}
					}
				}
			};

			// The reference chosen above and this screen's tag are passed along; the result
			// arrives in the callback built above.
			Cart.addToCart(Detail01Activity.this,
					"", refId, -1, Detail01Activity.this.screenTag, callback);
		}
	};
}
