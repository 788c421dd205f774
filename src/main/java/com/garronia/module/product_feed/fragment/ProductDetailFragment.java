/*
 * Shows one product's detail screen: an image gallery, name, code, prices, a description as HTML
 * or plain text, and cart and contact actions. onCreateView inflates the layout, takes the product
 * from the arguments, binds views in applyTiledBackground, reloads the product through
 * loadProduct, which then calls showProduct, and fetches the cart for the floating badge. Cart
 * state lives in static MyApplication fields, which the getCart and addToCart callbacks write and
 * updateCartButtons reads. Settings in app.shopInfo choose which buttons, labels and price rows
 * appear. The contact dialog starts a phone call or an email chooser.
 */
package com.garronia.module.product_feed.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFormatException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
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
import com.garronia.base.BaseFragment;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Product;
import com.garronia.model.Promotion;
import com.garronia.model.RadioBanner;
import com.garronia.model.ShippingCountry;
import com.garronia.view.CartView;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

/**
 * Relies on rootView, app and the logging, tracking and message helpers inherited from
 * BaseFragment, so rootView must be inflated before any view lookup here.
 */
public class ProductDetailFragment extends BaseFragment {
    ViewPager galleryPager;
    PageIndicator pageIndicator;
    private ScrollView scrollView;
    private ContentWebView descriptionWebView;
    private TextView descriptionLabel;
    private TextView priceLabel;
    private TextView normalPriceLabel;
    private TextView productCodeLabel;
    private TextView nameLabel;
    private ItemListPagerAdapter productImageAdapter;
    private CartView cartNotificationView;
    private View notificationView;
    private TextView notificationMessage;
    /**
     * Set from the arguments, or from saved state in onCreate, and then replaced by the server
     * copy in loadProduct. updateCartButtons, the click listeners and onEmailClick read it without
     * a null check, so they expect it to be set.
     */
    private Product product;
    private LinearLayout galleryContainer;
    /**
     * Holds the "tel:" URI built by onCallClick, so that callPhone can still read it after a
     * permission request round trip through onRequestPermissionsResult.
     */
    private String phoneNumber;
    private View priceLayout;
    /**
     * Passed as the tag argument to Product.loadProductById, Cart.addToCart and Cart.getCart.
     */
    protected String logTag = ProductDetailFragment.class.getSimpleName();
    /**
     * Replaced on each ACTION_DOWN seen by the gallery pager's touch listener, with coordinates
     * relative to the pager and truncated to int.
     */
    Point touchDownPoint = new Point();

    /**
     * Replaced on each ACTION_UP seen by the gallery pager's touch listener, in the same way as
     * touchDownPoint.
     */
    Point touchUpPoint = new Point();

