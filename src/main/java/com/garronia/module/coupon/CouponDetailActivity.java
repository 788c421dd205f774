/*
 * Shows one coupon's details and lets the user receive it, or redeem one they already hold,
 * through the static calls on Coupon. The coupon either arrives as a parcel in the launch extras
 * or is fetched by ref_id. Both paths end in bindCouponData, which fills the views that
 * setupToolbar looked up, so setupToolbar has to run first. The flags isMyCoupon and isHistory
 * come from the extras and change after a redemption; they decide what the main button does and
 * which date the screen shows. Long-pressing the image saves it on a worker thread once storage
 * permission is settled.
 */
package com.garronia.module.coupon;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.ApiError;
import com.garronia.model.Coupon;
import com.garronia.model.RadioBanner;
import com.garronia.module.member.Member01Activity;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.BarcodeReaderActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fields such as app, tag and footerLayout, and helpers such as showInfo, showConfirm and
 * showRetry, are inherited from AbstractActivity rather than declared here.
 */
public class CouponDetailActivity extends AbstractActivity {

    private TextView fieldDateText;
    private Button useCouponButton;
    /**
     * Set only when the screen is opened without a coupon parcel. A non-empty value makes
     * closeAction check whether leaving would empty the task.
     */
    private String refId;

    private ScrollView scrollView;

    private View resultContainer;
    private Coupon coupon;

    private ContentWebView detailWebView;

    private View galleryContainer;
    private TextView nameText;
    private TextView detailText;
    private TextView dateValueText;
    private TextView transactionCodeText;

    private TextView limitedText;
    private TextView gotText;
    private TextView availableText;
    private NetworkImageView itemImage;
    /**
     * True when the user already holds this coupon. The button then opens the scanner to redeem it
     * instead of receiving it.
     */
    private boolean isMyCoupon = false;
    /**
     * True for an already used coupon. It hides the button and switches the date row to the used
     * date; a successful redemption sets it too.
     */
    private boolean isHistory = false;
    private ProgressBar progressBar;
    private ImageView oneTimeStatusImage;

