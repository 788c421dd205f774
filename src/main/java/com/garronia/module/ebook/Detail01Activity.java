/*
 * Shows one ebook's details and lets the user open or download its PDF, or save its cover image to
 * the device. The ebook comes either as a parcel in the launch extras, which is bound at once, or
 * as a ref_id that loadEbook fetches before bindEbook fills in the name, cover and HTML detail.
 * The download button asks for storage permission when needed. openOrDownloadPdf then either opens
 * a file already recorded in the ebook shared preferences or starts DownloadPdfTask. That task
 * writes the PDF under app.storagePath, records its name under a uuid:modified key and passes the
 * file's URI to showPdf. When the shop allows it, a long press on the cover saves the bitmap on a
 * background SaveImageThread.
 */
package com.garronia.module.ebook;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.Ebook;
import com.garronia.model.RadioBanner;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class Detail01Activity extends AbstractActivity {

    /**
     * Set only when the activity is launched with ref_id instead of a parcelled ebook; closeAction
     * treats a non-empty value as the sign that it may need to return to the splash screen.
     */
    private String refId;
    private TextView nameView;
    private Button downloadButton;
    private NetworkImageView coverImage;
    /**
     * Null until the extras or loadEbook supply it; bindEbook returns early on null, and refresh
     * reloads only while it is still null.
     */
    private Ebook ebook;
    private ContentWebView webView;
    /**
     * The running download, if any; both the progress dialog's cancel listener and onDestroy
     * cancel it through this field.
     */
    private Detail01Activity.DownloadPdfTask downloadTask;
    private ScrollView scrollView;
    private View notificationView;
    private TextView notiMessageView;

    /**
     * Uses raw AsyncTask types, so each override casts its Object arrays to String arrays.
     * onPreExecute picks the file name, doInBackground streams the PDF, and onPostExecute opens it
     * or falls back to the browser.
     */
    class DownloadPdfTask extends AsyncTask {
        /**
         * Base name without the .pdf extension; onPreExecute sets it, and downloadPdf and
         * showResult reuse it to build the same path.
         */
        private String fileName;

        protected String downloadPdf(String... urls) {
            int count;
            InputStream input = null;
            OutputStream output = null;

            try {
                URL url = new URL(urls[0]);
                URLConnection conection = url.openConnection();
                // Identity encoding asks the server not to compress the body, so the length from
                // getContentLength describes the raw bytes counted below.
                conection.setRequestProperty("Accept-Encoding", "identity");
                conection.connect();

                // this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                output = new FileOutputStream(
                        app.storagePath
                                + File.separator + fileName + ".pdf");

                // Copies in 1 KB chunks from a stream buffered at 8 KB.
                byte data[] = new byte[1024];

                // A long keeps total*100 from overflowing on files over about 21 MB, which an int
                // would not survive.
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // Progress is published as a percentage string that updateProgress parses
                        // back; 512000 of 1024000 bytes gives 51200000 / 1024000 = 50. When the
                        // server reports no length (-1 or 0), nothing is published.
                        publishProgress(new String[]{""+(int)((total*100)/lenghtOfFile)});
                    }

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure deletes the partial file, so the exists check in showResult fails
                // and the ebook link opens in a browser instead.
                new File(app.storagePath
                        + File.separator + fileName + ".pdf").delete();
                Log.e("Error: ", e.getMessage());
            } finally {
                // Covers the exception path, where the closes above were skipped.
                try {
                    if (output != null) output.close();
                } catch (IOException ignored) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
            }

            // Always null; showResult judges success by whether the file exists, not by this
            // value.
            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. It dismisses the HUD that onPreExecute
         * opened.
         */
        protected void showResult(String result) {
            Detail01Activity.this.showProgress(false);
            File file = new File(app.storagePath
                    + File.separator + "" + fileName + ".pdf");

            if(file.exists()) {
                downloadButton.setText(R.string.open);

                SharedPreferences sharedPref = Detail01Activity.this.getSharedPreferences(Detail01Activity.this.getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Records the downloaded name under uuid:modified so bindEbook and
                // openOrDownloadPdf can find it later. Once the ebook's modified value changes,
                // the old entry no longer matches and the book is downloaded again.
                editor.putString(ebook.uuid + ":" + ebook.modified, fileName);
                editor.commit();

                Detail01Activity.this.logFirebaseEvent("ui_action", "open_ebook", ebook.name);

                Uri path = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(Detail01Activity.this, getApplicationContext().getPackageName() + ".provider", file);
                } else {
                    path = Uri.fromFile(file);
                }

                Intent intent = new Intent();
                intent.setDataAndType(path, "application/pdf");
                intent.setAction(Intent.ACTION_VIEW);

                // Grants every app that can view PDFs access to the content URI; without the
                // grant, the viewer cannot read from the app's provider.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                showPdf(path);
            } else {
                //Let open it on the browser anyway.
                Detail01Activity.this.logFirebaseEvent("ui_action", "open_ebook", ebook.name);

                // ebook.link is the same URL the download used, so the browser gets a second try
                // at it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebook.link));
                Detail01Activity.this.startActivity(intent);
            }
        }

        protected void updateProgress(String... progress) {
            // Runs on the UI thread; progressDialog already exists because showProgress(true) ran
            // in onPreExecute.
            Detail01Activity.this.progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadPdf((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Detail01Activity.this.showProgress(true);

            // Strips - + . ^ : , / from the name, caps it at 30 characters and appends the id. For
            // example, "Vol.2: A-Z" with id 42 becomes "Vol2 AZ_42". The id tells apart books
            // whose trimmed titles match.
            fileName = ebook.name.replaceAll("[-+.^:,/]","");

            if(fileName.length() > 30) {
                fileName = fileName.substring(0, 30);
            }
            fileName = fileName + "_" + ebook.id;

            File file = new File(app.storagePath
                    + File.separator + "" + fileName + ".pdf");

            // Deletes any earlier copy first, so a file left from a previous attempt cannot pass
            // the exists check in showResult.
            if(file.exists()) {
                file.delete();
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[])values);
        }
    }

    //Progress Dialog
    private KProgressHUD progressDialog;

    /**
     * On true, builds a new determinate HUD that runs from 0 to 100 and stores it in
     * progressDialog. On false, dismisses the last HUD built, so a false call must follow a true
     * one.
     */
    private void showProgress(boolean state) {
        if(state) {
            progressDialog = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                    .setLabel(getString(R.string.loading))
                    .setMaxProgress(100)
                    .setCancellable(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the HUD interrupts the download and clears the field, so
                            // onDestroy has nothing left to cancel.
                            if (downloadTask != null) {
                                downloadTask.cancel(true);
                                downloadTask = null;
                            }
                        }
                    })
                    .show();
        } else {
            progressDialog.dismiss();
        }
    }

    /** Opens the PDF in a viewer app; without one, offers to install a reader. */
    private void showPdf(Uri path) {
        try {
            // Show PDF
            Intent fireIntent = new Intent(Intent.ACTION_VIEW);
            fireIntent.setDataAndType(path, "application/pdf");
            // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
            fireIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Detail01Activity.this.startActivity(fireIntent);
        } catch (ActivityNotFoundException e) {
            // Offers a PDF reader's store page. The market: scheme is tried first, and the web
            // store address is used when no store app handles it.
            showMessage(getString(R.string.please_download_pdf_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
                    }
                }
            });

            e.printStackTrace();
        }
    }

    /**
     * Only a BitmapDrawable can supply a bitmap. If the cover holds any other drawable, such as
     * while the network image is still loading, the user is told it cannot be saved.
     */
    private void saveImage() {
        //Get the photo
        if (!(coverImage.getDrawable() instanceof BitmapDrawable)) {
            showInfo(getString(R.string.photo_cannot_saved));
            return;
        }
        BitmapDrawable b = (BitmapDrawable)coverImage.getDrawable();
        final Bitmap bitmap = b.getBitmap();

        // The write runs off the UI thread; SaveImageThread posts its dialog and result messages
        // back through runOnUiThread.
        SaveImageThread saveImageThread = new SaveImageThread(bitmap);
        saveImageThread.start();
    } //saveImage

    private void requestPermissionAndSave() {
        // Before Android M the permission is granted at install time. Otherwise, a missing grant
        // triggers a request with code 9000, which onRequestPermissionsResult routes back to
        // saveImage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveImage();
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    } //requestPermissionAndSave

    /**
     * Fills the views from ebook and switches the button to Open when the file recorded for the
     * current uuid:modified key is still on disk.
     */
    private void bindEbook() {
        if(ebook == null) {
            return;
        }

        scrollView.setVisibility(View.VISIBLE);

        nameView.setText(ebook.name);

        boolean isExists = false;
        File file = null;
        SharedPreferences sharedPref = this.getSharedPreferences(this.getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);

        // The key matches the one showResult writes. A recorded name whose file has since been
        // deleted leaves the button at its default label.
        if(sharedPref.contains(ebook.uuid + ":" + ebook.modified)) {
            String fileName = sharedPref.getString(ebook.uuid + ":" + ebook.modified, "");
             file = new File(app.storagePath
                    + File.separator + fileName + ".pdf");

            isExists = file.exists();
        }

        if(isExists) {
            downloadButton.setText(R.string.open);
        }

        WebSettings webViewSettings = webView.getSettings();

        float density = getResources().getDisplayMetrics().density;

        int width = 400;
        Display display = getWindowManager().getDefaultDisplay();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        // Wraps the ebook's HTML detail in a page that declares the bundled Noto Sans Thai regular
        // and bold fonts.
        String data = "<html> <head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + ebook.detail + "</body></html>";

        webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);

        // A fitImage of 1 shows the whole cover scaled inside the view; any other value crops it
        // to fill.
        if(ebook.fitImage == 1) {
            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if(ebook.image != null) {
            // NetworkImageView loads the URL through the application's shared image loader; a
            // cover without an image gets a placeholder instead.
            coverImage.setImageUrl(ebook.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            coverImage.setImageResource(R.drawable.noimage_3column);
        }
    }

    private void loadEbook() {
        // tag, set in onCreate, is passed with the request.
        Ebook.fetchById(this, refId, tag, new Ebook.EbookCallback() {
            @Override
            public void onResult(Ebook result, ApiError error) {
                // A null result with no error still reaches bindEbook, which returns at once and
                // leaves the content hidden.
                if(error == null) {

                    ebook = result;

                    if(ebook != null) {
                        RadioBanner banner = new RadioBanner();
                        banner.image = ebook.image;
                        banner.title = ebook.name;

                        // Stores the cover and title on the web view's tag, the same way onCreate
                        // does for a parcelled ebook.
                        webView.setTag(banner);
                        setAnalyticsScreen("EBook Detail - " + ebook.name);
                    }

                    bindEbook();
                }
                else {
                    // The error code that matches app.goHomeErrorCode sends the user home with the
                    // message; any other error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Used by both the close button and back. A screen opened by ref_id that is alone in its task
     * restarts the app at SplashActivity rather than closing into nothing.
     */
    public void closeAction(View view) {
        if(refId != null && !refId.isEmpty()) {
            boolean singleTask = false;

            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(isTaskRoot()) {
                    singleTask = true;
                }
            } else {
                // The first entry is the current task; a count of 1 means this activity is its
                // only screen.
                List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(10);
                if(taskInfo.get(0).numActivities == 1) {
                    singleTask = true;
                }
            }

            if(singleTask) {
                Intent intent = new Intent(this, SplashActivity.class);
                // CLEAR_TASK is added only from Honeycomb on, where that flag exists.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                startActivity(intent);

                return;
            }
        }

        // Every other case, including a launch with a parcelled ebook, just finishes.
        finish();
    }

    public void downloadAction(View view) {
        // Same permission pattern as requestPermissionAndSave, but with request code 9001, which
        // leads back to openOrDownloadPdf.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openOrDownloadPdf();
        } else if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            openOrDownloadPdf();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
        }
    }

    /**
     * Reopens the file recorded for this ebook version if it still exists; otherwise it starts a
     * fresh download.
     */
    private void openOrDownloadPdf() {
        boolean isExists = false;
        File file = null;

        SharedPreferences sharedPref = this.getSharedPreferences(this.getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);

        if(sharedPref.contains(ebook.uuid + ":" + ebook.modified)) {
            String fileName = sharedPref.getString(ebook.uuid + ":" + ebook.modified, "");
            file = new File(app.storagePath
                    + File.separator + fileName + ".pdf");

            isExists = file.exists();
        }

        if(isExists && file != null) {

            Detail01Activity.this.logFirebaseEvent("ui_action", "open_ebook", ebook.name);

            try {
                Uri path = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    path = FileProvider.getUriForFile(Detail01Activity.this, getApplicationContext().getPackageName() + ".provider", file);
                } else {
                    path = Uri.fromFile(file);
                }

                // Setting the intent for pdf reader
                Intent intent = new Intent();
                intent.setDataAndType(path, "application/pdf");
                intent.setAction(Intent.ACTION_VIEW);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                showPdf(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Execute the downloadworker
            downloadTask = new Detail01Activity.DownloadPdfTask();
            downloadTask.execute(new String[]{ebook.link});
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        notificationView = findViewById(R.id.viewNotification);
        notiMessageView = (TextView)findViewById(R.id.lblNotiMessage);

        downloadButton = (Button)findViewById(R.id.btnDownload);
        // Gives the button the same regular font the detail page uses.
        Typeface myFont = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Regular.ttf");
        downloadButton.setTypeface(myFont);

        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        // A color of 0 is fully transparent, so the layout's background shows through.
        webView.setBackgroundColor(0);

        coverImage = (NetworkImageView)findViewById(R.id.imgView);

        float density = getResources().getDisplayMetrics().density;

        int width = 400;
        Display display = getWindowManager().getDefaultDisplay();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        ViewGroup.LayoutParams coverLayout = coverImage.getLayoutParams();
        // The cover is 1/2.5 of the screen width with a 0.71 width-to-height ratio; on a
        // 1080-pixel-wide screen that is 432 by 608 pixels.
        coverLayout.width = (int) (width/ 2.5f);
        coverLayout.height = (int) (coverLayout.width / 0.71f);

        // The long-press save is wired only when the shop's canSaveImage is 1.
        if(app.shopInfo.canSaveImage == 1) {
            coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showConfirm(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionAndSave();
                        }
                    });
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        coverImage.setLayoutParams(coverLayout);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        nameView = (TextView)findViewById(R.id.lblName);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // Color
        nameView.setTextColor(app.primaryTextColor);

        // Missing shop, theme or channel config restarts at SplashActivity with a cleared task.
        // This method still returns normally, so onCreate keeps running.
        if(app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null) {
            // Create splash intent
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the same route as the close button.
        closeAction(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebook_detail);

        this.tag = Detail01Activity.class.getSimpleName();

        // When redirectedToSplash is set, setup stops here and no views are wired.
        if(redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(this.getString(R.string.ebook_detail));

        // With no extras, neither branch runs and nothing is bound.
        Bundle b = getIntent().getExtras();
        if (b!=null){
            if(b.containsKey("ebook")) {
                ebook = b.getParcelable("ebook");

                if(ebook != null) {
                    RadioBanner banner = new RadioBanner();
                    banner.image = ebook.image;
                    banner.title = ebook.name;
                    webView.setTag(banner);
                }

                bindEbook();
            } else {
                refId = b.getString("ref_id");
                // The content stays hidden until the fetch succeeds and bindEbook shows it.
                scrollView.setVisibility(View.GONE);
                loadEbook();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no viewer or browser is started after
            // the activity is gone.
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes match those passed to requestPermissions by requestPermissionAndSave (9000)
        // and downloadAction (9001). A denied or dismissed request does nothing.
        switch (requestCode) {
            case 9000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    saveImage();
                }
                return;
            }
            case 9001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   openOrDownloadPdf();
                }
                return;
            }
        }
    } //onRequestPermissionsResult

    @Override
    public void onResume() {
        super.onResume();

        if(redirectedToSplash) {
            return;
        }

        if(ebook != null) {
            // Reports the screen again on each resume once an ebook is known.
            setAnalyticsScreen("EBook Detail - " + ebook.name);
        }
    }

    @Override
    public void refresh(View view) {
        // Reloads only when no ebook has been loaded yet; a screen that already shows an ebook is
        // left as it is.
        if (this.ebook == null) {
            this.loadEbook();
        }
    }

    /**
     * Saves a bitmap in two places: a randomly named PNG in a product folder on external storage,
     * and the media store through MediaStoreHelper. The HUD is built in the constructor on the
     * calling UI thread, and it is only shown and dismissed through runOnUiThread.
     */
    private class SaveImageThread extends Thread {
        private Bitmap bitmap;
        private KProgressHUD progressDialog;

        public SaveImageThread(Bitmap bmp) {
            super();
            this.bitmap = bmp;

            progressDialog = KProgressHUD.create(Detail01Activity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(Detail01Activity.this.getString(R.string.saving))
                    .setDetailsLabel(Detail01Activity.this.getString(R.string.wait_a_sec))
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f);
        }

        @Override
        public void run() {
            Detail01Activity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });

            MyApplication app = (MyApplication)Detail01Activity.this.getApplication();
            boolean bSuccess = false;

            File sdcard = Environment.getExternalStorageDirectory();
            // The folder is rootProductStorage/externalStorageFolder under external storage. If
            // mkdirs fails, the FileOutputStream below throws FileNotFoundException and bSuccess
            // stays false.
            File folder = new File(sdcard.getAbsolutePath() + File.separator + app.rootProductStorage + File.separator +  app.externalStorageFolder);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // random 10-character file name
            File f = new File(folder, co.app.common.util.RandomUtil.randomString(10) +  ".png");

            try {
                FileOutputStream out = new FileOutputStream(f);
                // PNG is lossless, so the quality value 70 does not change the output.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);

                out.flush();
                out.close();
                // bSuccess reflects only the PNG write; it is already true when the DCIM and media
                // store steps below run.
                bSuccess = true;

                File root = Environment.getExternalStorageDirectory();
                if (root != null) {
                    File diretory = new File(root, "DCIM/Camera");
                    if (!diretory.exists()) {
                        diretory.mkdirs();
                    }
                }

                // Adds the same bitmap to the device media store, separately from the PNG file
                // written above.
                MediaStoreHelper.insertImage(
                        Detail01Activity.this.getContentResolver(),
                        this.bitmap,
                        "",
                        ""
                );

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both branches dismiss the HUD and show the outcome on the UI thread.
            if(bSuccess) {
                Detail01Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Detail01Activity.this.showInfo(Detail01Activity.this.getString(R.string.photo_was_saved));
                    }
                });
            } else {
                Detail01Activity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Detail01Activity.this.showInfo(Detail01Activity.this.getString(R.string.photo_cannot_saved));
                    }
                });
            }
        }
    }
}
