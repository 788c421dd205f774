/*
 * Hosts an in-app browser for a URL taken from the intent, with a progress bar, back navigation
 * through page history and a menu to go forward, open the page externally or share it. onCreate
 * resolves the target URL, from "website_url" or a JSON "layout_param", along with the GET/POST
 * mode. setupToolbar configures the WebView and its clients, and onResume does the first load
 * while the WebView has no URL. currentUrl is updated by onPageStarted and is what the menu
 * actions open or share; it is saved and restored across recreation. Document links and PDF
 * downloads are handed to other apps through ACTION_VIEW intents.
 */
package com.garronia.module.website;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.single_theme.AbstractActivity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteActivity extends AbstractActivity {
    /**
     * Picks postUrl instead of loadUrl for the first load in onResume.
     */
    private boolean isPost = false;
    /**
     * Set true in onResume and false in onPause; onPageFinished checks it together with
     * about:blank to decide whether to finish.
     */
    private boolean paused = false;

    // data
    private String url;
    /**
     * Query or form body from the "param" extra; it is appended after "?" for GET and sent as
     * UTF-8 bytes for POST.
     */
    private String postData;
    /**
     * Last URL a page started loading; used by openInBrowser and shareUrl.
     */
    private String currentUrl;

    // components
    private WebView webView;
    private ProgressBar progressBar;

    private void openInBrowser() {
        // Hands currentUrl, the page most recently started in the WebView, to an external app for
        // viewing.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
        startActivity(intent);
    }

    private void shareUrl() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_TEXT, currentUrl);
        // The chooser asks the user for a target app each time instead of using a default.
        startActivity(Intent.createChooser(sharingIntent, "Share..."));
    }

    private void resetState() {

    }

    public void closeAction(View v) {
        finish();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        // footerLayout is a base-class field, assigned here to the network-failure layout.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressWebview);
        webView = (WebView) findViewById(R.id.webView);

        // reset state
        resetState();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden; onPageStarted shows it again for the next page.
                if (progress >= 100) {
                    progressBar.setVisibility(View.GONE);
                }

                progressBar.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ this lets an https page load http subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16+ JavaScript in file: pages cannot read other file: URLs or other origins.
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        webSettings.setLoadsImagesAutomatically(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only PDF downloads are handled; other MIME types are ignored. After a viewer
                // opens, the WebView steps back from the download page, or the activity closes if
                // there is no history. If no app can view the PDF, the error is logged and the
                // WebView stays where it is.
                if ("application/pdf".equals(mimetype)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the activity when a blank page finishes loading while the paused flag is
                // set.
                if (url.equals("about:blank") && paused) {
                    finish();
                }

                setAnalyticsScreen("Web Browser - " + view.getTitle());
                resetState();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded as loading starts, so the menu actions use the page being loaded even
                // if it never finishes.
                currentUrl = url;
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches by suffix only, so a URL with a query after the extension, such as one
                // ending ".pdf?x=1", falls through to the WebView.
                if (url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".xlsx") ||
                        url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") || url.endsWith(".pptx")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                    return true;
                } else {
                    // Every other URL, whatever its scheme, loads in this WebView; returning true
                    // tells the WebView the navigation was handled here.
                    view.loadUrl(url);
                    return true;
                }

            }
        });


        progressBar.setProgress(0);
        setToolbarTitle(layoutName);
    }

    @Override
    public void finish() {
        // Detaches all views, the WebView included, from the window before the activity finishes.
        ViewGroup vg = (ViewGroup) (getWindow().getDecorView());
        vg.removeAllViews();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Walks back through WebView history first and finishes only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        tag = WebsiteActivity.class.getSimpleName();
        layoutName = getIntent().getExtras().getString("layout_name");

        // retrieve data
        url = getIntent().getExtras().getString("website_url");

        // Returns before any view setup when redirectedToSplash is set, so setupToolbar and URL
        // resolution are skipped.
        if (redirectedToSplash) return;
        setupToolbar();
        setToolbarTitle(layoutName);

        // When "website_url" is empty or missing, the URL is read from the "url" field of the
        // "layout_param" JSON. A parse error leaves url as it was.
        if (url == null || url.equals("")) {
            try {
                JSONObject layoutParam = new JSONObject(getIntent().getExtras().getString("layout_param"));
                url = layoutParam.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (url != null) {
            if (!url.contains("http://") && !url.contains("https://")) {
                url = "http://" + url;
            }

            // Mode and body are read only when a URL was resolved.
            isPost = getIntent().getExtras().getBoolean("is_post", false);
            postData = getIntent().getExtras().getString("param");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Zoom stays built in, but its on-screen buttons are hidden before the WebView is
            // destroyed.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = false;

        if (webView != null) {
            // WebView.onPause exists only from API 11, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                webView.onPause();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores currentUrl so the menu actions have a target before the next page starts.
        currentUrl = savedInstanceState.getString("current_url");
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onResume();

        // getUrl is null until a load has started, so returning to the activity does not reload
        // the page.
        if (webView.getUrl() == null) {
            webView.clearHistory();
            webView.clearCache(true);
            if (!isPost) {
                if (postData != null && !postData.equals("")) {
                    webView.loadUrl(url + "?" + postData);
                } else {
                    webView.loadUrl(url);
                }
            } else {
                try {
                    if (postData != null && !postData.equals("")) {
                        // postUrl takes the body as bytes; an empty body is sent when there is no
                        // param.
                        webView.postUrl(url, postData.getBytes("UTF-8"));
                    } else {
                        webView.postUrl(url, new byte[0]);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        if (layoutName != null && !layoutName.equals("")){
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("current_url", currentUrl);
    }

    /**
     * Pairs a menu label with the drawable shown to its left.
     */
    private class MenuItem2 {
        public String title;
        public int iconRes;

        public MenuItem2(String title, int iconRes) {
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public void showMenu(View anchor) {
        MenuItem2[] items = null;
        // The "Forward" entry is added only when forward history exists, which shifts the indexes
        // of the other two entries.
        if (webView.canGoForward()) {
            items = new MenuItem2[3];
            items[0] = new MenuItem2("Forward", R.drawable.forward_webpage);
            items[1] = new MenuItem2("Open in browser", R.drawable.open_in_browser);
            items[2] = new MenuItem2("Share this page", R.drawable.share_webpage);
        } else {
            items = new MenuItem2[2];
            items[0] = new MenuItem2("Open in browser", R.drawable.open_in_browser);
            items[1] = new MenuItem2("Share this page", R.drawable.share_webpage);
        }

        Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        // Final copy so the adapter and click-listener inner classes can read the array.
        final MenuItem2 items2[] = items;

        ArrayAdapter<MenuItem2> adapter =
                new ArrayAdapter<MenuItem2>(this,
                        android.R.layout.select_dialog_item,
                        android.R.id.text1,
                        items) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        //User super class to create the View
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);

                        // The default ArrayAdapter view would show toString(), so the label and
                        // icon are set here.
                        tv.setText(items2[position].title);
                        tv.setCompoundDrawablesWithIntrinsicBounds(items2[position].iconRes, 0, 0, 0);

                        // Converts 8 dp to pixels with rounding: at density 2.0, 8 * 2 + 0.5 =
                        // 16.5, cast to 16 px.
                        int dp5 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                        } else {
                            tv.setTextAppearance(WebsiteActivity.this, android.R.style.TextAppearance_Medium);
                        }
                        tv.setCompoundDrawablePadding(dp5);
                        return v;
                    }
                };

        new AlertDialog.Builder(this)
                .setTitle("Choose Action")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The array length shows which menu was built: with 3 items, index 0 is
                        // Forward; with 2, index 0 opens the browser and index 1 shares.
                        if (items2.length == 3) {
                            if (which == 0) {
                                webView.goForward();
                            } else if (which == 1) {
                                openInBrowser();
                            } else if (which == 2) {
                                shareUrl();
                            }
                        } else {
                            if (which == 0) {
                                openInBrowser();
                            } else if (which == 1) {
                                shareUrl();
                            }
                        }
                    }
                }).show();
    }
}
