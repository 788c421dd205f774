/*
 * Shows the confirmation screen after a quotation is requested and lets the user open or email the
 * quotation's PDF. The quotation arrives as a parcelable extra, and setupToolbar looks up the
 * three buttons and calls bindPdfButtons. That method checks a shared-preferences record keyed by
 * the quotation's uuid and updated value to see whether the PDF is already on disk. If it is, the
 * buttons open or share that file; if not, they start PdfDownloadTask, which saves the report to
 * app storage, records the file name under that key, rebinds the buttons and then opens or shares
 * the result. The sendByEmail field carries the user's choice from the click to the end of the
 * download.
 */
package com.garronia.module.product_feed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Quotation;
import com.garronia.single_theme.AbstractActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class QuotationSuccessActivity extends AbstractActivity {
    private Quotation quotation;
    private Button quotationListButton;
    private Button downloadButton;
    private Button emailButton;
    /**
     * Set by whichever PDF button started a download and read in openDownloadedPdf to choose
     * between sharing and viewing the finished file; it stays false until the email button is
     * used.
     */
    private boolean sendByEmail = false;
    /**
     * Bold font loaded from assets in onCreate; it must be assigned before setupToolbar runs
     * because that method applies it to all three buttons.
     */
    Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quotation_success);
        tag = QuotationSuccessActivity.class.getSimpleName();

        // When the base activity has sent the user to the splash screen, nothing below runs, so
        // the quotation, font and buttons stay unset.
        if (redirectedToSplash) return;

        quotation = getIntent().getExtras().getParcelable("quotation");
        typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

        // Called only after quotation and typeface are set, because the overridden setupToolbar
        // binds the PDF buttons, which read both.
        setupToolbar();
        setToolbarTitle(getString(R.string.quotation_requested_success_title));
    }

    /**
     * Opens the PDF file in an external viewer, or prompts the user to install a reader when no
     * app handles the intent.
     */
    private void openPdf(File fileName) {
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            String PACKAGE_NAME;
            PACKAGE_NAME = getApplicationContext().getPackageName();
            fileUri = FileProvider.getUriForFile(this, PACKAGE_NAME + ".provider", fileName);
        } else {
            fileUri = Uri.fromFile(fileName);
        }

        Intent intent = new Intent();
        intent.setDataAndType(fileUri, "application/pdf");
        intent.setAction("android.intent.action.VIEW");
        // Each activity that can view a PDF is granted read and write access to the URI in
        // advance, since the system may pick any of them as the viewer.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        try {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showMessage(getString(R.string.please_download_pdf_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader")));
                    } catch (android.content.ActivityNotFoundException anfe2) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader")));
                    }
                }
            });
            e.printStackTrace();
        }
    }

    /**
     * Sends the PDF as an email attachment through a chooser; the URI and permission grants are
     * built the same way as in openPdf.
     */
    private void sharePdf(File fileName) {
        Uri fileUri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            String PACKAGE_NAME;
            PACKAGE_NAME = getApplicationContext().getPackageName();
            fileUri = FileProvider.getUriForFile(this, PACKAGE_NAME + ".provider", fileName);
        } else {
            fileUri = Uri.fromFile(fileName);
        }

        Intent intent = new Intent();
        intent.setDataAndType(fileUri, "application/pdf");
        intent.setAction("android.intent.action.VIEW");
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        // The email directory type limits the chooser to apps that register for it.
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_STREAM, fileUri);
        // The subject is the prefix followed by the number padded to five digits, so prefix "Q"
        // with number 42 gives "Quotation Q00042"; a number above 99999 prints in full.
        i.putExtra(Intent.EXTRA_SUBJECT, "Quotation " + String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));

        startActivity(Intent.createChooser(i, "Send email..."));
    }

    /**
     * Sets the actions of the download and email buttons according to whether this version of the
     * quotation is already saved.
     */
    private void bindPdfButtons() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_quotation_key), Context.MODE_PRIVATE);
        File file = null;
        boolean exists = false;

        // The key pairs the uuid with the updated value, so once the quotation changes the old
        // entry no longer matches and a fresh PDF is downloaded. The stored value is the file's
        // base name under app.storagePath, and a recorded name whose file has since been deleted
        // counts as missing.
        if (sharedPref.contains(quotation.uuid + ":" + quotation.updated)) {
            String key = sharedPref.getString(quotation.uuid + ":" + quotation.updated, "");
            file = new File(app.storagePath + File.separator + key + ".pdf");
            exists = file.exists();
        }

        // Copied into finals so the click listeners capture the state at the time the buttons were
        // bound; bindPdfButtons is called again after a download to rebind them.
        final boolean fileExists = exists;
        final File quotationFile = file;

        // The label switches to Open once the file is present.
        downloadButton.setText(fileExists ? R.string.open : R.string.download_quotation);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileExists) {
                    openPdf(quotationFile);
                } else {
                    sendByEmail = false;
                    // The task's file name uses the same padded number as the email subject, and
                    // the report URL carries the quotation uuid and the shop id.
                    PdfDownloadTask task = new PdfDownloadTask(String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));
                    task.execute(new String[]{MyApplication.getInstance().apiHostnameReport + "/quotation.jsp?uuid=" + quotation.uuid + "&shop=" + app.shopInfo.shopId});
                }
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileExists) {
                    sharePdf(quotationFile);
                } else {
                    // Marks that the finished download should be shared rather than opened.
                    sendByEmail = true;
                    PdfDownloadTask task = new PdfDownloadTask(String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));
                    task.execute(new String[]{MyApplication.getInstance().apiHostnameReport + "/quotation.jsp?uuid=" + quotation.uuid + "&shop=" + app.shopInfo.shopId});
                }
            }
        });
    }

    @Override
    protected void setupToolbar() {
        // Views are looked up here rather than in onCreate, and bindPdfButtons needs the
        // buttons and quotation already set, so this must run after the quotation is read.
        super.setupToolbar();

        quotationListButton = (Button) findViewById(R.id.btnQuotationList);
        downloadButton = (Button) findViewById(R.id.btnDownload);
        emailButton = (Button) findViewById(R.id.btnEmail);
        quotationListButton.setTypeface(typeface);
        downloadButton.setTypeface(typeface);
        emailButton.setTypeface(typeface);

        quotationListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuotationSuccessActivity.this, QuotationHistoryActivity.class);
                startActivity(intent);
                finish();
            }
        });

        bindPdfButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes to the quotation history and closes this screen instead of returning
        // to the previous one; every menu item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, QuotationHistoryActivity.class);
            startActivity(intent);
            finish();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Quotation was created success");
    }

    /**
     * Downloads the quotation PDF on a background thread into app.storagePath as fileName plus
     * ".pdf", then opens or shares it on the main thread.
     */
    class PdfDownloadTask extends AsyncTask<String, String, String> {
        private String fileName;

        public PdfDownloadTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        protected String doInBackground(String... params) {
            String targetFileName = fileName + ".pdf";
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                // Asking for an uncompressed body keeps the reported content length equal to the
                // bytes actually read, which the progress percentage relies on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.connect();
                int lenghtOfFile = connection.getContentLength();

                input = new BufferedInputStream(url.openStream(), 8192);

                output = new FileOutputStream(app.storagePath + File.separator + targetFileName);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percentage of the declared length read so far; for example, 512000 of
                    // 1024000 bytes gives 50.
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // A failed transfer removes the partial file, so openDownloadedPdf finds nothing
                // and reports that the file was not found rather than opening a truncated PDF.
                new File(app.storagePath + File.separator + targetFileName).delete();
                Log.e("Error: ", e.getMessage());
            } finally {
                if (output != null) {
                    try { output.close(); } catch (Exception ignored) { }
                }
                if (input != null) {
                    try { input.close(); } catch (Exception ignored) { }
                }
            }
            // The result is always null; success is judged afterwards by whether the file exists.
            return null;
        }

        protected void updateProgress(String... progress) {
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            updateProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);

            // Any file left from an earlier attempt is deleted first, so a file present after the
            // task can only come from this download.
            File fileJustCreated = new File(app.storagePath + File.separator + fileName + ".pdf");
            if (fileJustCreated.exists()) {
                fileJustCreated.delete();
            }
        }

        protected void openDownloadedPdf(String s) {
            setLoading(false);

            File fileJustCreated = new File(app.storagePath + File.separator + fileName + ".pdf");
            if (fileJustCreated.exists()){
                // The uuid:updated key now maps to the downloaded name. commit writes it
                // synchronously, so bindPdfButtons, which reads the same preferences right after,
                // sees it and relabels the download button as Open.
                SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_quotation_key), Context.MODE_PRIVATE).edit();
                editor.putString(quotation.uuid + ":"+ quotation.updated, fileName);
                editor.commit();
                bindPdfButtons();

                logFirebaseEvent("ui_action", "open_quotation", String.format("%s%05d", quotation.quotationPrefix, quotation.quotationNumber));

                // sendByEmail was set by the button that started this download.
                if (sendByEmail)
                    sharePdf(fileJustCreated);
                else
                    openPdf(fileJustCreated);
            } else {
                showInfo("File not found!");
            }
        }

        @Override
        protected void onPostExecute(String s) {
            openDownloadedPdf(s);
        }
    }
}
