/*
 * Shows one ebook's details and lets the user open its PDF or save its cover image. onCreateView
 * takes the ebook from the fragment arguments, looks up its views, then fetches the full record.
 * When the fetch returns, bindEbookDetails shows the name, the HTML detail and the cover. The
 * button goes through openPdf. openPdf opens a local copy when a SharedPreferences entry keyed by
 * uuid:modified names a file that still exists. Otherwise PdfDownloadTask downloads the file with
 * a progress HUD, records its name under that key and launches a PDF viewer. A long press on the
 * cover saves its bitmap on a separate ImageSaveThread.
 */
package com.garronia.module.ebook.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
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
import com.garronia.base.BaseFragment;
import com.garronia.helper.MediaStoreHelper;
import com.garronia.model.ApiError;
import com.garronia.model.Ebook;
import com.garronia.model.RadioBanner;
import com.garronia.module.ebook.Detail01Activity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import co.app.common.util.RandomUtil;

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

public class EbookDetailFragment extends BaseFragment {
    /**
     * Passed to Ebook.fetchById as the tag of the detail request; it uses Detail01Activity's
     * simple name, not this fragment's.
     */
    protected String logTag = Detail01Activity.class.getSimpleName();
    /**
     * Starts as the ebook from the "ebook" argument and is replaced by the fetched record. It is
     * saved and restored under "Detail01Fragment:DATA".
     */
    private Ebook ebook;
    private TextView nameLabel;
    private ContentWebView detailWebView;
    private NetworkImageView coverImage;
    private TextView notificationLabel;
    private Button downloadButton;
    /**
     * The running download; the HUD's cancel listener and onDestroy cancel it.
     */
    private PdfDownloadTask downloadTask;
    /**
     * Created by showLoading(true) and advanced by updateProgress during a download.
     */
    private KProgressHUD downloadHud;
    private ScrollView scrollView;
    private View notificationView;


    /**
     * Shared click handler for the download/open button; whether it downloads or opens is decided
     * later, in openPdf.
     */
    public View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // If Build is below Marshmallow, then we don't need to check for external storage permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                // Start to open PDF
                openPdf();

