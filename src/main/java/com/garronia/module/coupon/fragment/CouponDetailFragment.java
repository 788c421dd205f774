/*
 * Shows one coupon in detail and lets the user receive it, redeem it or save its picture.
 * onCreateView reads the coupon and the isMyCoupon and isHistory flags from the arguments, binds
 * the views in applyTiledBackground, then fetches the coupon again from the server and draws it
 * with showCoupon. The two flags are shared state: showCoupon and the button listener both read
 * them, and a successful redemption flips them so the screen switches to history mode. The use
 * button receives the coupon directly by its code or opens a barcode scanner (request 1000), whose
 * result either redeems or receives the coupon. A long press on the picture asks for confirmation,
 * checks the storage permission (request 9000), and writes the bitmap to storage on a background
 * thread.
 */
package com.garronia.module.coupon.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.base.BaseFragment;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.ApiError;
import com.garronia.model.Coupon;
import com.garronia.model.RadioBanner;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.BarcodeReaderActivity;
import com.garronia.view.ContentWebView;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CouponDetailFragment extends BaseFragment {

    /**
     * Passed with every coupon request made here, so those requests carry this class's name as
     * their tag.
     */
    protected String requestTag = CouponDetailFragment.class.getSimpleName();

    private ScrollView scrollView;
    private ImageView closeImage;
    private ContentWebView contentWebView;
    private ProgressBar progressBar;
    private ImageView oneTimeStatusImage;
    private View galleryContainer;
    private NetworkImageView itemImage;
    private TextView nameLabel, detailLabel, limitedLabel, gotLabel, availableLabel, dateFieldLabel, dateValueLabel;
    private View resultContainer;
    private TextView transactionCodeLabel;
    private Coupon coupon;
    private Button useCouponButton;

    /**
     * Mode flags read from the arguments: own coupon (can be redeemed by scan), used history
     * (read-only), or neither (can be received).
     */
    private boolean isMyCoupon = false;
    private boolean isHistory = false ;

    /**
     * Picks the server id the same way as useCoupon: the uuid, or the numeric id as text when the
     * shop API version is below 6. For example, version 5 and id 42 send "42".
     */
    private void loadCoupon() {
        String value = coupon.uuid;
        if (app.shopInfo.version < 6){
            value = String.valueOf(coupon.id);
        }
        Coupon.getByIdWithCallback(getContext(), value, requestTag, new Coupon.CouponByIdCallback() {
            @Override public void onResult(Coupon c, ApiError error) {
                if (error == null) {
                    // The callback can return no coupon without an error; the coupon passed in is
                    // then kept.
                    if (c != null){
                        coupon = c;
                        // The refreshed image and name are wrapped in a banner and stored as the
                        // web view's tag, so the web view holds the same data the screen shows.
                        RadioBanner banner = new RadioBanner();
                        banner.image = coupon.image;
                        banner.title =  coupon.name;
                        contentWebView.setTag(banner);

                        if (coupon != null) {
                            trackScreen("Coupon Detail - " + coupon.name);
                        }
                    }
                    // Runs even when no coupon came back, so the coupon from the arguments is
                    // still drawn.
                    showCoupon();
                } else {
                    // The go-home error code closes the screen; any other error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)){
                        showErrorAndExit(error.message);
                    }else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * Fills every view from the current coupon; a null coupon leaves the scroll view in its prior
     * state. It is called again after a redemption, so each branch sets both outcomes of every
     * view it touches.
     */
    private void showCoupon() {

        if (coupon == null) {
            return;
        }
        scrollView.setVisibility(View.VISIBLE);

        // Only the value 1 fits the whole image; any other value crops to fill the 3:2 container.
        if (coupon.fitImage == 1) {
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        nameLabel.setText(coupon.name);

        if(app.htmlDetailEnabled){
            WebSettings settings = contentWebView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth;
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            if (android.os.Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
            } else {
                screenWidth = display.getWidth();
            }
            String styledHTML = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>"
                    + coupon.detail + "</body></html>";
            contentWebView.loadDataWithBaseURL("file:///android_asset/", styledHTML, "text/html", "utf-8", null);
        }else {
            detailLabel.setText(coupon.detail);
        }

        limitedLabel.setText(String.valueOf(coupon.quantity));
        gotLabel.setText(String.valueOf(coupon.used));
        // Remaining count is quantity minus used, with no clamping. For example, 100 and 37 show
        // 63, and a used count above the quantity shows a negative number.
        availableLabel.setText(String.valueOf(coupon.quantity - coupon.used));

        if (coupon.image != null) {
            itemImage.setImageUrl(coupon.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            itemImage.setImageResource(R.drawable.noimage_3column);
        }

        // The flag value 1 shows a check mark; any other value shows a cross.
        if (coupon.oneTimeUse == 1) {
            oneTimeStatusImage.setImageResource(R.drawable.check);
        } else {
            oneTimeStatusImage.setImageResource(R.drawable.cross);
        }

        // isMyCoupon is tested first, so an own coupon keeps the button with its layout text even
        // in history mode. A coupon that is neither own nor history gets the scan or click receive
        // text. History alone hides the button.
        if (isMyCoupon) {
            useCouponButton.setVisibility(View.VISIBLE);
        } else if (!isHistory) {
            useCouponButton.setVisibility(View.VISIBLE);

            if (coupon.isScanReceive == 1){
                useCouponButton.setText(R.string.coupon_get_by_scan);
            }else{
                useCouponButton.setText(R.string.coupon_get_by_click);
            }

        } else {
            useCouponButton.setVisibility(View.GONE);
        }

        // History shows the used date and time; otherwise the expiry date. When the server string
        // does not match the input pattern, or is null, the exception is caught and the raw string
        // is shown instead.
        if (isHistory) {
            dateFieldLabel.setText(R.string.coupon_used_date);
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.getDefault());

            try {
                dateValueLabel.setText(outputFormat.format(inputFormat.parse(coupon.usedDate)));
            } catch (Exception e) {
                dateValueLabel.setText(coupon.usedDate);
            }
        } else {
            dateFieldLabel.setText(R.string.coupon_expired_date);
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            try {
                dateValueLabel.setText(outputFormat.format(inputFormat.parse(coupon.dateUseExpire)));
            } catch (Exception e) {
                dateValueLabel.setText(coupon.dateUseExpire);
            }
        }
    }

    /**
     * Expects the image view to hold a bitmap drawable, as set by the network image loader or the
     * placeholder; nothing is saved before the image has arrived.
     */
    private void saveImage() {
        Drawable image = itemImage.getDrawable();
        if (image == null) return;
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        if (bitmap == null) return;
        // The PNG encoding and file write run on this thread, off the UI thread.
        final SaveImageThread saveImageThread = new SaveImageThread(bitmap);
        saveImageThread.start();
    }

    /**
     * Below API 23 the permission is granted at install, so saving starts at once. Otherwise a
     * missing permission is requested with code 9000, and onRequestPermissionsResult resumes the
     * save.
     */
    private void checkStoragePermissionAndSave() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveImage();
            return;
        }

        if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    }

    /**
     * Redeems the coupon with the scanned redeem code, using the same uuid-or-id rule as
     * loadCoupon. On success the returned coupon replaces the current one, the activity result
     * becomes OK, and the transaction code is shown in the result panel.
     */
    private void useCoupon(String redeemCode) {
        String value = coupon.uuid;
        if (app.shopInfo.version < 6){
            value = String.valueOf(coupon.id);
        }
        Coupon.useCoupon(getActivity(), redeemCode, value, requestTag, new Coupon.UseCouponCallback() {
            @Override
            public void onResult(Coupon c, ApiError error) {
                if (error == null) {
                    logEvent("ui_action", "used_coupon", c.name);
                    // The flags change before showCoupon runs, so the redraw hides the button and
                    // shows the used date rather than the expiry date.
                    isHistory = true;
                    isMyCoupon = false;

                    resultContainer.setVisibility(View.VISIBLE);
                    getActivity().setResult(Activity.RESULT_OK);
                    transactionCodeLabel.setText(getString(R.string.transaction_code) + ": " + c.transactionCode);
                    coupon = c;

                    showCoupon();
                } else {
                    // A member error code prompts for login; other errors only show the message.
                    if(error.code.equals(app.memberErrorCode)){
                        showMessageAndLogin(error.message);
                    }else {
                        showMessage(error.message);
                    }
                }
            }
        });
    }

    /**
     * The code must equal the coupon's own code. The click path passes coupon.code itself, so only
     * a scanned code can fail here.
     */
    private void receiveCoupon(String code) {
        if (!coupon.code.equals(code)) {
            showMessage(getString(R.string.coupon_code_mismatch_desc));
            return;
        }
        Coupon.receiveCoupon(getActivity(), code, requestTag, new Coupon.ReceiveCouponCallback() {
            @Override
            public void onResult(Coupon c, ApiError error) {
                if (error == null) {
                    Intent intent = new Intent();
                    intent.putExtra("coupon", c);
                    logEvent("ui_action", "received_coupon", c.name);
                    Activity activity = getActivity();
                    // Result code 1000 with the received coupon in the "coupon" extra tells the
                    // calling screen what was received; the activity then closes.
                    activity.setResult(1000, intent);
                    activity.finish();
                } else {
                    if(error.code.equals(app.memberErrorCode)){
                        showMessageAndLogin(error.message);
                    }else {
                        showMessage(error.message);
                    }

                }
            }
        });
    }

    /**
     * Binds all views and listeners. onCreateView calls it before loadCoupon, because showCoupon
     * writes into these views.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();
        contentLayout = (LinearLayout) rootView.findViewById(R.id.networkFailedLayout);
        galleryContainer = rootView.findViewById(R.id.galleryContainer);
        rootView.findViewById(R.id.rootLayout).setBackgroundColor(Color.WHITE);

        contentWebView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        // A zero colour makes the web view transparent over the white root layout.
        contentWebView.setBackgroundColor(0);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            contentWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        closeImage = (ImageView) rootView.findViewById(R.id.imgClose);
        closeImage.setOnClickListener(closeClickListener);

        itemImage = (NetworkImageView) rootView.findViewById(R.id.imgItem);
        nameLabel = (TextView) rootView.findViewById(R.id.lblName);
        detailLabel = (TextView) rootView.findViewById(R.id.lblDetail);
        limitedLabel = (TextView) rootView.findViewById(R.id.lblLimited);
        gotLabel = (TextView) rootView.findViewById(R.id.lblGot);
        availableLabel = (TextView) rootView.findViewById(R.id.lblAvailable);
        dateFieldLabel = (TextView) rootView.findViewById(R.id.lblFieldDate);
        dateValueLabel = (TextView) rootView.findViewById(R.id.lblValueDate);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        int windowWidth = ScreenUtils.getScreenWidth(getActivity());

        ViewGroup.LayoutParams itemParams = galleryContainer.getLayoutParams();
        // Sets the image container's height to two thirds of the screen width, a 3:2 box. For
        // example, a 1080-pixel width gives a 720-pixel height.
        itemParams.height = (int) (windowWidth / 1.5f);
        galleryContainer.setLayoutParams(itemParams);

        resultContainer = rootView.findViewById(R.id.resultContainer);
        transactionCodeLabel = (TextView) rootView.findViewById(R.id.lblTransactionCodeUsed);
        resultContainer.setVisibility(View.GONE);
        useCouponButton = (Button) rootView.findViewById(R.id.btnUseCoupon);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Bold.ttf");
        useCouponButton.setTypeface(font);
        useCouponButton.setOnClickListener(new View.OnClickListener() {
            // Checks run in order: no signed-in member leads to the member screen, history does
            // nothing, and a coupon not yet owned with scan receive off is received at once. Every
            // other case opens the scanner with request 1000, handled in onActivityResult.
            @Override public void onClick(View view) {
                if (ModuleResolver.currentMember == null) {
                    showMessage(getString(R.string.error_member_required), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(getActivity(), Member01Activity.class);
                            startActivity(intent);
                        }
                    });
                } else if (isHistory) {
                    return;
                } else if (!isMyCoupon && coupon.isScanReceive == 0) {
                    receiveCoupon(coupon.code);
                } else {
                    Intent intent = new Intent(getActivity(), BarcodeReaderActivity.class);
                    intent.putExtra("layout_name", getString(R.string.scan_qrcode));
                    startActivityForResult(intent, 1000);
                }
            }
        });
        oneTimeStatusImage = (ImageView) rootView.findViewById(R.id.imgOneTimeStatus);

        // This must match the branch taken in showCoupon, or the detail text goes into a hidden
        // view.
        if (app.htmlDetailEnabled) {
            contentWebView.setVisibility(View.VISIBLE);
            detailLabel.setVisibility(View.GONE);
        } else {
            contentWebView.setVisibility(View.GONE);
            detailLabel.setVisibility(View.VISIBLE);
        }

        // The long-press save exists only when the shop allows it. Returning true consumes the
        // press so no click follows.
        if(app.shopInfo.canSaveImage == 1){
            itemImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkStoragePermissionAndSave();
                        }
                    });
                    return true;
                }
            });
        }
    }

    /**
     * Writes the bitmap to external storage and reports the result. The activity is captured at
     * construction, so later UI posts do not depend on the fragment still being attached.
     */
    private class SaveImageThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;
        private final Activity activity;
        public SaveImageThread(Bitmap bitmap){
            this.bitmap = bitmap;
            this.activity = getActivity();
            // The progress HUD is built here on the UI thread, and it is only shown and dismissed
            // through runOnUiThread.
            progressHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            String rootFolder = ((MyApplication) activity.getApplication()).rootProductStorage;
            String childFolder = ((MyApplication) activity.getApplication()).externalStorageFolder;

            File externalStorage = Environment.getExternalStorageDirectory();
            // Target folder is the external storage root, then the app's root folder, then its
            // child folder; mkdirs creates any missing levels.
            File directory = new File(externalStorage.getAbsolutePath() + File.separator + rootFolder + File.separator + childFolder);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // A random 10-character name gives each save its own file rather than overwriting the
            // last one.
            File file = new File(directory, RandomUtil.randomString(10) + ".png");

            FileOutputStream outputStream;
            boolean success = false;

            try {
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 70 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
                // Success is set once the file is closed, so a later failure while adding the
                // image to the gallery still reports the photo as saved.
                success = true;
                // Notify image gallery
                File storage = Environment.getExternalStorageDirectory();
                if (storage != null) {
                    File cameraDir = new File(storage, "DCIM/Camera");
                    if (!cameraDir.exists()) {
                        cameraDir.mkdirs();
                    }
                }

                // Also adds the bitmap to the system image store, so it appears in the gallery
                // apart from the file written above.
                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Report the result on the UI thread
            if (success) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        // The fragment may have been removed during the save, so the message is
                        // shown only while it is attached; the HUD is dismissed either way.
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_was_saved));
                        }
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        if (isAdded()) {
                            showMessage(getString(R.string.photo_cannot_saved));
                        }
                    }

                });
            }
        }
    }

    /**
     * Hides the transaction-code panel that a successful redemption shows.
     */
    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            resultContainer.setVisibility(View.GONE);
        }
    };

    /**
     * A scan result arrives as the "content" extra. For an own coupon, content containing "http"
     * is parsed as a URI and its redeem_code query parameter becomes the code; plain text is used
     * as is. Otherwise the content goes to receiveCoupon, which compares it with the coupon code.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            if (isMyCoupon) {
                String code = data.getStringExtra("content");
                if (code.contains("http")) {
                    Uri uri = Uri.parse(code);
                    code = uri.getQueryParameter("redeem_code");
                }
                useCoupon(code);
            } else {
                receiveCoupon(data.getStringExtra("content"));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the coupon saved under this key, but onCreateView then sets the coupon again
        // from the arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            coupon = savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coupon_detail, container, false);
        // Arguments are required here; the pager adapter supplies the coupon and both flags.
        coupon = getArguments().getParcelable("coupon");
        isMyCoupon = getArguments().getBoolean("is_my_coupon",false);
        isHistory = getArguments().getBoolean("is_history",false);
        // Views must be bound before loadCoupon, whose callback draws into them.
        applyTiledBackground();
        loadCoupon();
        return rootView;
    }


    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission resumes the save; a denial ends it
        // without a message.
        if (requestCode == 9000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the coupon name, so a coupon must be set by now, which onCreateView does from the
        // arguments.
        trackScreen("Coupon Detail - " + coupon.name);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads back.
        outState.putParcelable("Detail01Fragment:DATA", coupon);
    }
}
