/*
 * Shows one news item in full: a gallery, the name, the creation date, the body as HTML or plain
 * text, and a button for contacting the shop. onCreateView reads the item from the arguments and
 * binds the views in applyTiledBackground. loadNewsDetail then fetches the item again, and
 * showNewsDetail fills the views when the reply arrives. The contact button opens a dialog that
 * leads to sendEmail, or to callContact, which stores a tel: URI in phoneUri and passes through
 * the CALL_PHONE check before callPhone dials. The item is saved in onSaveInstanceState and read
 * back in onCreate.
 */
package com.garronia.module.news_feed.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import co.app.common.util.ScreenUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.base.BaseFragment;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.News;
import com.garronia.model.RadioBanner;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class NewsDetailFragment extends BaseFragment {

    ViewPager galleryPager;
    LinearLayout galleryContainer;
    PageIndicator indicator;
    private News news;
    private ScrollView scrollView;
    private TextView nameLabel;
    private TextView priceLabel;
    private TextView normalPriceLabel;
    private TextView descriptionLabel;
    private ContentWebView webView;
    private Button contactButton;
    private ItemListPagerAdapter galleryAdapter;
    private String phoneUri;

    /**
     * Tag passed with this fragment's fetch request.
     */
    protected String requestTag = NewsDetailFragment.class.getSimpleName();
    /**
     * Last touch-down and touch-up points on the gallery, recorded by its touch listener.
     */
    Point touchDownPoint = new Point();
    Point touchUpPoint = new Point();

    /**
     * Offers only the channels the shop has filled in: with both it shows call and email buttons,
     * with one it shows only that button, and with none it shows an alert instead of the dialog.
     */
    private View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null or empty string counts as missing.
            boolean hasEmail = app.shopInfo.email != null && !app.shopInfo.email.equals("");
            boolean hasPhone = app.shopInfo.telephone != null && !app.shopInfo.telephone.equals("");

            if (!hasPhone && !hasEmail){
                showAlert(getString(R.string.contact_sales_cannot), getString(R.string.try_again_please));
                return;
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setMessage(getString(R.string.inquiry_message_news));
            if (hasPhone && hasEmail) {
                alertDialogBuilder.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callContact(null);
                    }
                });

                alertDialogBuilder.setNeutralButton(getString(R.string.send_email), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendEmail(null);
                    }
                });
            } else if (hasEmail && !hasPhone){
                alertDialogBuilder.setPositiveButton(getString(R.string.send_email), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendEmail(null);
                    }
                });
            } else if (!hasEmail && hasPhone){
                alertDialogBuilder.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callContact(null);
                    }
                });
            } else {
                return;
            }

            alertDialogBuilder.setNegativeButton(getString(R.string.cancel), null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            // The dialog has to be shown before findViewById can reach its message and button
            // views, so the styling comes after show().
            alertDialog.show();

            TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
            if (messageText != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                messageText.setTypeface(tf);
            }

            // button1, button2 and button3 are the platform ids of the positive, negative and
            // neutral buttons; each one is styled only if the dialog has it.
            Button btnOne = (Button) alertDialog.findViewById(android.R.id.button1);
            Button btnTwo = (Button) alertDialog.findViewById(android.R.id.button2);
            Button btnThree = (Button) alertDialog.findViewById(android.R.id.button3);

            if (btnOne != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                btnOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btnOne.setTypeface(tf);
            }
            if (btnTwo != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                btnTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btnTwo.setTypeface(tf);
            }
            if (btnThree != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
                btnThree.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btnThree.setTypeface(tf);
            }
        }
    };

    private void loadNewsDetail() {

        final String id = news.uuid;
        // Older API versions look news up by numeric id
        String apiId = app.shopInfo.version < 6 ? String.valueOf(news.id) : id;
        // For example, version 5 sends String.valueOf(news.id), while version 6 or higher sends
        // the uuid.
        News.fetchNewsById(getContext(), apiId, requestTag, new News.NewsCallback() {
            @Override
            public void onResult(News _news, ApiError error) {
                if (error == null) {
                    // Replaces the item with the fetched one; a non-null result also tags the web
                    // view with a RadioBanner built from its image and name.
                    news = _news;
                    if (news != null) {
                        RadioBanner pin = new RadioBanner();
                        pin.image = news.image;
                        pin.title = news.name;
                        webView.setTag(pin);
                        trackScreen("News Detail - " + news.name);
                    }
                    // Also called when the reply item is null; showNewsDetail then returns at
                    // once.
                    showNewsDetail();
                } else {
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showErrorAndExit(error.message);
                    } else {
                        showRetryMessage(error.message);
                    }
                }
            }
        });
    }

    private void showNewsDetail() {
        if (news == null)
            return;

        // The scroll view is made visible only once an item is present.
        scrollView.setVisibility(View.VISIBLE);

        if (news != null && news.gallery != null)
        {
            // The gallery is set only when the item has one; the indicator is bound after
            // setAdapter so it can read the page count.
            galleryAdapter = new ItemListPagerAdapter(getChildFragmentManager(), getActivity(), news.gallery);
            galleryPager.setAdapter(galleryAdapter);
            indicator.setViewPager(galleryPager);
        }

        nameLabel.setText(news.name);
        // The price label holds the creation date here, as "<created label>: <createdAt>", and the
        // normal-price label is hidden.
        priceLabel.setText(String.format("%s: %s", getString(R.string.created), news.createdAt));
        normalPriceLabel.setVisibility(View.GONE);

        if (app.htmlDetailEnabled) {

            // The body fills the single %s in this template through String.format; the @font-face
            // rules load font files by relative name.
            String css = "<html> <head> <style ='text/css'> ";
            css += "@font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } ";
            css += "@font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } ";
            css += "body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} ";
            css += "</style></head><body>%s</body></html>";
            int width = 0;

            webView.getSettings();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            } else {
                width = display.getWidth();
            }
            String html = String.format(css, news.detail);
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        } else {
            descriptionLabel.setText(news.detail);
        }

        // If shop info, theme config or its channel is missing, the app restarts at SplashActivity
        // with the task cleared (where the API level allows), and the contact button is left
        // untouched.
        if (app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null)
        {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            else
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        int showPhone = app.shopInfo.contactShow;
        // A contactShow of 0 hides the button; any other value shows it with the shop's label.
        if (showPhone == 0) {
            contactButton.setVisibility(View.GONE);
        }else {
            contactButton.setVisibility(View.VISIBLE);
            contactButton.setText(app.shopInfo.contactLabel);
        }
    }

    /**
     * Dials at once if CALL_PHONE is already granted; otherwise it asks for the permission and
     * leaves the dial to onRequestPermissionsResult.
     */
    private void checkCallPermission(){
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 9001);
            return;
        }
        callPhone();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers the request code used in checkCallPermission whatever the user chose; callPhone
        // checks the permission again, so a refusal ends in a toast instead of a call.
        switch (requestCode) {
            case 9001: {
                callPhone();
            }
            break;
        }
    }

    private void callPhone(){

        // Logs the event first; a missing permission and any exception while building or starting
        // the call intent both end in the same toast.
        try {
            logEvent("ui_action", "news_calling", news.name);
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "This device doesn't support call phone feature",
                        Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(callIntent);
        } catch (Exception activityException) {
            Toast.makeText(getContext(), "This device doesn't support call phone feature",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void applyTiledBackground() {
        super.applyTiledBackground();

        webView = (ContentWebView)rootView.findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        galleryPager = (ViewPager) rootView.findViewById(R.id.galleryPager);
        galleryContainer = (LinearLayout) rootView.findViewById(R.id.galleryContainer);

        // Sizes the gallery at a 3:2 ratio: a 1080-pixel-wide screen gives a 720-pixel-tall
        // gallery.
        int screenWidth = ScreenUtils.getScreenWidth(getActivity());
        ViewGroup.LayoutParams layoutParams = galleryContainer.getLayoutParams();
        float screenHeight = screenWidth / 1.5f;
        layoutParams.height = (int)screenHeight;
        galleryContainer.setLayoutParams(layoutParams);

        galleryPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the gallery's ancestors, such as the scroll view, from taking the touch
                // during a swipe; returning false leaves the event to the ViewPager.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchDownPoint = new Point((int)event.getX(), (int)event.getY());
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    touchUpPoint = new Point((int)event.getX(), (int)event.getY());
                }

                return false;
            }
        });

        nameLabel = (TextView)rootView.findViewById(R.id.lblName);
        priceLabel = (TextView)rootView.findViewById(R.id.lblPrice);
        normalPriceLabel = (TextView)rootView.findViewById(R.id.lblNormalPrice);
        descriptionLabel = (TextView)rootView.findViewById(R.id.lblDescription);
        TextView headDescriptionLabel = (TextView)rootView.findViewById(R.id.lblHeadDescription);
        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);

        contactButton = (Button)rootView.findViewById(R.id.btnContact);

        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "NotoSansThai-Bold.ttf");
        contactButton.setTypeface(tf);
        contactButton.setOnClickListener(contactClickListener);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Any touch on the scroll view clears the disallow flag again, so vertical
                // scrolling works after a gallery swipe.
                rootView.findViewById(R.id.galleryPager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        nameLabel.setTextColor(app.primaryTextColor);

        priceLabel.setTextColor(app.secondaryTextColor);
        descriptionLabel.setTextColor(app.secondaryTextColor);
        headDescriptionLabel.setTextColor(app.primaryTextColor);

        // Only one of the web view and the plain-text label is visible, matching the branch
        // showNewsDetail takes on the same flag.
        if (app.htmlDetailEnabled) {
            webView.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the number in a field because callPhone may run later, from the permission callback.
     */
    public void callContact(View view) {
        phoneUri = "tel:" + app.shopInfo.telephone;
        checkCallPermission();
    }

    public void sendEmail(View view) {
        logEvent("ui_action", "news_email", news.name);
        // The mailto URI addresses the shop's email, the subject and body name the item, and a
        // chooser lets the user pick the mail app.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",app.shopInfo.email, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "News & Promotion: " + news.name);
        intent.putExtra(Intent.EXTRA_TEXT, "Give me more information about this content:  " + news.name);
        startActivity(Intent.createChooser(intent, "Send email..."));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the item saved under this key by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("Detail01Fragment:DATA")) {
            news = savedInstanceState.getParcelable("Detail01Fragment:DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_news_detail, container, false);
        // The arguments carry the item under "news", as the paging adapter supplies it; the views
        // are bound before loadNewsDetail so its callback can fill them.
        news = getArguments().getParcelable("news");
        applyTiledBackground();
        loadNewsDetail();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen on each resume using the current item's name, when an item is
        // present.
        if (news != null)
            trackScreen("News Detail - " + news.name);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("Detail01Fragment:DATA", news);
    }
}