                return;
            }


            // From Android M on, the permission is checked at run time. Request code 9001 asks for
            // the download permission; onRequestPermissionsResult opens the PDF once it is granted.
            int readExPermissionState = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (readExPermissionState == PackageManager.PERMISSION_GRANTED) {
                // Start to open PDF
                openPdf();

            } else {
                // Request permission
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9001);
            }

        }
    };

    /**
     * Restores the ebook only when saved state holds the key written by onSaveInstanceState; on a
     * fresh start the field stays unset until onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // ดึงค่าออกมา
            if (savedInstanceState.containsKey("Detail01Fragment:DATA")) {
                ebook = savedInstanceState.getParcelable("Detail01Fragment:DATA");
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save to parcelable
        outState.putParcelable("Detail01Fragment:DATA", ebook);
    }


    /**
     * The arguments must carry an "ebook" Parcelable, because loadEbook reads its uuid or id at
     * once. applyTiledBackground runs before loadEbook since the fetch callback and
     * bindEbookDetails use the views it looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ebook_detail, container, false);

        Bundle args = getArguments();

        this.ebook = args.getParcelable("ebook");

        applyTiledBackground();
        loadEbook();

        return rootView;
    }

    /**
     * Besides the base background, this finds and sets up every view the fragment uses, so it must
     * run before any binding.
     */
    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        notificationView = rootView.findViewById(R.id.viewNotification);

        notificationLabel = (TextView) rootView.findViewById(R.id.lblNotiMessage);
        downloadButton = (Button) rootView.findViewById(R.id.btnDownload);

        // The button uses the same Thai font file that the web view's stylesheet loads from the
        // assets folder.
        Typeface typeface2 = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Regular.ttf");
        downloadButton.setTypeface(typeface2);
        downloadButton.setOnClickListener(downloadClickListener);

        detailWebView = (ContentWebView) rootView.findViewById(R.id.webViewDetail);
        detailWebView.setBackgroundColor(Color.TRANSPARENT);
        coverImage = (NetworkImageView) rootView.findViewById(R.id.imgView);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = 0;
        // Display.getSize exists from API 13; older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }

        ViewGroup.LayoutParams layoutParams = coverImage.getLayoutParams();
        // The cover takes 1/2.5 of the screen width, and the height follows from a width-to-height
        // ratio of 0.71. For example, a 1080 px screen gives 432 px by (int)(432 / 0.71) = 608 px.
        layoutParams.width = (int) (width / 2.5f);
        layoutParams.height = (int) (layoutParams.width / 0.71f);

        coverImage.setLayoutParams(layoutParams);


        // Long-pressing to save the cover is offered only when the shop sets canSaveImage to 1.
        if (app.shopInfo.canSaveImage == 1) {
            coverImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showConfirmDialog(getString(R.string.save_photo_ask), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveCoverImageWithPermission();
                        }
                    });

                    return true;
                }
            });
        }


        // setLayerType exists only from API 11, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            detailWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        nameLabel = (TextView) rootView.findViewById(R.id.lblName);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

        nameLabel.setTextColor(app.primaryTextColor);

        // If the shop info, theme config or its channel is missing, the app restarts at
        // SplashActivity and the current task is cleared.
        if (app.shopInfo == null ||
                app.themeConfig == null || app.themeConfig.channel == null) {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }

    }

    /**
     * On success, the fetched ebook replaces the field and bindEbookDetails runs. If the fetch
     * succeeds but returns null, the ebook from the arguments is bound instead.
     */
    private void loadEbook() {

       final Ebook.EbookCallback onResult = new Ebook.EbookCallback() {

            @Override
            public void onResult(Ebook ebook, ApiError error) {
                if (error == null) {
                    if (ebook != null) {
                        EbookDetailFragment.this.ebook = ebook;
                        // The web view's tag holds a RadioBanner with the ebook's cover image and
                        // name as its title.
                        RadioBanner banner = new RadioBanner();
                        banner.image = EbookDetailFragment.this.ebook.image;
                        banner.title = EbookDetailFragment.this.ebook.name;
                        detailWebView.setTag(banner);

                        trackScreen("EBook Detail - " + EbookDetailFragment.this.ebook.name);

                    }

                    bindEbookDetails();
                } else {

                    // An error whose code equals app.goHomeErrorCode closes the screen; any other error
                    // offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }

            }
        };

        // Shops whose version is below 6 look ebooks up by numeric id instead of uuid.
        String uuid = this.ebook.uuid;
        if (app.shopInfo.version < 6) {
            uuid = String.valueOf(this.ebook.id);
        }
        Ebook.fetchById(getContext(), uuid, logTag, onResult);
    }


    /**
     * true builds a determinate ring HUD with a maximum of 100, to match the percentages
     * PdfDownloadTask publishes. Cancelling the HUD cancels the task with interruption and clears
     * the reference, so onDestroy has nothing left to cancel.
     */
    private void showLoading(boolean show) {
        if (show) {
            downloadHud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
                    .setLabel(getString(R.string.loading))
                    .setMaxProgress(100)
                    .setCancellable(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (downloadTask != null) {
                                downloadTask.cancel(true);
                                downloadTask = null;
                            }
                        }
                    })
                    .show();

        } else {
            // downloadHud must have been created by showLoading(true) before it is hidden here.
            downloadHud.dismiss();
        }
    }

    /**
     * The bitmap is written on ImageSaveThread, so the file and media store work stays off the UI
     * thread.
     */
    private void saveCoverImage() {

        // Nothing is saved until the network image has loaded a BitmapDrawable with its bitmap.
        if (!(coverImage.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) coverImage.getDrawable();
        Bitmap bitmap = bitmapDrawable.getBitmap();
        if (bitmap == null) return;
        ImageSaveThread thread = new ImageSaveThread(bitmap);
        thread.start();
    }

    /**
     * Uses the same permission pattern as the download button, but with request code 9000, which
     * onRequestPermissionsResult sends back to saveCoverImage.
     */
    private void saveCoverImageWithPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Save the cover image
            saveCoverImage();

            return;
        }


        int readExPermissionState = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (readExPermissionState == PackageManager.PERMISSION_GRANTED) {
            // Save the cover image
            saveCoverImage();
        } else {
            // Request permission
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9000);
        }
    }

    /**
     * Returns early with no ebook, so the scroll view stays as the layout sets it. Otherwise it
     * fills the name, the button label, the detail HTML and the cover.
     */
    private void bindEbookDetails() {
        if (ebook == null) return;
        scrollView.setVisibility(View.VISIBLE);
        nameLabel.setText(ebook.name);

        boolean downloaded = false;

        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);

        // The key joins uuid and modified with a colon, for example "u1:m". When the ebook's
        // modified value changes, the key changes too, so an older copy no longer counts as
        // downloaded.
        if (sharedPref.contains(ebook.uuid + ":" + ebook.modified)) {
            String fileName = sharedPref.getString(ebook.uuid + ":" + ebook.modified, "");

            // File has downloaded
            downloaded = (new File(app.storagePath + File.separator + fileName + ".pdf")).exists();
        }

        if (downloaded) {
            downloadButton.setText(R.string.open);
        }

        WebSettings settings = detailWebView.getSettings();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }


        String summernote_site_stylesheet = "<style ='text/css'> " +
                "@font-face { " +
                "font-family: 'CustomFont'; " +
                "font-weight: normal; " +
                "font-style: normal; " +
                "src: url('NotoSansThai-Regular.ttf' ); " +
                "} " +
                "@font-face { " +
                "font-family: 'CustomFont'; " +
                "font-weight: bold; " +
                "font-style: normal; " +
                "src: url('NotoSansThai-Bold.ttf' ); " +
                "} " +
                "body {background: white; margin: 0px; font-family: 'CustomFont'; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;}" +
                " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;}" +
                " </style>"
        ;

        // ebook.detail goes into the body as HTML, unescaped.
        String html = "<html>" +
                " <head> " + summernote_site_stylesheet + "</head>" +
                "<body>" +
                ebook.detail +
                "</body>" +
                "</html>";

        // The asset base URL is what lets the stylesheet's relative font urls resolve.
        detailWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);

        // fitImage 1 shows the whole cover inside the view; any other value crops it to fill the
        // view.
        if (ebook.fitImage == 1) {

            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // NetworkImageView fetches the URL through the app's shared Volley ImageLoader; with no
        // image, a bundled placeholder is shown.
        if (ebook.image != null) {
            coverImage.setImageUrl(ebook.image.url, MyApplication.getInstance().getImageLoader());
        } else {
            // Set default image
            coverImage.setImageResource(R.drawable.noimage_3column);
        }
    }

    /**
     * Uses the same cache lookup as bindEbookDetails. If the file exists it is opened in a viewer;
     * otherwise a PdfDownloadTask is started with ebook.link, and it opens the file when the
     * download ends.
     */
    private void openPdf() {

        SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);
        File mfile = null;
        boolean downloaded = false;
        if (sharedPref.contains(ebook.uuid + ":" + ebook.modified)) {
            String fileName = sharedPref.getString(ebook.uuid + ":" + ebook.modified, "");
            mfile = new File(app.storagePath + File.separator + fileName + ".pdf");
            downloaded = mfile.exists();
        }

        if (downloaded && mfile != null) {
            logEvent("ui_action", "open_ebook", ebook.name);
            Uri path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(getActivity(),
                        getContext().getApplicationContext().getPackageName() + ".provider", mfile);
            } else {
                path = Uri.fromFile(mfile);
            }

            Intent intent = new Intent();
            intent.setDataAndType(path, "application/pdf");
            intent.setAction(Intent.ACTION_VIEW);

            // pdfIntent carries no grant flags, so read and write access to the URI is granted
            // directly to every activity that can handle a PDF view intent.
            List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }


            // As on the download path, a device with no PDF viewer gets a message instead.
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            // NO_HISTORY keeps the viewer activity off the back stack once the user leaves it.
            pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            try {
                startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                showMessage(getString(R.string.please_download_pdf_app));
            }

        } else {
            downloadTask = new PdfDownloadTask();
            downloadTask.execute(new String[]{ebook.link});

        }
    }

    /**
     * Grants are routed by request code: 9000 saves the cover and 9001 opens the PDF. A denial or
     * an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ผลลัพทธิทธิ์
        if (requestCode == 9000 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // อนุยาติ  save picture
            saveCoverImage();


        } else if (requestCode == 9001 && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openPdf();
        }
    }

    /**
     * A raw AsyncTask. Its params are a String[] holding one URL, its progress values are
     * percentage strings, and its result is always null. The flow is onPreExecute on the UI
     * thread, downloadFile on a worker, onProgressUpdate per chunk, then onPostExecute calling
     * openDownloadedPdf.
     */
    class PdfDownloadTask extends AsyncTask {
        /**
         * Set in onPreExecute, then used by both the worker and openDownloadedPdf to build the
         * same storagePath/fileName.pdf path.
         */
        private String fileName;

        /**
         * Streams sUrl[0] into the target file in 1024-byte chunks. Any exception is logged rather
         * than thrown, and the finally block deletes the file unless every byte was written and
         * the output closed.
         */
        protected String downloadFile(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            boolean complete = false;
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                // Asking for identity encoding keeps the server from compressing the body, so the
                // content length matches the bytes read and the percentage can reach 100.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);
                output = new FileOutputStream(app.storagePath + File.separator + fileName + ".pdf");

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // total is a long, so total * 100 does not overflow for large files. For
                        // example, 512000 bytes of 1024000 gives 50. With an unknown length (-1 or
                        // 0), no progress is published.
                        publishProgress(new String[]{"" + (int) (total * 100 / fileLength)});
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                // complete becomes true only after the output has been flushed and closed. An
                // exception before this point leaves the partial file to be deleted in finally.
                complete = true;
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!complete) {
                    new File(app.storagePath + File.separator + fileName + ".pdf").delete();
                }
            }
            return null;
        }

        /**
         * The cast holds because execute receives a String[], which varargs passes through as the
         * params array itself.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadFile((String[]) params);
        }


        /**
         * Runs on the UI thread before the download. It shows the HUD, works out fileName and
         * deletes any file already at that path, so each download starts from an empty file.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start show dialog

            showLoading(true);

            // The file name is the ebook name with - + . ^ : , and / removed and cut to 30
            // characters, followed by the ebook id so that each ebook has its own file.
            fileName = ebook.name.replaceAll("[-+.^:,/]", "");


            if (fileName.length() > 30) {
                fileName = fileName.substring(0, 30);
            }
            // For example, the name "Vol.1: Intro/Part-2" with id 57 loses its . : / and -
            // characters and becomes "Vol1 IntroPart2_57".
            fileName = fileName + "_" + ebook.id;

            File mfile = new File(app.storagePath + File.separator + fileName + ".pdf");

            if (mfile.exists()) {
                mfile.delete();
            }


        }

        /**
         * A missing file means the download failed, so ebook.link is opened in a browser instead
         * and nothing is recorded. Otherwise the file name is stored under uuid:modified, the
         * button reads Open and a viewer is launched.
         */
        protected void openDownloadedPdf(String result) {

            showLoading(false);

            File mfile = new File(app.storagePath + File.separator + fileName + ".pdf");
            if (mfile.exists()) {
                downloadButton.setText(R.string.open);
            } else {

                logEvent("ui_action", "open_ebook", ebook.name);
                // Intent เปิด website
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ebook.link));
                startActivity(intent);
                return;
            }

            // Save to sharePreference
            SharedPreferences sharedPref = getActivity().getSharedPreferences(getString(R.string.preference_file_ebook_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // The key has the same uuid:modified form that bindEbookDetails and openPdf look up.
            // commit writes it synchronously, before the viewer starts.
            editor.putString(ebook.uuid + ":" + ebook.modified, fileName);
            editor.commit();


            logEvent("ui_action", "open_ebook", ebook.name);
            Uri path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = FileProvider.getUriForFile(getActivity(),
                        getContext().getApplicationContext().getPackageName() + ".provider", mfile);
            } else {
                path = Uri.fromFile(mfile);
            }

            Intent intent = new Intent();
            intent.setDataAndType(path, "application/pdf");
            intent.setAction(Intent.ACTION_VIEW);

            List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getActivity().grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            try {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

                pdfIntent.setDataAndType(path, "application/pdf");
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                // With no PDF viewer installed, the message's button opens a reader app's store
                // listing. It tries the market: scheme first, then the web store page if no app
                // handles that scheme.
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
         * The strings come from downloadFile and hold whole percentages from 0 to 100, matching
         * the HUD's maximum.
         */
        protected void updateProgress(String... progress) {
            downloadHud.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The cast holds because publishProgress is always given a String[].
            updateProgress((String[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            // downloadFile always returns null, so openDownloadedPdf decides only by whether the
            // file exists.
            openDownloadedPdf((String) result);
        }
    }


    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so openDownloadedPdf does
     * not run after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadTask != null) {
            downloadTask.cancel(true);
            //cancel the task
        }
    }

    /**
     * The ebook must already be set by this point; onCreateView sets it from the arguments.
     */
    @Override
    public void onResume() {
        super.onResume();

        trackScreen("EBook Detail - " + ebook.name);
    }


    /**
     * Writes the bitmap as a PNG with a random name under an app folder on external storage, then
     * passes it to MediaStoreHelper.insertImage. The HUD and the result message are posted to the
     * UI thread through the captured activity.
     */
    private class ImageSaveThread extends Thread {

        private KProgressHUD progressHud;
        private Bitmap bitmap;
        /**
         * Captured in the constructor on the UI thread, so that run() can post UI work even though
         * it executes on the worker thread.
         */
        private final Activity activity;

        public ImageSaveThread(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.activity = getActivity();
            // Only built here; run() shows it on the UI thread.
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

            OutputStream fOut = null;
            MyApplication app = (MyApplication) activity.getApplication();
            File sd = Environment.getExternalStorageDirectory();

            // The target folder is external root / rootProductStorage / externalStorageFolder,
            // created with its parents if missing.
            File dest = new File(sd.getAbsolutePath() +
                    File.separator + app.rootProductStorage +
                    File.separator + app.externalStorageFolder);
            if (!dest.exists()) {
                dest.mkdirs();
            }

            // The name is 10 random characters plus .png.
            File file = new File(dest, RandomUtil.randomString(10) + ".png");
            boolean success = false;
            try {
                fOut = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 70 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, fOut);

                fOut.flush();
                fOut.close();

                // success reflects only the PNG file being written; the DCIM folder and media
                // store steps run after it is set.
                success = true;

                File path = Environment.getExternalStorageDirectory();
                if (path != null) {
                    File dir = new File(path, "DCIM/Camera");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                MediaStoreHelper.insertImage(activity.getContentResolver(), bitmap, "", "");

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // isAdded guards getString and showMessage, because the fragment may be detached by
            // the time the save finishes. The HUD is dismissed either way.
            if (success) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressHud.dismiss();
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

}
