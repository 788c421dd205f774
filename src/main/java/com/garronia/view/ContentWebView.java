/*
 * A WebView used from layout XML that sets the default font size and a transparent background, and
 * sends taps on links to the right place by scheme. mailto and http(s) links start other
 * activities, dial: links open the dialer, and tel: links place a call once the CALL_PHONE
 * permission is held; any other URL loads in place. PDF downloads are handed to an external
 * viewer, after which the page goes back or the hosting activity finishes. SSL errors cancel the
 * load. phoneUrl carries the number from the tel: tap to makeCall. When the permission is missing,
 * callPhoneWithPermission only requests it and places no call.
 */
package com.garronia.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.module.website.WebsiteActivity;

public class ContentWebView extends WebView {

    private Context context;
    /**
     * Set when a tel: link is tapped and read by makeCall.
     */
    private String phoneUrl;

    public ContentWebView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        this.context = context;
        initWebView();
    }

    private void initWebView() {
        // Default font size
        WebSettings settings = this.getSettings();
        settings.setDefaultFontSize(getResources().getInteger(R.integer.webview_text_size));

        // Setup download
        this.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                String fileType = mimeType;
                // Only the PDF type is acted on, and other downloads are ignored. Calling equals
                // on the literal also copes with a null mimeType.
                if("application/pdf".equals(fileType)) {
                    // Open the PDF in an external viewer
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(i);
                    // Then leave the download page
                    if(canGoBack()) {
                        goBack();
                    } else {
                        ((Activity) getContext()).finish();
                    }
                }
            }
        });

        // Setup client
        WebViewClient client = new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling stops the load, so a page with a certificate error is not shown.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent i;

                // Returning true for a handled scheme stops the WebView from loading the URL
                // itself.
                if(url.startsWith("mailto:")) {
                    i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    try {
                        getContext().startActivity(i);
                    } catch(ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if(url.startsWith("http://") || url.startsWith("https://")) {
                    // This is a substring test on the whole URL, so the text anywhere, including
                    // in a query, sends the link to an external viewer.
                    if(url.contains("line.me")) {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                    } else if(url.endsWith(".pdf")
                            || url.endsWith(".xls")
                            || url.endsWith(".xlsx")
                            || url.endsWith(".doc")
                            || url.endsWith(".docx")
                            || url.endsWith(".ppt")
                            || url.endsWith(".pptx")) {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    } else {
                        // A shop setting of 1 opens the link in an external app. Any other value
                        // opens it in WebsiteActivity, with the URL and a layout name as extras.
                        if(MyApplication.getInstance().shopInfo.enableOpenLinkExternal == 1) {
                            i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                        } else {
                            i = new Intent(getContext(), WebsiteActivity.class);
                            i.putExtra("website_url", url);
                            i.putExtra("layout_name", "Web Browser");
                        }
                    }
                    try {
                        getContext().startActivity(i);
                    } catch(ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if(url.startsWith("dial:")) {
                    try {
                        String telUrl = url.replace("dial://", "tel:");
                        telUrl = telUrl.replace("dial:", "tel:");
                        telUrl = telUrl.replace("#", "%23");
                        // ACTION_DIAL only fills in the dialer and places no call, so no
                        // permission is needed.
                        i = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));
                        getContext().startActivity(i);
                    } catch(Exception e) {
                        // On any failure the dialog shows the number with the dial prefix removed.
                        String tel = url;
                        tel = tel.replace("dial://", "");
                        tel = tel.replace("dial:", "");
                        e.printStackTrace();
                        AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(R.string.device_not_support_phone_call)
                                .setMessage(context.getString(R.string.device_not_support_phone_call_please_direct_to) + tel)
                                .setPositiveButton(R.string.ok, null)
                                .create();
                        dialog.show();

                        // button1 is the dialog's positive button. It exists only after show(),
                        // which is why the lookup comes afterwards.
                        Button btnOk = (Button) dialog.findViewById(android.R.id.button1);
                        if(btnOk != null) {
                            Typeface font = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Bold.ttf");
                            btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                            btnOk.setTypeface(font);
                        }
                    }
                    return true;
                } else if(url.startsWith("tel:")) {
                    // Kept in a field so makeCall can read it.
                    phoneUrl = url;
                    callPhoneWithPermission();
                    return true;
                }

                // Any other scheme is left for the WebView to load itself.
                return false;
            }
        };

        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(client);
    }

    /**
     * When the permission is missing, the request is sent with request code 9001 and no call is
     * made. Only an already granted permission leads straight to makeCall.
     */
    private void callPhoneWithPermission() {
        int callPhonePermission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE);
        if(callPhonePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.CALL_PHONE}, 9001);
        } else {
            makeCall();
        }
    }

    private void makeCall() {
        try {
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUrl));
            // Checks the permission again before ACTION_CALL, showing a toast and returning when
            // it is not granted.
            if(ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            getContext().startActivity(i);
        } catch(Exception e) {
            // Overwrites the field with any dial prefix removed before the number is shown in the
            // dialog.
            phoneUrl = phoneUrl.replace("dial://", "");
            phoneUrl = phoneUrl.replace("dial:", "");
            e.printStackTrace();
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.device_not_support_phone_call)
                    .setMessage(context.getString(R.string.device_not_support_phone_call_please_direct_to) + phoneUrl)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            dialog.show();

            Button btnOk = (Button) dialog.findViewById(android.R.id.button1);
            if(btnOk != null) {
                Typeface font = Typeface.createFromAsset(context.getAssets(), "NotoSansThai-Bold.ttf");
                btnOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btnOk.setTypeface(font);
            }
        }
    }

}
