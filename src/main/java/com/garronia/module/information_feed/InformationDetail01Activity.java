/*
 * Shows one Information item: an image gallery pager with a page indicator, a name label, and the
 * detail body. The body is rendered as HTML in a ContentWebView or as plain text, depending on
 * app.htmlDetailEnabled. onCreate takes the item from one of three intent extras. A full parcelable is
 * shown at once, while a reference id from "layout_param" or "ref_id" is fetched by
 * loadInformation, whose callback stores the result and calls showDetail. setupLayout
 * has to run before any of this, because showDetail uses the views it binds; closeAction
 * chooses between finishing and restarting at SplashActivity.
 */
package com.garronia.module.information_feed;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.base.adapter.ItemListPagerAdapter;
import com.garronia.model.ApiError;
import com.garronia.model.Information;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationDetail01Activity extends AbstractFragmentActivity
{
    /**
     * Null until an item arrives from the intent or from loadInformation; showDetail,
     * onResume and refresh all test it.
     */
    private Information information;
    /**
     * Set only when the item is fetched by id; closeAction reads a non-empty value as a sign the
     * screen was opened by reference rather than with a full item.
     */
    private String refId;
    private ContentWebView webView;
    ViewPager imagePager;
    PageIndicator pageIndicator;
    LinearLayout galleryContainer;
    /**
     * Created in showDetail only when the item has a gallery, so onDestroy has to check
     * it for null.
     */
    private ItemListPagerAdapter pagerAdapter;
    
    /**
     * Both points are replaced by the pager's touch listener on each down and up event.
     */
    Point touchDownPoint = new Point();
    Point touchUpPoint = new Point();
    
    private TextView nameLabel;
    private TextView descriptionLabel;
    private ScrollView scrollView;

    /**
     * Fills the bound views from information; a null item leaves the screen untouched, including
     * the scroll view that onCreate hid while fetching.
     */
    private void showDetail()
    {
        if(information == null)
            return;

        // Reveals the content that onCreate set to GONE while the item was being fetched by id.
        scrollView.setVisibility(View.VISIBLE);
        
        // set up pager if possible
        if(information != null && information.gallery != null)
        {
            pagerAdapter = new ItemListPagerAdapter(getSupportFragmentManager(), this, information.gallery);
            imagePager.setAdapter(pagerAdapter);
        }
        
        nameLabel.setText(information.name);

        // setupLayout used the same flag to choose which of webView and descriptionLabel is
        // visible, so the body always goes to the visible one.
        if(app.htmlDetailEnabled)
        {
            android.webkit.WebSettings settings = webView.getSettings();
            
            getResources().getDisplayMetrics();

            // get width
            Display display = getWindowManager().getDefaultDisplay();
            int screenWidth;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
            {
                // for 3.x+
                Point size = new Point();
                display.getSize(size);
                screenWidth = size.x;
            }
            else
                screenWidth = display.getWidth();

            String head = "<head> <style ='text/css'> @font-face { font-family: 'CustomFont'; font-weight: normal; font-style: normal; src: url('NotoSansThai-Regular.ttf' ); } @font-face { font-family: 'CustomFont'; font-weight: bold; font-style: normal; src: url('NotoSansThai-Bold.ttf' ); } body {background: white; margin: 0px; font-family: CustomFont; padding-top: 10px; line-height: 1.2em; font-size: 1.05em;} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head>";
            // information.detail is inserted as it is, so its content is read as HTML markup
            // inside the body.
            String text = "<html> " + head + "<body>" + information.detail + "</body></html>";

            webView.loadDataWithBaseURL("file:///android_asset/", text , "text/html", "utf-8", null);
        }
        else
             descriptionLabel.setText(information.detail);
        
        // Runs last so the indicator attaches after any adapter set above.
        pageIndicator.setViewPager(imagePager);
    }
    
    private void loadInformation(){
        // Allocate InformationLoad-Task
        Information.loadById(this, refId, screenTag, new Information.InformationCallback()
        {
            @Override
            public void onResult(Information returnedInfo,ApiError apiError)
            {
                // On success a null result is stored without tracking, and showDetail
                // then returns early, leaving the scroll view hidden.
                if (apiError == null) {
                    information = returnedInfo;
                    if(information != null)
                        trackScreen("Info Detail - " + information.name);
                    showDetail();
                } else {
                    // An error whose code equals app.goHomeErrorCode ends in the exit dialog; any other
                    // error shows a retry message.
                    if (apiError.code.equals(app.goHomeErrorCode)) {
                        showExitDialog(apiError.message);
                        return;
                    }

                    showRetryMessage(apiError.message);
                }

            }
        });
    }

    /**
     * Also called from onBackPressed with a null view, so the view argument is never used.
     */
    public void closeAction(View view)
    {
        // Only a screen opened by reference id gets the task check; one opened with a full
        // parcelable simply finishes.
        if(refId != null && refId.isEmpty() == false)
        {
            // check if it is the last activity
            ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

            // From Lollipop on, isTaskRoot tells whether this activity is the root of its task;
            // earlier versions count the activities of the most recent running task instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if(isTaskRoot())
                {
                    // CLEAR_TASK together with NEW_TASK starts SplashActivity in place of the
                    // current task, so closing does not simply end the task.
                    Intent redirectIntent = new Intent(this, SplashActivity.class);
                    if (Build.VERSION.SDK_INT < 11)
                        redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    else
                        redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity(redirectIntent);
                    return;
                }
            }
            else if(mngr.getRunningTasks(10).get(0).numActivities == 1)
            {
                Intent redirectIntent = new Intent(this, SplashActivity.class);
                if (Build.VERSION.SDK_INT < 11)
                    redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                else
                    redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity(redirectIntent);
                return;
            }
        }

        // Reached when there is no refId, or when the screen is not alone in its task.
        finish();
    }


    @Override
    protected void setupLayout()
    {
        super.setupLayout();
        webView = (ContentWebView) findViewById(R.id.webViewDetail);
        webView.setBackgroundColor(Color.TRANSPARENT);

        if(Build.VERSION.SDK_INT >= 11)
            webView.setLayerType(View.LAYER_TYPE_NONE, null);

        // image view
        imagePager = (ViewPager) findViewById(R.id.pager);
        galleryContainer = (LinearLayout) findViewById(R.id.galleryContainer);

        // set height according to image ratio
        int width = ScreenUtils.getScreenWidth(this);
        ViewGroup.LayoutParams params = galleryContainer.getLayoutParams();
        // Keeps the gallery at 3:2; for example, a screen 1080 px wide gives (int)(1080 / 1.5) =
        // 720 px height.
        int height = (int) ((float) width / 1.5f);
        params.height = height;
        galleryContainer.setLayoutParams(params);

        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        imagePager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The request to stop intercepting travels up the view tree, so the enclosing
                // ScrollView leaves horizontal swipes to the pager.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    touchUpPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
                }

                // Returning false keeps the pager's own touch handling running.
                return false;
            }
        });

        // text
        nameLabel = (TextView)this.findViewById(R.id.lblName);
        descriptionLabel = (TextView)findViewById(R.id.lblDescription);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Re-enables interception once the scroll view itself receives a touch, undoing
                // what the pager listener set.
                findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        nameLabel.setTextColor(app.primaryTextColor);
        descriptionLabel.setTextColor(app.secondaryTextColor);

        // set visibility
        if(app.htmlDetailEnabled)
        {
            // The choice made here has to match the branch showDetail takes on the same
            // flag.
            webView.setVisibility(View.VISIBLE);
            descriptionLabel.setVisibility(View.GONE);
        }
        else
        {
            webView.setVisibility(View.GONE);
            descriptionLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the same task check as the close button.
        closeAction(null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_detail);
        // Set before the splash check; loadInformation sends it with each request.
        screenTag = InformationDetail01Activity.class.getSimpleName();

        // After the base class has redirected to the splash screen, nothing is bound or loaded.
        if(splashRedirected)
            return;

        setupLayout();
        setToolbarTitle(getString(R.string.info_detail));
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // The keys are tried in order, and only the first one present is used.
            if(extras.containsKey("information"))
            {
                information = extras.getParcelable("information");
                showDetail();
            }
            else if(extras.containsKey("layout_param"))
            {
                // parse parameter
                setToolbarTitle(extras.getString("layout_name"));
                String param = extras.getString("layout_param");
                try
                {
                    JSONObject jsonObject = new JSONObject(param);
                    String itemArgs;
                    String separator;
                    // Both branches read "item" and differ only in the separator; for example,
                    // "x::42" splits into ["x", "42"], so refId becomes "42".
                    if(app.shopInfo.version >= 6)
                    {
                        itemArgs = jsonObject.getString("item");
                        separator = "::";
                    }
                    else
                    {
                        itemArgs = jsonObject.getString("item");
                        separator = "-";
                    }

                    String[] temp = itemArgs.split(separator);
                    // A value without the separator yields one element, and nothing is fetched.
                    if(temp.length > 1)
                    {
                        refId = temp[1];
                        // Stays hidden until showDetail reveals it after the fetch.
                        scrollView.setVisibility(View.GONE);
                        
                        loadInformation();
                    }
                }
                catch (JSONException e)
                {
                    // A malformed layout_param is only logged, and the screen stays without
                    // content.
                    e.printStackTrace();
                }
            }
            else if(extras.containsKey("ref_id"))
            {
                refId = extras.getString("ref_id");
                scrollView.setVisibility(View.GONE);

                loadInformation();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // search icon
        Drawable icon = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.action_search);
        // SRC_ATOP tints the icon with the app's button color and keeps the icon's shape.
        icon.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        // onOptionsItemSelected matches the id Menu.FIRST + 999 to open search.
        menu.add(Menu.NONE, Menu.FIRST + 999, Menu.NONE, "Search").setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        if (pagerAdapter != null)
            pagerAdapter.refresh();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == Menu.FIRST + 999) {
            Intent intent = new Intent(this, InformationSearchActivity.class);
            startActivity(intent);
        }

        // Every item, search included, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the item is fetched by id, it usually arrives after the first resume and is tracked
        // in the load callback instead.
        if(information != null && information.name != null && !information.name.equals(""))
            trackScreen("Info Detail - " + information.name);
    }

    @Override
    public void refresh(View view)
    {
        // Reloads only while no item is held, for example after a failed fetch.
        if(information == null)
            loadInformation();
    }
}