    /**
     * Reloads the current product from the server and, on success, hands the result to
     * showProduct. Errors either leave the screen or offer a retry, depending on the error code.
     */
    private void loadProduct() {
        String uuId = product.uuid;
        // The lookup key depends on the shop version: for version 5 and a productId of 42 the key
        // becomes "42", while version 6 or higher uses product.uuid unchanged.
        if (app.shopInfo.version < 6){
            uuId = String.valueOf(product.productId);
        }
        Log.i("TAG_DEBUG", "INFO UUID: " + uuId);
        Product.loadProductById(getContext(), uuId, logTag, new Product.ProductCallback() {
            @Override
            public void onResult(Product selectedProduct, ApiError error) {
                if (error == null) {
                    // The server copy replaces the current product even when it is null;
                    // showProduct then returns early and leaves the views as they were.
                    product = selectedProduct;
                    if (product != null) {
                        // The banner carries the fresh image and name as the web view's tag, in
                        // the same way applyTiledBackground does for the product from the
                        // arguments.
                        RadioBanner banner = new RadioBanner();
                        banner.image = product.image;
                        banner.title = product.name;

                        descriptionWebView.setTag(banner);
                        trackScreen("Product Detail - " + product.name);
                    }
                    showProduct();
                } else {
                    // Only the configured go-home code ends the screen; any other error code leads
                    // to a retry prompt.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * Fills every view from the current product and the shop settings, then sets the add-to-cart
     * buttons through updateCartButtons. Returns without changes while there is no product.
     */
    private void showProduct() {
        if (product == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);

        if (product != null && product.gallery != null) {
            // A new adapter is built on each call, so a reload shows the refreshed gallery with
            // its fitImage setting.
            productImageAdapter = new ItemListPagerAdapter(getChildFragmentManager(),
                    getActivity(), product.gallery, product.fitImage);
            galleryPager.setAdapter(productImageAdapter);

        }
        nameLabel.setText(product.name);
        // Joins the localized label and the code with ": ", for example a code of A-100 after the
        // label text.
        productCodeLabel.setText(String.format("%s: %s", getString(R.string.product_code), product.code));

        // A promotion price that is missing, empty or parses to exactly zero is shown as a dash and
        // the struck-through normal price is hidden. Any other value, including a negative one,
        // goes through the formatter below.
        if (product.pricePromotion == null || product.pricePromotion.isEmpty()
                || Double.parseDouble(product.pricePromotion) == 0) {
            priceLabel.setText(String.format("%s: -", getString(R.string.price)));
            normalPriceLabel.setVisibility(View.INVISIBLE);
        } else {
            // In an English locale a promotion price of "1234.5" is shown as 1,234.50 after the
            // shop currency prefix.
            NumberFormat formatter = new DecimalFormat("###,###,###.00");
            priceLabel.setText(String.format("%s: %s%s", getString(R.string.price),
                    app.shopInfo.currency, formatter.format(Double.parseDouble(product.pricePromotion))));
            // This compares the raw strings, so "100" and "100.00" count as different and the
            // normal price label stays as it was.
            if(product.pricePromotion.equals(product.price)){
                normalPriceLabel.setVisibility(View.INVISIBLE);
            }
            normalPriceLabel.setText(String.format("(%s%s)", app.shopInfo.currency,
                    formatter.format(Double.parseDouble(product.price))));
            // The strike-through flag is OR-ed into the existing paint flags, so the other flags
            // are kept.
            normalPriceLabel.setPaintFlags(normalPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // Any value other than 1 hides the product code row completely (GONE) rather than leaving
        // blank space.
        if (app.shopInfo.showProductCode == 1) {
            productCodeLabel.setVisibility(View.VISIBLE);
        } else {
            productCodeLabel.setVisibility(View.GONE);
        }

        // Show the description as HTML or as plain text.
        if (app.htmlDetailEnabled) {
            // Screen width is measured but not used
            WebSettings settings = descriptionWebView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            int widthInDp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                widthInDp = size.x;
            } else {
                widthInDp = display.getWidth();
            }
            // The description is placed inside a body that declares the regular and bold Noto Sans
            // Thai faces under one family name, so that bold markup in the description picks the
            // bold file.
            String text = "<html> <head> " +
                    "<style " +
                    "type='text/css'> " +
                    "@font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; " +
                    "src: url('NotoSansThai-Regular.ttf' ); } " +
                    "@font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; " +
                    "src: url('NotoSansThai-Bold.ttf' ); } " +
                    "body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; " +
                    "line-height: 1.2em; " +
                    "font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;" +
                    "}" +
                    " </style>" +
                    "</head>" +
                    "<body>" + product.description +
                    "</body>" +
                    "</html>";
            // The asset base URL lets the relative url('NotoSansThai-...ttf') references in the
            // style block resolve to files in the app's assets folder.
            descriptionWebView.loadDataWithBaseURL("file:///android_asset/", text, "text/html", "utf-8", null);
        } else {
            descriptionLabel.setText(product.description);
        }

        // The indicator is attached after the adapter is set so that it reads the current page
        // count.
        pageIndicator.setViewPager(galleryPager);

        // Decides whether the price row is shown at all. For example, null gives true, "12.5"
        // gives false, "0" or "-3" gives true, and "" or "abc" fail to parse and give true.
        boolean isPriceNull = true;

        if(product.pricePromotion != null){
            try {
                double priceValue = Double.parseDouble(product.pricePromotion);
                if(priceValue <= 0){
                    isPriceNull = true;
                } else {
                    isPriceNull = false;
                }
            } catch (NumberFormatException e){
                e.printStackTrace();
                isPriceNull = true;
            }
        }


        // Hide the price row when there is no price
        if (isPriceNull) {
            priceLayout.setVisibility(View.GONE);
        } else {
            priceLayout.setVisibility(View.VISIBLE);
        }

        // Chooses the single action row to show. With cart or quotation enabled and contactShow 1,
        // only viewBothButton is shown; with cart or quotation and no contact, only
        // viewAddToCartButton; with neither and contactShow 1, only viewContactButton; with
        // neither and no contact, no row.
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            if (app.shopInfo.contactShow == 1) {
                // Both of them
                rootView.findViewById(R.id.viewBothButton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.viewContactButton).setVisibility(View.GONE);
                rootView.findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
            } else {
                // Just add to cart
                rootView.findViewById(R.id.viewAddToCartButton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.viewContactButton).setVisibility(View.GONE);
                rootView.findViewById(R.id.viewBothButton).setVisibility(View.GONE);
            }
        } else {
            if (app.shopInfo.contactShow == 1) {
                // Just contact
                rootView.findViewById(R.id.viewContactButton).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.viewContactButton).setVisibility(View.GONE);
                rootView.findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
            }
            rootView.findViewById(R.id.viewBothButton).setVisibility(View.GONE);
        }

        // Runs last because the button state depends on the freshly loaded stock and quantity.
        updateCartButtons();
    }

    /**
     * Sets the label and click listener of both add-to-cart buttons from the stock settings and
     * the cart contents in MyApplication.cartItems. Clearing the listener is what stops
     * out-of-stock clicks. It is called after each load and after each successful add, so the
     * state follows the cart.
     */
    private void updateCartButtons() {
        // With stockType 1, a product is out of stock when its stock is 0, or when its stock is 2
        // and its quantity is 0.
        if (app.shopInfo.stockType == 1 && (product.stock == 0 || (product.stock == 2 && product.quantity == 0))) {
            ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.out_of_stock);
            ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.out_of_stock);
            ((Button) rootView.findViewById(R.id.btnAddToCart)).setOnClickListener(null);
            ((Button) rootView.findViewById(R.id.btnAddToCart2)).setOnClickListener(null);
        } else if (MyApplication.cartItems != null
                && app.shopInfo.stockType == 1
                && product.stock == 2) {
            // With stock 2, the cart is also checked: the product is out of stock when the cart
            // already holds all of its remaining quantity.
            boolean found = false;
            for (int i = 0; i < MyApplication.cartItems.size(); i++) {
                CartItem item = MyApplication.cartItems.get(i);
                // Matching is by uuid. With a quantity of 3, a cart line of 3 gives 0 and shows
                // out of stock, while a line of 2 gives 1 and keeps the button active.
                if (this.product.uuid.equals(item.productUuid) && product.quantity - item.quantity <= 0) {
                    ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.out_of_stock);
                    ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.out_of_stock);
                    ((Button) rootView.findViewById(R.id.btnAddToCart)).setOnClickListener(null);
                    ((Button) rootView.findViewById(R.id.btnAddToCart2)).setOnClickListener(null);
                    found = true;
                    break;
                }
            }

            // No limiting cart line was found, so the buttons get the normal label: "add to list"
            // when quotations are enabled, otherwise "add to cart".
            if (!found) {
                if (MyApplication.getInstance().shopInfo.enableQuotation == 1) {
                    ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.add_to_list);
                    ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_list);
                } else {
                    ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.add_to_cart);
                    ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_cart);
                }
                ((Button) rootView.findViewById(R.id.btnAddToCart)).setOnClickListener(addToCartListener);
                ((Button) rootView.findViewById(R.id.btnAddToCart2)).setOnClickListener(addToCartListener);
            }

        } else {
            // Stock is not tracked for this product, so both buttons always get the normal label
            // and listener.
            if (MyApplication.getInstance().shopInfo.enableQuotation == 1) {
                ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.add_to_list);
                ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_list);
            } else {
                ((Button) rootView.findViewById(R.id.btnAddToCart)).setText(R.string.add_to_cart);
                ((Button) rootView.findViewById(R.id.btnAddToCart2)).setText(R.string.add_to_cart);
            }
            ((Button) rootView.findViewById(R.id.btnAddToCart)).setOnClickListener(addToCartListener);
            ((Button) rootView.findViewById(R.id.btnAddToCart2)).setOnClickListener(addToCartListener);
        }
    }

    /**
     * Adds one product to the server cart, stores the returned cart state in MyApplication, and
     * gives feedback: a sound, a notification for 4 seconds and a 2-second shake of the cart
     * badge.
     */
    private View.OnClickListener addToCartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Repeats the out-of-stock test from updateCartButtons, so a click that arrives before
            // the listener is cleared does nothing.
            if (app.shopInfo.stockType == 1 &&
                    (product.stock == 0 || (product.stock == 2 && product.quantity == 0))) {
                return;
            }

            if (app.shopInfo.enableQuotation == 1) {
                logEvent("ui_action", "add_to_list", product.name);
            } else {
                logEvent("ui_action", "add_to_cart", product.name);
            }

            // Uses the same version-based key choice as loadProduct.
            String uuId = product.uuid;
            if (app.shopInfo.version < 6){
                uuId = String.valueOf(product.productId);

            }
            Cart.addToCart(getActivity(), "", uuId, -1, logTag, new Cart.CartCallback() {
                @Override
                public void onCart(Cart appConfig, List<CartItem> menuItems, List<Promotion> promotions, List<ShippingCountry> redeemOptions,
                                   String errorMessage, AppConfig shopSettings, ApiError error) {
                    if (error == null) {
                        // All five results overwrite the shared static cart state that
                        // updateCartButtons and other screens read.
                        MyApplication.cart = appConfig;
                        MyApplication.cartItems = menuItems;
                        MyApplication.promotions = promotions;
                        MyApplication.shippingCountries = redeemOptions;
                        MyApplication.pointSetting = shopSettings;

                        if (MyApplication.cart != null) {
                            cartNotificationView.setTotalQuantity(MyApplication.cart.totalQuantity);
                        }
                        // Refreshing after the store lets the button switch to out of stock once
                        // the cart holds the last units.
                        updateCartButtons();
                        // A message from the server replaces the success sound and notification,
                        // even though the call itself returned no error.
                        if (errorMessage != null) {
                            showMessage(errorMessage);
                        } else {
                            // Each player is released in its completion callback, so repeated
                            // clicks do not keep players open.
                            final MediaPlayer mediaPlayer = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.click_sound);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            mediaPlayer.start();
                            if (app.shopInfo.enableQuotation == 1) {
                                notificationMessage.setText(String.format("%s %s",
                                        product.name, getString(R.string.product_was_add_to_list)));
                            } else {
                                notificationMessage.setText(String.format("%s %s",
                                        product.name, getString(R.string.product_was_add_to_cart)));
                            }
                            // The banner is hidden again after 4000 ms by a Handler on the current
                            // thread.
                            notificationView.setVisibility(View.VISIBLE);
                            Handler mHandler = new Handler();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notificationView.setVisibility(View.GONE);
                                }
                            }, 4000);

                            // The shake animation is cleared after 2000 ms, which resets the
                            // badge.
                            Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
                            cartNotificationView.startAnimation(shakeAnimation);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cartNotificationView.clearAnimation();
                                }
                            }, 2000);
                        }
                    } else if (error != null) {
                        // A go-home error leaves the screen, a member error asks the user to log
                        // in, and any other error is shown as a message.
                        if (error.code.equals(app.goHomeErrorCode)) {
                            showErrorAndExit(error.message);
                        } else if (error.code.equals(app.memberErrorCode)) {
                            showMessageAndLogin(error.message);
                        } else {
                            showMessage(error.message);
                        }
                    }
                }
            });

        }
    };
    /**
     * Opens a dialog that offers a phone call, an email, or both, depending on which contact
     * fields the shop has filled in, and restyles the dialog with the app fonts.
     */
    public View.OnClickListener contactButtonListener = new View.OnClickListener() {

        public void onClick(final View v) {
            // Ask whether to call or to send an email
            boolean emailAvailable = (app.shopInfo.email != null && !app.shopInfo.email.equals(""));
            // A null or empty telephone or email counts as unavailable.
            boolean phoneAvailable = (app.shopInfo.telephone != null && !app.shopInfo.telephone.equals(""));

            // With neither contact field available, only an alert is shown.
            if (!emailAvailable && !phoneAvailable) {
                showAlert(getString(R.string.contact_sales_cannot), getString(R.string.try_again_please));
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(String.format("Ask some question about this?"));
            // With both available, a call is the positive button and email the neutral one. With
            // one available, it becomes the positive button. Cancel is always the negative button.
            if (emailAvailable && phoneAvailable) {
                builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCallClick(null);
                    }
                });

                builder.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEmailClick(null);
                    }
                });
            } else if (emailAvailable && !phoneAvailable) {
                builder.setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onEmailClick(null);
                    }
                });
            } else if (!emailAvailable && phoneAvailable) {
                builder.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCallClick(null);
                    }
                });
            } else {
                return;
            }

            builder.setNegativeButton(R.string.cancel, null);


            // The font changes come after show() so that the dialog's message and button views can
            // be found.
            AlertDialog dialog = builder.create();
            dialog.show();

            // Set custom font.
            float textSize;
            Typeface tyFace;

            // android.R.id.message is the framework view that holds the dialog's message text; its
            // size is taken from R.dimen.text_medium in pixels.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                tyFace = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
                textSize = getResources().getDimension(R.dimen.text_medium);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                textView.setTypeface(tyFace);
            }

            // button1, button2 and button3 are the framework ids for the positive, negative and
            // neutral buttons; any that are absent from the dialog return null and are skipped.
            Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
            Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
            Button neutralButton = (Button) dialog.findViewById(android.R.id.button3);
            if (positiveButton != null) {
                tyFace = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                textSize = getResources().getDimension(R.dimen.text_medium);
                positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                positiveButton.setTypeface(tyFace);
            }
            if (negativeButton != null) {
                tyFace = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                textSize = getResources().getDimension(R.dimen.text_medium);
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                negativeButton.setTypeface(tyFace);
            }
            if (neutralButton != null) {
                tyFace = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                textSize = getResources().getDimension(R.dimen.text_medium);
                neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                neutralButton.setTypeface(tyFace);
            }
        }
    };

    /**
     * Calls right away if CALL_PHONE is already granted. Otherwise it asks for the permission, and
     * onRequestPermissionsResult continues with callPhone.
     */
    private void requestCallPermission() {
        boolean hasPermission = (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // 9001 is the request code that onRequestPermissionsResult matches.
            requestPermissions(
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            callPhone();
        }
    }

    /**
     * Starts a direct dial to phoneNumber after logging the event. It shows a toast instead if the
     * permission is still missing or the start fails.
     */
    private void callPhone() {
        try {
            logEvent("ui_action", "product_calling", product.name);
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            // The permission is checked again here because the result callback calls this method
            // whether or not the user granted it.
            boolean hasPermission = (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                Toast.makeText(getActivity(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(callIntent);
        } catch (Exception e) {
            // The same toast is shown for any failure, such as no activity being able to handle
            // ACTION_CALL.
            Toast.makeText(getActivity(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds and styles the views once per inflated rootView, sizes the gallery, sets up the touch
     * handling between the pager and the scroll view, and adds the floating cart badge.
     * showProduct depends on the fields set here, so this must run first.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        galleryPager = (ViewPager) rootView.findViewById(R.id.galleryPager);


        galleryContainer = (LinearLayout) rootView.findViewById(R.id.galleryContainer);

        int width = ScreenUtils.getScreenWidth(getContext());
        ViewGroup.LayoutParams lp = galleryContainer.getLayoutParams();
        // The gallery height is two thirds of the screen width; for example, a width of 1080 px
        // gives 720 px.
        lp.height = (int) (width / 1.5f);
        galleryContainer.setLayoutParams(lp);

        notificationView = rootView.findViewById(R.id.viewNotification);
        notificationMessage = (TextView) rootView.findViewById(R.id.lblNotiMessage);

        pageIndicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        descriptionWebView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        descriptionWebView.setBackgroundColor(Color.TRANSPARENT);

        // Gives the web view a banner tag from the product in the arguments before the server
        // reload replaces it.
        if (product != null) {
            RadioBanner banner = new RadioBanner();
            banner.image = product.image;
            banner.title = product.name;
            descriptionWebView.setTag(banner);
        }

        // setLayerType exists only from API 11 (HONEYCOMB) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            descriptionWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // Keep the gallery swipe from being taken over by the parent and remember touch points
        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the pager's parent not to intercept this gesture, so that a horizontal
                // swipe in the gallery stays with the pager instead of becoming a scroll.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    touchUpPoint = new Point((int) event.getX(), (int) event.getY());
                }
                // Returning false lets the pager still handle the event itself.
                return false;
            }
        });

        priceLayout = rootView.findViewById(R.id.priceLayout);
        nameLabel = (TextView) rootView.findViewById(R.id.lblName);
        productCodeLabel = (TextView) rootView.findViewById(R.id.lblProductCode);
        priceLabel = (TextView) rootView.findViewById(R.id.lblPrice);
        normalPriceLabel = (TextView) rootView.findViewById(R.id.lblNormalPrice);
        descriptionLabel = (TextView) rootView.findViewById(R.id.lblDescription);
        TextView headDescriptionLabel = (TextView) rootView.findViewById(R.id.lblHeadDescription);

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        Button contactButton = (Button) rootView.findViewById(R.id.btnContact);
        Button contactButton2 = (Button) rootView.findViewById(R.id.btnContact2);
        Button addToCartButton = (Button) rootView.findViewById(R.id.btnAddToCart);
        Button addToCartButton2 = (Button) rootView.findViewById(R.id.btnAddToCart2);

        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf");
        contactButton.setTypeface(myTypeface);
        contactButton2.setTypeface(myTypeface);
        addToCartButton.setTypeface(myTypeface);
        addToCartButton2.setTypeface(myTypeface);

        // A touch that reaches the scroll view clears the no-intercept request on the pager's
        // parent, so vertical scrolling works again after a gallery swipe.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rootView.findViewById(R.id.galleryPager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // The name, code and description heading use the primary text color; the price and
        // description body use the secondary color.
        nameLabel.setTextColor(app.primaryTextColor);
        productCodeLabel.setTextColor(app.primaryTextColor);
        priceLabel.setTextColor(app.secondaryTextColor);
        descriptionLabel.setTextColor(app.secondaryTextColor);
        headDescriptionLabel.setTextColor(app.primaryTextColor);

        // Only the first contact button is hidden when contactShow is 0; both buttons get the
        // shop's label when it is shown.
        if (app.shopInfo.contactShow == 0) {
            contactButton.setVisibility(View.GONE);
        } else {
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setText(app.shopInfo.contactLabel);
            contactButton2.setText(app.shopInfo.contactLabel);
        }

        contactButton.setOnClickListener(contactButtonListener);
        contactButton2.setOnClickListener(contactButtonListener);

        // Show the description as HTML or as plain text.
        if (app.htmlDetailEnabled) {
            descriptionWebView.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.GONE);
        } else {
            descriptionWebView.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.VISIBLE);
        }

        // Check cart
        if (app.shopInfo.enableCart == 1 || app.shopInfo.enableQuotation == 1) {
            // The cart badge is created only when cart or quotation is enabled, which is why later
            // users of cartNotificationView check it for null.
            cartNotificationView = new CartView(getActivity());
            ((ViewGroup) rootView.findViewById(R.id.rootLayout)).addView(cartNotificationView);
        }

    }


    /**
     * Builds a "tel:" URI from the shop telephone, for example "tel:5550100", and goes through the
     * permission check before dialing.
     */
    public void onCallClick(View sender) {
        phoneNumber = "tel:" + app.shopInfo.telephone;
        requestCallPermission();
    }

    /**
     * Opens an email chooser addressed to the shop, with the product name in both the subject and
     * the body.
     */
    public void onEmailClick(View sender) {
        logEvent("ui_action", "product_email", product.name);
        // Uri.fromParts with the "mailto" scheme encodes the address, so only email apps match
        // ACTION_SENDTO.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", app.shopInfo.email, null));
        String subject = "Item Name: " + product.name;
        String body = "Give me more information about this " + product.name;

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        // The chooser lets the user pick an email app each time.
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    /**
     * Restores the product under the same key that onSaveInstanceState writes; without that key it
     * stays unset until onCreateView reads the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            final String KEY = "Detail01Fragment:DATA";

            if (savedInstanceState.containsKey(KEY))
                product = (Product) savedInstanceState.getParcelable(KEY);
        }
    }

    /**
     * Inflates the layout and binds views before starting the product reload and the cart fetch.
     * Both results reach the views through callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
        // The product from the arguments is assigned before applyTiledBackground and loadProduct,
        // because both read it: one for the banner tag, the other for the lookup key.
        product = (Product) getArguments().getParcelable("product");
        applyTiledBackground();
        loadProduct();

        // Fetches the current cart so that the badge count and MyApplication's shared cart state
        // are fresh when the screen opens.
        Cart.getCart(getContext(), false, logTag, new Cart.CartCallback() {
            @Override
            public void onCart(Cart cart, List<CartItem> cartItems, List<Promotion> promotions,
                               List<ShippingCountry> countries, String errorMessage, AppConfig shopSettings, ApiError error) {
                if (error == null) {
                    MyApplication.cart = cart;
                    MyApplication.cartItems = cartItems;
                    MyApplication.promotions = promotions;
                    MyApplication.shippingCountries = countries;
                    MyApplication.pointSetting = shopSettings;

                    // The badge is missing when cart and quotation are both disabled, so the count
                    // is set only when it exists.
                    if (MyApplication.cart != null && cartNotificationView != null) {
                        cartNotificationView.setTotalQuantity(MyApplication.cart.totalQuantity);
                    }
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else if (error.code.equals(app.memberErrorCode)) {
                        showMessageAndLogin(error.message);
                    } else {
                        showMessage(error.message);
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only request code 9001 is handled. callPhone checks the permission itself, so a denial ends
     * in its toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9001:
                callPhone();
                break;
        }
    }


    /**
     * Calls disableDrag on the cart badge each time the screen resumes and records a screen view
     * when a product is present.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cartNotificationView != null) {
            cartNotificationView.disableDrag();
        }
        // The product comes from the arguments or from saved state, and may be null after a reload.
        if (product != null) {
            trackScreen("Product Detail - " + product.name);
        }
    }

    /**
     * Stores the current product under the key that onCreate reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("Detail01Fragment:DATA", product);
    }

    /**
     * Calls disableDrag on the cart badge only when the fragment becomes visible, for example as a
     * page inside a pager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) // only when the fragment becomes visible
        {
            if (cartNotificationView != null) {
                cartNotificationView.disableDrag();
            }
        }
    }

}