    /**
     * The view argument is ignored, so onBackPressed can pass null. When the screen was opened by
     * reference and is the only activity in its task, finishing would leave nothing behind it. In
     * that case the splash activity is started with flags that clear the task; in every other case
     * the activity just finishes.
     */
    public void closeAction(View view) {

        boolean forceGoHome = refId != null && !refId.isEmpty();

        if (forceGoHome) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            boolean shouldGoHome;
            if (Build.VERSION.SDK_INT >= 21) {
                shouldGoHome = this.isTaskRoot();
            } else {
                // Before API 21 the first entry from getRunningTasks is taken as the current task.
                // A count of one activity means this screen is its root.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
                shouldGoHome = taskInfo.get(0).numActivities == 1;
            }
            if (shouldGoHome) {
                Intent intent = new Intent(CouponDetailActivity.this, SplashActivity.class);
                // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get only
                // CLEAR_TOP and NEW_TASK.
                if (Build.VERSION.SDK_INT < 11)
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Hides the overlay that redeemCoupon shows with the transaction code after a successful use.
     */
    public void closeResultAction(View view) {
        resultContainer.setVisibility(View.GONE);
    }

    @Override
    protected void setupToolbar() {
        // Looks up every view that bindCouponData writes to. onCreate calls this before any
        // binding or fetching, and later code assumes these fields are non-null.
        super.setupToolbar();

        galleryContainer = findViewById(R.id.galleryContainer);
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        findViewById(R.id.rootLayout).setBackgroundColor(0xFFFFFFFF);

        // Webview
        detailWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        detailWebView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            detailWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        itemImage = (NetworkImageView) findViewById(R.id.imgItem);
        nameText = (TextView) findViewById(R.id.lblName);
        detailText = (TextView) findViewById(R.id.lblDetail);

        limitedText = (TextView) findViewById(R.id.lblLimited);
        gotText = (TextView) findViewById(R.id.lblGot);
        availableText = (TextView) findViewById(R.id.lblAvailable);
        fieldDateText = (TextView) findViewById(R.id.lblFieldDate);
        dateValueText = (TextView) findViewById(R.id.lblValueDate);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        int screenWidth = ScreenUtils.getScreenWidth(this);
        ViewGroup.LayoutParams params = galleryContainer.getLayoutParams();
        // Gives the gallery a 3:2 shape from the screen width. For example, a width of 1080 px
        // gives a height of 720 px.
        params.height = (int) (screenWidth / 1.5f);
        galleryContainer.setLayoutParams(params);

        resultContainer = findViewById(R.id.resultContainer);
        transactionCodeText = (TextView) findViewById(R.id.lblTransactionCodeUsed);
        resultContainer.setVisibility(View.GONE);

        useCouponButton = (Button) findViewById(R.id.btnUseCoupon);

        // The HTML detail built in bindCouponData loads this same asset font through its
        // @font-face rules.
        Typeface boldText = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
        useCouponButton.setTypeface(boldText);

        useCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null ModuleResolver.currentMember is treated as "not signed in"; the dialog's button
                // opens the member screen instead of acting on the coupon.
                if (ModuleResolver.currentMember == null) {
                    // Tapping the dialog's button only opens the member screen; the coupon action
                    // is not retried afterward.
                    showMessage(getString(R.string.error_member_required), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(CouponDetailActivity.this, Member01Activity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    if (isHistory) {
                        // Already used; nothing to do
                    } else {
                        // A coupon the user does not hold and that is not received by scanning is
                        // claimed straight away with its own code. That code passes the equality
                        // check in receiveCoupon by construction. Every other case goes through
                        // the scanner.
                        if (!isMyCoupon && coupon.isScanReceive == 0) {
                            receiveCoupon(coupon.code);
                        } else {
                            Intent intent = new Intent(CouponDetailActivity.this, BarcodeReaderActivity.class);
                            intent.putExtra("layout_name", getString(R.string.scan_qrcode));
                            // Request code 1000 is matched in onActivityResult, which reads the
                            // scanned text from the "content" extra.
                            startActivityForResult(intent, 1000);
                        }
                    }
                }
            }
        });

        oneTimeStatusImage = (ImageView) findViewById(R.id.imgOneTimeStatus);

        // app.htmlDetailEnabled decides whether the detail is shown as HTML in the web view or as plain
        // text; bindCouponData follows the same flag.
        if (app.htmlDetailEnabled) {
            detailWebView.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
        } else {
            detailWebView.setVisibility(View.GONE);
            detailText.setVisibility(View.VISIBLE);
        }

        // Save image
        if (app.shopInfo.canSaveImage == 1) {
            itemImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showConfirm(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving starts only after the user confirms; requestSavePermission
                            // then decides whether a runtime request comes first.
                            requestSavePermission();
                        }
                    });
                    return true;
                }
            });
        }

    }

    /**
     * Saves the coupon image currently shown, a loaded URL or the noimage resource. Until the
     * image has loaded there is no BitmapDrawable, and a message is shown instead.
     */
    private void saveImage() {
        Drawable drawable = itemImage.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            showInfo(getString(R.string.photo_cannot_saved));
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        // The bitmap from the view is handed to a worker thread so that compressing and writing it
        // stay off the UI thread.
        SaveImageThread saveImageThread = new SaveImageThread(bitmap);
        saveImageThread.start();
    }

    /**
     * Writes a bitmap to the app's external folder as a PNG and also adds it to the media store
     * through MediaStoreHelper. The progress HUD is built in the constructor on the calling UI
     * thread. run executes on the worker thread, so every HUD and message call is posted back with
     * runOnUiThread.
     */
    private class SaveImageThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressHud;

        public SaveImageThread(Bitmap bitmap) {
            this.bitmap = bitmap;

            progressHud = KProgressHUD.create(CouponDetailActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.saving))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(true)
                .setAnimationSpeed(2).setDimAmount(0.5f);
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            // Becomes true as soon as the PNG file is written, before the media store insert runs.
            // The final message follows the file write.
            boolean isSaved = false;
            MyApplication app = (MyApplication) getApplication();
            File dir = Environment.getExternalStorageDirectory();
            // Target folder is external storage / rootProductStorage / externalStorageFolder,
            // created when missing.
            File loadedFile = new File(dir.getAbsolutePath() + java.io.File.separator + app.rootProductStorage +
                    java.io.File.separator + app.externalStorageFolder);
            if (!loadedFile.exists()) {
                loadedFile.mkdirs();
            }

            // The file name is ten random characters from RandomUtil plus ".png", placed in the
            // folder built above.
            File file = new File(loadedFile, RandomUtil.randomString(10) + ".png");
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                // Bitmap.compress ignores the quality argument for PNG, because PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
                isSaved = true;

                File directory = Environment.getExternalStorageDirectory();
                if (directory != null) {
                    final File appDir = new File(directory, "DCIM/Camera");
                    if (!appDir.exists()) {
                        appDir.mkdirs();
                    }
                }
                // Adds a second copy through the content resolver with empty title and description
                // strings.
                MediaStoreHelper.insertImage(getContentResolver(), bitmap, "", "");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (isSaved) {
                // Update UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_was_saved));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_cannot_saved));
                    }
                });
            }
        }

    }

    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int SAVE_REQUEST_PERMISSION = 9000;

    /**
     * Below API 23, permissions are granted at install time, so saving starts at once. From API 23
     * on, a missing permission triggers a runtime request, and saving resumes in
     * onRequestPermissionsResult if it is granted.
     */
    private void requestSavePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveImage();
            return;
        } else {
            if (ContextCompat.checkSelfPermission(CouponDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        SAVE_REQUEST_PERMISSION);
            } else {
                saveImage();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner results launched from the button with code 1000 and ending in RESULT_OK are
        // handled; cancelled scans do nothing.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (isMyCoupon) {
                    String barcodeValue = data.getStringExtra("content");

                    String redeemCode = barcodeValue;
                    // Scanned text containing "http" is parsed as a URI and its redeem_code query
                    // parameter is used. For example, a URL ending in "?redeem_code=AB12" yields
                    // "AB12". Plain text is passed on unchanged.
                    if (barcodeValue.contains("http")) {
                        Uri uri = Uri.parse(barcodeValue);
                        redeemCode = uri.getQueryParameter("redeem_code");
                    }
                    redeemCoupon(redeemCode);
                } else {
                    String barcodeValue = data.getStringExtra("content");
                    // For coupons the user does not hold, the scanned text must equal coupon.code;
                    // receiveCoupon checks this before any request.
                    receiveCoupon(barcodeValue);
                }
            }
        }
    }

    /**
     * Shops whose version is below 6 identify the coupon by its numeric id, and later versions by
     * uuid. For example, version 5 with id 42 sends "42".
     */
    private void redeemCoupon(String redeemCode) {
        String useCode;
        if (app.shopInfo.version < 6) {
            useCode = String.valueOf(coupon.id);
        } else {
            useCode = coupon.uuid;
        }

        Coupon.useCoupon(CouponDetailActivity.this, redeemCode, useCode, tag, new Coupon.UseCouponCallback() {
            @Override
            public void onResult(Coupon coupon, ApiError error) {
                if (error == null) {

                    logFirebaseEvent("ui_action", "used_coupon", coupon.name);

                    // Flipping both flags before binding makes bindCouponData hide the button and
                    // show the used date instead of the expiry date.
                    isHistory = true;
                    isMyCoupon = false;

                    resultContainer.setVisibility(View.VISIBLE);
                    transactionCodeText.setText(getString(R.string.transaction_code) + ": " + coupon.transactionCode);

                    // RESULT_OK tells the launching screen that a coupon was used. The activity
                    // stays open to show the transaction code overlay.
                    setResult(Activity.RESULT_OK);
                    CouponDetailActivity.this.coupon = coupon;
                    bindCouponData();
                } else {

                    // The error code matching app.memberErrorCode leads to the member prompt rather
                    // than a plain message.
                    if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showInfo(error.message);
                    }

                }
            }
        });
    }

    /**
     * Rejects a code that differs from the current coupon's code with a message and no network
     * call. On success the received coupon is returned under "coupon" with result code 1000, not
     * RESULT_OK, and the screen closes.
     */
    private void receiveCoupon(String scannedCouponCode) {
        String couponCode = coupon.code;
        if (!couponCode.equals(scannedCouponCode)) {
            showInfo(getString(R.string.coupon_code_mismatch_desc));
            return;
        }

        Coupon.receiveCoupon(CouponDetailActivity.this, scannedCouponCode, tag, new Coupon.ReceiveCouponCallback() {
            @Override
            public void onResult(Coupon receivedCoupon, ApiError error) {
                if (error == null) {
                    Intent data = new Intent();
                    data.putExtra("coupon", receivedCoupon);

                    logFirebaseEvent("ui_action", "received_coupon", receivedCoupon.name);

                    setResult(1000, data);
                    finish();
                } else {

                    if (error.code.equals(app.memberErrorCode)) {
                        showMemberPrompt(error.message);
                    } else {
                        showInfo(error.message);
                    }

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is routed through closeAction, so it also opens the splash screen when this is the
        // task's only activity.
        closeAction(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and tag are set before the redirectedToSplash check, so an early return
        // leaves the views unbound and skips every later step.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_detail);
        tag = CouponDetailActivity.class.getSimpleName();
        if (redirectedToSplash) return;

        setupToolbar();
        setToolbarTitle(getString(R.string.coupon_detail));

        // The launch intent must carry extras; both flags default to false when absent.
        Bundle extras = getIntent().getExtras();
        isMyCoupon = extras.getBoolean("is_my_coupon", false);
        isHistory = extras.getBoolean("is_history", false);

        if (extras.containsKey("coupon")) {
            coupon = extras.getParcelable("coupon");

            if (coupon != null) {
                // The same image-and-title banner is attached to the web view here and in
                // fetchCoupon, once a coupon is known.
                RadioBanner banner = new RadioBanner();
                banner.image = coupon.image;
                banner.title = coupon.name;
                detailWebView.setTag(banner);
            }

            bindCouponData();
        } else {
            refId = extras.getString("ref_id");
            // The scroll view stays hidden until fetchCoupon succeeds; bindCouponData makes it
            // visible again.
            scrollView.setVisibility(View.GONE);

            fetchCoupon();
        }

    }

    private void bindCouponData() {
        // Does nothing while no coupon is loaded, which is the state during a pending fetch or
        // after a failed one.
        if (coupon == null) return;
        scrollView.setVisibility(View.VISIBLE);

        // fitImage equal to 1 shows the whole image, letterboxed; any other value crops it to fill
        // the 3:2 gallery.
        if (coupon.fitImage == 1) {
            itemImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            itemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        nameText.setText(coupon.name);
        if (app.htmlDetailEnabled) {
            WebSettings seting = detailWebView.getSettings();

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Display mdisp = getWindowManager().getDefaultDisplay();
            int mdispWidth;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point mdispSize = new Point();
                mdisp.getSize(mdispSize);
                mdispWidth = mdispSize.x;
            } else {
                mdispWidth = mdisp.getWidth();
            }
            // The coupon detail is inserted unescaped into a page body whose style block sets the
            // asset fonts, margins and link colour.
            String check = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" +
                    coupon.detail +
                    "</body></html>";

            // Loading with the asset folder as base URL lets the relative font URLs in the style
            // block resolve to files in the assets.
            detailWebView.loadDataWithBaseURL("file:///android_asset/", check, "text/html", "utf-8", null);
        } else {
            detailText.setText(coupon.detail);
        }

        limitedText.setText(String.valueOf(coupon.quantity));
        gotText.setText(String.valueOf(coupon.used));
        // The available count is quantity minus used. For example, 100 and 37 show 63; nothing
        // clamps the result at zero.
        availableText.setText(String.valueOf(coupon.quantity - coupon.used));

        if (coupon.image != null) {
            // Volley's NetworkImageView loads the URL through the application's shared image
            // loader. Without an image, a bundled placeholder is shown.
            itemImage.setImageUrl(coupon.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            itemImage.setImageResource(R.drawable.noimage_3column);
        }

        if (coupon.oneTimeUse == 1) {
            oneTimeStatusImage.setImageResource(R.drawable.check);
        } else {
            oneTimeStatusImage.setImageResource(R.drawable.cross);
        }

        // isMyCoupon is checked first, so a held coupon keeps the button visible even when
        // isHistory is also true, with the layout's own label. Coupons not yet received get a scan
        // or click label based on isScanReceive.
        if (isMyCoupon) {
            useCouponButton.setVisibility(View.VISIBLE);
        } else if (!isHistory) {
            useCouponButton.setVisibility(View.VISIBLE);
            if (coupon.isScanReceive == 1) {
                useCouponButton.setText(R.string.coupon_get_by_scan);
            } else {
                useCouponButton.setText(R.string.coupon_get_by_click);
            }
        } else {
            useCouponButton.setVisibility(View.GONE);
        }

        // Used coupons show their used date, re-formatted to day, month name, year and time in the
        // device locale. If parsing fails, including for a null string, the raw value is shown.
        if (isHistory) {
            fieldDateText.setText(R.string.coupon_used_date);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormatter = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.getDefault());
            String datePrint;
            try {
                Date usedDate = dateFormat.parse(coupon.usedDate);
                datePrint = outputFormatter.format(usedDate);
                dateValueText.setText(datePrint);
            } catch (Exception e) {
                dateValueText.setText(coupon.usedDate);
            }
        } else {
            // Otherwise the expiry date is parsed as year-month-day and shown as day, short month
            // and year. An unparsable value is displayed as it came.
            fieldDateText.setText(R.string.coupon_expired_date);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            SimpleDateFormat outputFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            String datePrint;
            try {
                Date usedDate = dateFormat.parse(coupon.dateUseExpire);
                datePrint = outputFormatter.format(usedDate);
                dateValueText.setText(datePrint);
            } catch (Exception e) {
                dateValueText.setText(coupon.dateUseExpire);
            }
        }
    }

    private void fetchCoupon() {
        // Loads the coupon named by refId. A success with a null result leaves the coupon unset,
        // and bindCouponData then returns without revealing the content.
        Coupon.getByIdWithCallback(this, refId, tag, new Coupon.CouponByIdCallback() {
            @Override
            public void onResult(Coupon result, ApiError error) {
                if (error == null) {
                    coupon = result;

                    if (coupon != null) {
                        RadioBanner banner = new RadioBanner();
                        banner.image = coupon.image;
                        banner.title = coupon.name;
                        detailWebView.setTag(banner);

                        if (coupon != null) {
                            // Set here as well as in onResume, because onResume can run before
                            // this response arrives and find no coupon yet.
                            setAnalyticsScreen("Coupon Detail - " + coupon.name);
                        }
                    }

                    bindCouponData();
                } else {
                    // goHomeErrorCode sends the user home; any other error offers a retry, which calls
                    // refresh.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so the first grant result decides. A denial or an
        // empty result array silently drops the save.
        if (requestCode == SAVE_REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We can now safely use the API we requested access to
                saveImage();
            } else {
                // Permission was denied or request was cancelled
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the analytics screen name on every resume once a coupon is known, whether it
        // came from the extras or from a finished fetch.
        if (coupon != null) {
            setAnalyticsScreen("Coupon Detail - " + coupon.name);
        }
    }

    @Override
    public void refresh(View view) {
        // Refetches only while no coupon has loaded, so a retry after a successful load does
        // nothing.
        if (coupon == null) {
            fetchCoupon();
        }
    }
}
