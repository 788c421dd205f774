/*
 * Shows one news item: a gallery pager, the name, the creation date, the detail as HTML or plain
 * text, and a contact button that opens a dialog offering a phone call or an email to the shop.
 * The item either arrives as a parcel under the "news" extra or, given a "ref_id" extra, is
 * fetched by loadNews, which then binds it through showNewsDetail exactly as onCreate does.
 * setupLayout1 must run before any binding, since it looks up every view that showNewsDetail
 * writes to and decides which of the web view and the description label is visible. A call goes
 * through phoneCall, which stores phoneNumber, then requestCallPermission, whose result returns
 * through onRequestPermissionsResult to dialPhone.
 */
package com.garronia.module.news_feed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.app.common.util.ScreenUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.News;
import com.garronia.model.RadioBanner;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class Detail01Activity extends AbstractFragmentActivity {

    /**
     * Full "tel:" URI built by phoneCall and read by dialPhone, which may run later from the
     * permission callback.
     */
    private String phoneNumber;
    ViewPager pager;
    PageIndicator pageIndicator;
    private ItemListPagerAdapter imageAdapter;
    /**
     * Null until set from the intent parcel or a successful fetch; refresh fetches again only
     * while it is still null.
     */
    private News newsItem;
    private ContentWebView webView;

    private TextView nameLabel;
    private TextView priceLabel;
    private TextView normalPriceLabel;

    private TextView descriptionLabel;
    private ScrollView scrollView;
    private Button contactButton;
    /**
     * Set only when the item has to be fetched; closeAction checks whether this is the last
     * activity in its task only when this is non-empty.
     */
    private String refId;
    LinearLayout galleryContainer;
    /**
     * Both points are overwritten by the pager's touch listener on each down and up event.
     */
    Point touchDownPoint = new Point();
    Point touchUpPoint = new Point();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9001 is the request code that requestCallPermission passes. dialPhone runs whatever the
        // grant result is, because it checks the permission again itself and shows a toast when it
        // is missing.
        switch (requestCode) {
            case 9001:
                dialPhone();
                break;
        }
    }

    private void showNewsDetail() {
        // This also runs from setupLayout1 before any item exists, so this return makes that first
        // call do nothing.
        if (newsItem == null)
            return;
        scrollView.setVisibility(View.VISIBLE);
        if (newsItem != null && newsItem.gallery != null) {
            // A new adapter replaces any earlier one on every bind, and onDestroy refreshes only
            // the current one.
            imageAdapter = new ItemListPagerAdapter(getSupportFragmentManager(), this, newsItem.gallery);
            pager.setAdapter(imageAdapter);
        }

        nameLabel.setText(newsItem.name);
        // The date line reuses priceLabel, giving for example "<localized created label>:
        // <createdAt>", while the normal-price label is hidden.
        String priceText = String.format("%s: %s", getString(R.string.created), newsItem.createdAt);
        priceLabel.setText(priceText);
        normalPriceLabel.setVisibility(View.GONE);
        // app.htmlDetailEnabled selects the display mode. When set, detail is rendered as HTML in the web
        // view; otherwise it is plain text in descriptionLabel. This must match the visibility
        // chosen in setupLayout1.
        if (app.htmlDetailEnabled) {
            WebSettings webSettings = webView.getSettings();
            float webWidth = 0;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            Display display   = getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                webWidth = size.x;
            } else {
                webWidth = display.getWidth();
            }
            String newsDetail = newsItem.detail;
            String htmlString = "<html> <head>" +
                    " <style ='text/css'> " +
                    "@font-face {" +
                        " font-family: 'CustomFont';" +
                        " font-weight: normal;" +
                        " font-style: normal;" +
                        " src: url('NotoSansThai-Regular.ttf' );" +
                    " } " +
                    "@font-face {" +
                        " font-family: 'CustomFont';" +
                        " font-weight: bold;" +
                        " font-style: normal;" +
                        " src: url('NotoSansThai-Bold.ttf' );" +
                    " }" +
                    " body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;}" +
                " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style>" +
            "</head><body>" + newsDetail +
            "</body></html>";
            // The assets base URL lets the relative font file names in the style block load from
            // the app's assets. Both @font-face rules share one family name, so bold text picks
            // the bold file and regular text picks the regular one.
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "utf-8", null);
        }else{
            descriptionLabel.setText(newsItem.detail);
        }
        // This check runs after the text is bound but before the contact button reads
        // app.shopInfo. Below HONEYCOMB, FLAG_ACTIVITY_CLEAR_TASK is left out of the flags.
        if(app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null){
            // App state is missing, restart from the splash screen
            Intent i = new Intent(this, SplashActivity.class);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(i);
            return;
        }
        // contactShow 0 hides the button. Any other value shows it with the shop's title.
        if(app.shopInfo.contactShow == 0){
            contactButton.setVisibility(View.GONE);
        }else{
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setText(app.shopInfo.contactLabel);
        }
        // The indicator is attached to the pager after the pager's adapter was set, whenever a
        // gallery exists.
        pageIndicator.setViewPager(pager);
    }


    /**
     * Fetches the item by refId. On success it stores it, tags the web view and rebinds. A
     * goHomeErrorCode error offers exit; any other error offers retry, and refresh() calls this again
     * while newsItem is null.
     */
    private void loadNews() {
        News.fetchNewsById(this, refId, screenTag, new News.NewsCallback() {
            @Override
            public void onResult(News resultNews, ApiError error) {
                if (error == null) {
                    newsItem = resultNews;
                    // A successful result may still be null. showNewsDetail then returns
                    // without showing the scroll view, which stays hidden from onCreate.
                    if (newsItem != null) {
                        RadioBanner radioBanner = new RadioBanner();
                        radioBanner.image = newsItem.image;
                        radioBanner.title = newsItem.name;
                        // The tag holds the item's image and name on the web view, set the same
                        // way onCreate sets it for a parcelled item.
                        webView.setTag(radioBanner);
                        trackScreen("News Detail - " + newsItem.name);
                    }

                    showNewsDetail();
                }else{
                    // Only a code equal to app.goHomeErrorCode leads to the exit dialog. Every
                    // other error leaves newsItem null so that refresh can try again.
                    if (error.code.equals(app.goHomeErrorCode)){
                        showExitDialog(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    private void requestCallPermission() {
        // If the permission is already granted, the call is dialled at once; otherwise the result
        // arrives later in onRequestPermissionsResult under code 9001.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        }else{
            dialPhone();
        }
    }

    @SuppressLint("NewApi")
    private void setupLayout1(){
        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        // Colour 0 is fully transparent, so the web view draws no background of its own behind the
        // page.
        webView.setBackgroundColor(0);
        // setLayerType is only available from API 11, which is why it sits behind this version
        // check.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        galleryContainer = (LinearLayout)findViewById(R.id.galleryContainer);
        int edge = ScreenUtils.getScreenWidth(this);
        // Gallery height keeps a 3:2 ratio to the screen width
        ViewGroup.LayoutParams pagerParams = galleryContainer.getLayoutParams();
        // For example, a screen 1080 px wide gives a gallery height of 1080 / 1.5 = 720 px.
        pagerParams.height = (int) (edge / 1.5f);
        galleryContainer.setLayoutParams(pagerParams);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On every event the pager asks its parent not to intercept, so horizontal swipes
                // stay with the pager instead of the scroll view. Returning false still lets the
                // pager handle the event itself.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    touchUpPoint = new Point((int) event.getX(), (int) event.getY());
                }
                return false;
            }
        });

        nameLabel = (TextView) findViewById(R.id.lblName);
        priceLabel = (TextView) findViewById(R.id.lblPrice);
        normalPriceLabel = (TextView) findViewById(R.id.lblNormalPrice);
        descriptionLabel = (TextView) findViewById(R.id.lblDescription);
        TextView headLabel = (TextView) findViewById(R.id.lblHeadDescription);
        scrollView = (ScrollView)findViewById(R.id.scrollView);
        contactButton = (Button)findViewById(R.id.btnContact);
         Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        contactButton.setTypeface(typeface);


        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches on the scroll view hand interception back to the pager's parent, which
                // undoes the pager listener's request and lets vertical scrolling resume.
                Detail01Activity.this.findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });


        nameLabel.setTextColor(app.primaryTextColor);
        priceLabel.setTextColor(app.secondaryTextColor);
        descriptionLabel.setTextColor(app.secondaryTextColor);
        headLabel.setTextColor(app.primaryTextColor);
        // This must match the branch in showNewsDetail, which fills only the view made visible
        // here.
        if (app.htmlDetailEnabled) {
            webView.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.GONE);
        }else{
            webView.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
        // When called from onCreate no item has been set yet, so this returns at once; the actual
        // bind comes later.
        showNewsDetail();
    }

    public void closeAction(View view) {
        boolean isRoot = false;
        // Only a screen opened with a ref_id is checked for being the root of its task; a screen
        // that received its item as a parcel simply finishes.
        if (refId != null && !refId.isEmpty()) {

            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isTaskRoot())
                    isRoot = true;
            } else {
                // Noinspection deprecation available on pre lollipop devices
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);
                if (taskInfo.get(0).numActivities == 1)
                    isRoot = true;
            }

            if (isRoot) {
                // No other activity to return to
                Intent i = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(i);
                return;
            }
        }
        finish();
    }

    public void contactSales(View view) {

        // A null or empty email or telephone counts as unavailable.
        boolean emailAvailable = app.shopInfo.email != null && !app.shopInfo.email.equals("");
        boolean phoneAvailable = app.shopInfo.telephone != null && !app.shopInfo.telephone.equals("");

        if(!emailAvailable && !phoneAvailable){
            showMessage(getString(R.string.contact_sales_cannot), getString(R.string.try_again_please));
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this);

        alertDialogBuilder.setMessage(getString(R.string.inquiry_message_news));
        // When both contacts exist, phone takes the positive button and email the neutral one;
        // when only one exists, it takes the positive button. Cancel is always the negative
        // button.
        if(emailAvailable && phoneAvailable){
            alertDialogBuilder.setPositiveButton(getString(R.string.phone_call),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Detail01Activity.this.phoneCall(null);
                        }
                    });
            alertDialogBuilder.setNeutralButton(getString(R.string.send_email),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Detail01Activity.this.sendMail(null);
                        }
                    });
        } else if(emailAvailable && !phoneAvailable){
            alertDialogBuilder.setPositiveButton(getString(R.string.send_email),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Detail01Activity.this.sendMail(null);
                        }
                    });
        } else if(!emailAvailable && phoneAvailable){
            alertDialogBuilder.setPositiveButton(getString(R.string.phone_call),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Detail01Activity.this.phoneCall(null);
                        }
                    });
        }

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog's views exist only after show(), so fonts and sizes are applied here. Each
        // lookup is null-checked because a button may be absent, such as the neutral one when only
        // one contact exists.
        alertDialog.show();

        TextView messageTxt = (TextView) alertDialog.findViewById(android.R.id.message);
        if(messageTxt != null){
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            float size = this.getResources().getDimension(R.dimen.text_medium);
            // COMPLEX_UNIT_PX is used because getDimension already returns pixels.
            messageTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            messageTxt.setTypeface(typeface);
        }

        // button1, button2 and button3 are the platform ids for the positive, negative and neutral
        // buttons.
        Button btnPosive = (Button) alertDialog.findViewById(android.R.id.button1);
        Button btnNegative = (Button) alertDialog.findViewById(android.R.id.button2);
        Button btnNeutral = (Button) alertDialog.findViewById(android.R.id.button3);

        if(btnPosive != null) {
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
            float size = this.getResources().getDimension(R.dimen.text_medium);
            btnPosive.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            btnPosive.setTypeface(typeface);
        }
        if(btnNegative != null) {
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
            float size = this.getResources().getDimension(R.dimen.text_medium);
            btnNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            btnNegative.setTypeface(typeface);
        }
        if(btnNeutral != null) {
            Typeface typeface = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
            float size = this.getResources().getDimension(R.dimen.text_medium);
            btnNeutral.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            btnNeutral.setTypeface(typeface);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeAction, so a root detail screen opened by ref_id relaunches the
        // splash screen.
        closeAction(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking here logs the screen again each time it returns to the front; for a fetched
        // item, loadNews logs it once the result arrives.
        if (newsItem != null)
            trackScreen("News Detail - " + newsItem.name);
    }
    @Override
    protected void setupLayout() {
        super.setupLayout();
        setupLayout1();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        // screenTag is passed with the fetch in loadNews.
        screenTag = Detail01Activity.class.getSimpleName();

        // When the base class has redirected to the splash screen, no layout is built and no data
        // is read.
        if (this.splashRedirected)
            return;

        setupLayout();
        setToolbarTitle(getString(R.string.news_detail));
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("news")) {
                newsItem = extras.getParcelable("news");
                if (newsItem != null) {
                    RadioBanner radioBanner = new RadioBanner();
                    radioBanner.image = newsItem.image;
                    radioBanner.title = newsItem.name;
                    webView.setTag(radioBanner);
                }
                showNewsDetail();
            }else{
                // Fetch News detail
                refId = extras.getString("ref_id");
                // The scroll view stays hidden until showNewsDetail binds the fetched item.
                scrollView.setVisibility(View.GONE);
                loadNews();
            }
        }

    }

    @Override
    public void onDestroy() {
        // imageAdapter exists only if a gallery was bound.
        if (imageAdapter != null)
            imageAdapter.refresh();
        super.onDestroy();
    }

    @Override
    public void refresh(View view) {
        // Fetches only while nothing has been bound, such as after a failed load that offered a
        // retry.
        if(newsItem == null) {
            loadNews();
        }
    }

    public void phoneCall(View view) {
        // For example, a telephone of 123 gives "tel:123".
        phoneNumber = "tel:" + app.shopInfo.telephone;
        requestCallPermission();
    }

    private void dialPhone() {
        try
        {
            logAnalyticsEvent("ui_action", "news_calling", newsItem.name);
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            // The permission is checked again because this also runs from the permission callback
            // when the request was denied.
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
            }
            else{
                startActivity(callIntent);
            }
        }catch (Exception activityException)
        {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    public void sendMail(View view) {
        logAnalyticsEvent("ui_action", "news_email", newsItem.name);
        // The mailto URI holds only the shop address; the subject and body both carry the item's
        // name.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto",app.shopInfo.email, null));
        i.putExtra(Intent.EXTRA_SUBJECT, "News & Promotion: "+ newsItem.name);
        i.putExtra(Intent.EXTRA_TEXT, "Give me more information about this content:  " + newsItem.name);
        startActivity(Intent.createChooser(i, "Send email..."));
    }
}
