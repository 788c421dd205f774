/*
 * Shows one location passed in the "location" extra: a header image sized to the screen width, the
 * name, address and phone, and the detail rendered either as HTML in a web view or as a plain
 * label. Tapping the image opens a zoom screen, and when the shop allows it a long press asks to
 * save the image. Saving checks the storage permission on Android 6.0 and later, possibly resuming
 * in onRequestPermissionsResult. It then hands the bitmap to SaveImageThread, which writes a PNG
 * to external storage and adds it to the media store while a progress HUD shows. A button action
 * opens map directions to the location's coordinates.
 */
package com.garronia.module.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.RandomUtil;
import co.app.common.util.ScreenUtils;

import com.android.volley.toolbox.NetworkImageView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.Location2;
import com.garronia.model.RadioBanner;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.ImageZoomActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LocationDetailActivity extends AbstractActivity {

    private ContentWebView webView;
    /**
     * Set in onCreate before setupToolbar runs, because setupToolbar reads its fields directly.
     */
    private Location2 location;

    private NetworkImageView imageView;

    /**
     * Only a bitmap already shown in the image view can be saved; any other drawable gives an info
     * message instead.
     */
    private void saveImage() {
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            showInfo(getString(R.string.photo_cannot_saved));
            return;
        }
        Bitmap bm = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        // The file work runs off the UI thread, and the thread posts its HUD and result messages
        // back to it.
        new SaveImageThread(bm).start();
    }

    private void saveImageWithPermission() {
        // Before Android 6.0 the storage permission is granted at install, so saving proceeds
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Lower than Android 6.0, so there is no runtime permission required
            saveImage();
            return;
        }

        // Running in Android 6.0 or onwards
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            // Request code 9000 must match the check in onRequestPermissionsResult, which saves
            // once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    }

    /**
     * Besides the toolbar, this binds every view of the screen to the location, so it must run
     * after location is set.
     */
    @SuppressLint("NewApi")
    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        TextView lblName = (TextView) findViewById(R.id.lblName);
        TextView lblDescription = (TextView) findViewById(R.id.lblDescription);
        TextView lblContact = (TextView) findViewById(R.id.lblContact);
        TextView lblHeadAddress = (TextView) findViewById(R.id.lblHeadAddress);
        TextView lblAddress = (TextView) findViewById(R.id.lblAddress);

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setBackgroundColor(Color.WHITE);

        View viewImageLayout = findViewById(R.id.viewImageLayout);
        float addition = 1.5f;
        int w = ScreenUtils.getScreenWidth(this);

        ViewGroup.LayoutParams params = viewImageLayout.getLayoutParams();
        // The image area is two thirds of the screen width tall, a 3:2 shape; a 1080 pixel wide
        // screen, for example, gives a height of 720.
        params.height = (int) (w / addition);
        viewImageLayout.setLayoutParams(params);
        // Change font to NotoSansThai-Regular
        Typeface boldTypeFace = Typeface.createFromAsset(this.getAssets(),
                "NotoSansThai-Regular.ttf");
        Button btnAction = (Button) findViewById(R.id.btnAction);
        btnAction.setTypeface(boldTypeFace);
        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Change the layer type to none
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        // Show the detail either in the web view or in the plain label
        if (app.htmlDetailEnabled) {
            // The same app flag decides below whether the detail goes into the web view or onto
            // the label, so the visibility here and the content set there must agree.
            webView.setVisibility(View.VISIBLE);
            lblDescription.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            lblDescription.setVisibility(View.VISIBLE);
        }

        ProgressBar progressBarBT = (ProgressBar) findViewById(R.id.progressBar);
        progressBarBT.setVisibility(View.GONE);

        imageView = (NetworkImageView) findViewById(R.id.img);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an image there is no URL to zoom into, so the tap is ignored.
                if (location.image == null) return;
                Intent intent = new Intent(view.getContext(), ImageZoomActivity.class);
                intent.putExtra("image_url", location.image.url);
                startActivity(intent);
            }
        });

        // Long-press saving is offered only when the shop's canSaveImage flag is 1.
        if (app.shopInfo.canSaveImage == 1) {
            imageView
                    .setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {

                            showConfirm(getString(R.string.save_photo_ask),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialogInterface,
                                                int i) {
                                            saveImageWithPermission();
                                        }
                                    });

                            // Consume the long click
                            return true;
                        }
                    });
        }

        // A fitImage of 1 shows the whole image inside the area; any other value fills the area
        // and crops.
        imageView.setScaleType(location.fitImage == 1 ?
                ImageView.ScaleType.FIT_CENTER :
                ImageView.ScaleType.CENTER_CROP);

        if (location.image != null) {
            imageView.setImageUrl(location.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            // The placeholder is used when the location has no image.
            imageView.setImageResource(R.drawable.noimage_3column);
        }

        // Title Color
        lblName.setTextColor(app.primaryTextColor);
        lblHeadAddress.setTextColor(app.primaryTextColor);

        // Description Color
        lblDescription.setTextColor(app.secondaryTextColor);
        lblContact.setTextColor(app.secondaryTextColor);
        lblAddress.setTextColor(app.secondaryTextColor);

        lblName.setText(location.name);
        lblAddress.setText(location.address);

        // Handling the case where telephone is null or empty.
        if (location.telephone != null && !location.telephone.equals("")) {
            lblContact.setVisibility(View.VISIBLE);
            // Joins the localized telephone label and the number with a colon; a null or empty
            // number hides the line instead.
            lblContact.setText(String.format("%s: %s", getString(R.string.telephone), location.telephone));
        } else {
            lblContact.setVisibility(View.GONE);
        }

        // Handling the case where address is null or empty.
        if (location.address != null && !location.address.equals("")) {
            // The address text is already set above, so only its visibility depends on it being
            // non-empty.
            lblAddress.setVisibility(View.VISIBLE);
        } else {
            lblAddress.setVisibility(View.GONE);
        }

        if (app.htmlDetailEnabled) {
            WebSettings settings = webView.getSettings();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            Point sizese = new Point();
            display.getSize(sizese);
            int width = sizese.x;
            // The detail is inserted as raw HTML into a page whose styles use the bundled Noto
            // Sans Thai fonts in regular and bold, and which colours links blue.
            String htmlBody = "<html> " +
                    "<head> " +
                    "<style ='text/css'> " +
                    "@font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; " +
                    "src: url('NotoSansThai-Regular.ttf' ); }" +
                    " @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; " +
                    "src: url('NotoSansThai-Bold.ttf' ); } " +
                    "body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} " +
                    "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;}" +
                    " </style></head><body>" + location.detail +
                    "</body></html>";

            webView.loadDataWithBaseURL("file:///android_asset/", htmlBody, "text/html", "utf-8", null);
        } else {
            // Without HTML, the detail markup is shown as plain label text.
            lblDescription.setText(location.detail);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        tag = LocationDetailActivity.class.getSimpleName();

        // After a redirect to the splash screen, the rest of setup is skipped.
        if (redirectedToSplash) return;

        location = getIntent().getExtras().getParcelable("location");

        // setupToolbar needs location, so it runs only after the extra is read.
        setupToolbar();
        setToolbarTitle(getString(R.string.location_detail));
        if (location != null) {
            // A banner built from the location's image and name is stored as the web view's tag.
            RadioBanner banner = new RadioBanner();
            banner.image = location.image;
            banner.title = location.name;
            webView.setTag(banner);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request made in saveImageWithPermission is handled; it asks for a single
        // permission, so only the first result is checked.
        if (requestCode == 9000)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImage();
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics screen name includes the location name.
        if (location != null)
            setAnalyticsScreen("Location Detail - " + location.name);
    }

    public void routeToDestinationAction(View view) {
        // Logs the action before leaving the screen.
        logFirebaseEvent("ui_action", "route_to_destination", location.name);
        // Builds a directions URL with the location as the destination, so latitude 1.5 and
        // longitude 2.5 give daddr=1.5,2.5; the text fields are used as they are, and ACTION_VIEW
        // lets the system pick the app that opens the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://maps.google.com/maps?f=d&daddr=" + location.latitude + "," + location.longitude)));
    }

    /**
     * Writes one bitmap to a PNG file and to the media store in the background, then reports the
     * outcome on the UI thread.
     */
    private class SaveImageThread extends Thread {
        private Bitmap bm;
        private KProgressHUD progressHud;

        public SaveImageThread(Bitmap bm) {
            this.bm = bm;
            // The HUD is built on the thread that creates this object, but it is shown and
            // dismissed only through runOnUiThread.
            progressHud = KProgressHUD.create(LocationDetailActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.saving))
                    .setDetailsLabel(getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);

        }

        @Override
        public void run() {
            LocationDetailActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressHud.show();
                }
            });

            boolean bOkay = false;
            MyApplication app = (MyApplication) getApplication();
            // Directory to save images in
            String sdImageDir;
            // The target folder is the external storage root, then the app's rootProductStorage
            // folder, then its externalStorageFolder.
            sdImageDir = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + File.separator + app.rootProductStorage + File.separator
                    + app.externalStorageFolder;

            File dirImages = new File(sdImageDir);
            if (!dirImages.exists()) {
                dirImages.mkdirs();
            }

            // The file name is 10 random characters from RandomUtil plus ".png".
            String imageSaveDir = RandomUtil.randomString(10);

            File myPath = new File(dirImages, imageSaveDir + ".png");
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(myPath);
                bm.compress(Bitmap.CompressFormat.PNG, 70, fos);
                fos.flush();
                fos.close();
                // Success is recorded once the file is closed, before the gallery steps that
                // follow.
                bOkay = true;
                File ccFile = Environment.getExternalStorageDirectory();
                if (ccFile != null) {
                    ccFile = new File(ccFile, "DCIM/Camera");
                    if (!ccFile.exists()) {
                        ccFile.mkdirs();
                    }
                }
                // Also adds the bitmap to the device's media store with an empty title and
                // description.
                MediaStoreHelper.insertImage(getContentResolver(), bm, "", "");
            } catch (FileNotFoundException e) {
                // A failure to open or write the file leaves bOkay false, so the failure message
                // is shown.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // In either case the HUD is dismissed on the UI thread before the info message
            // appears.
            if (bOkay) {
                LocationDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_was_saved));
                    }
                });
            } else {
                LocationDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
                        showInfo(getString(R.string.photo_cannot_saved));
                    }
                });
            }
        }
    }
}
