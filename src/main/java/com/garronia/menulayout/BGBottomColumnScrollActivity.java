/*
 * Home screen that builds a vertical column of menu items, one per primary option in the theme
 * config, over a background image loaded from app storage. A tap either runs a direct device
 * action (call, dial, email, browser and similar), selected by the tab's JSON parameter, or opens
 * a module activity whose class is looked up by name through ModuleResolver. onCreate sends the
 * user to SplashActivity when the theme config is incomplete. Otherwise it initialises
 * ModuleResolver, starts the registration service if Play services are usable, and then builds the
 * menu. The two receivers are registered in onResume and unregistered in onPause, and phoneUri
 * carries the number from a tap through to the permission callback.
 */
package com.garronia.menulayout;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app.R;
import com.garronia.model.TabItem;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.MenuItemView;

import org.json.JSONException;
import org.json.JSONObject;

public class BGBottomColumnScrollActivity extends AbstractActivity {


    /**
     * Holds one MenuItemView per primary option. It stays null until setupToolbar runs, which is
     * why updateBadges checks it.
     */
    private LinearLayout menuContainer;
    String menuKey;
    /**
     * A "tel:" URI set by the "calling" tap before the permission request. placeCall reads it
     * later, possibly only after the permission dialog has returned.
     */
    private String phoneUri;

    /**
     * Registered with LocalBroadcastManager for "registrationComplete" while the activity is
     * resumed.
     */
    private BroadcastReceiver tokenReceiver;
    /**
     * Registered with the system for "chat_broadcast_receiver" while the activity is resumed; each
     * broadcast refreshes every menu item's badge.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadges();
        }
    };

    /**
     * Casts every child to MenuItemView, so menuContainer must hold only the items added in
     * setupToolbar.
     */
    private void updateBadges() {
        if (menuContainer == null)
            return;
        for (int i = 0; i < menuContainer.getChildCount(); i++) {
            ((MenuItemView) menuContainer.getChildAt(i)).updateBadge();
        }
    }

    /**
     * Returns true only for SUCCESS. A resolvable error shows the Play services dialog with
     * request code 9000; any other error finishes the activity. Both failure paths return false,
     * so the registration service is not started.
     */
    private boolean checkPlayServices()
    {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            else
                finish();

            return false;
        }
        return true;
    }

    /**
     * With CALL_PHONE already granted the call starts at once. Otherwise the request goes out with
     * code 9001, and the call continues in onRequestPermissionsResult.
     */
    private void requestCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 9001);
        else
            placeCall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // placeCall runs whatever the grant result is; it checks the permission again itself and
        // shows the toast when it was denied.
        if (requestCode == 9001) {
            placeCall();
        }
    }

    private void placeCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));

            // This check is needed because placeCall is also reached after a denied request, and
            // ACTION_CALL requires CALL_PHONE.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }

            startActivity(callIntent);
        } catch (Exception ex) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        menuContainer = (LinearLayout) findViewById(R.id.menuContainer);

        ImageView screenImage = (ImageView) findViewById(R.id.screenImageView);
        // The loaded bitmap is stored on the shared app object, where the other home layouts also
        // write it.
        app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        // setStatusBarColor exists only from Lollipop on. The colour is the bitmap's dominant
        // colour passed through darkenColor with 0.3f, and the step is skipped when loading gave
        // no bitmap.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (app.backgroundBitmap != null)
                getWindow().setStatusBarColor(BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f));
        }

        ImageView viewWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // A value of 1 hides the badge; any other value shows it and makes it open an external
        // page in a browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(myIntent);
                }
            });
        }

        screenImage.setImageBitmap(app.backgroundBitmap);

        // Items are added in list order. Because tab is a final local, each click listener
        // captures its own tab.
        for (int i = 0; i < app.themeConfig.primaryOptions.size(); i++) {
            final TabItem tab = app.themeConfig.primaryOptions.get(i);
            MenuItemView item = new MenuItemView(this, tab);
            menuContainer.addView(item);
            item.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Feature 29 tabs carry JSON with "type" and "value", run a direct action and
                    // return before the module dispatch below. An unknown type does nothing, and
                    // malformed JSON is only printed.
                    if (tab.tabFeature == 29) {
                        try {
                            JSONObject json = new JSONObject(tab.tabParameter);
                            String value = json.optString("value");
                            // The event is logged before the type is matched, so unrecognised
                            // types are logged as well.
                            logFirebaseEvent("ui_action", json.optString("type"), value);
                            if (json.optString("type").equals("calling")) {
                                // Stored in the field because the call may only go ahead later,
                                // from the permission callback.
                                phoneUri = "tel:" + value;
                                requestCallPermission();
                            } else if (json.optString("type").equals("dial")) {
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no permission is needed.
                                String uri = "tel:" + value;
                                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                try {
                                    startActivity(i);
                                } catch (Exception ex) {
                                    Toast.makeText(BGBottomColumnScrollActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                                }
                            } else if (json.optString("type").equals("email")) {
                                // The value becomes the mailto address, and the chooser lets the
                                // user pick the mail app.
                                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                                startActivity(Intent.createChooser(intent, "Send email..."));
                            } else if (json.optString("type").equals("website")) {
                                // The URL opens inside the app's WebsiteActivity instead of an
                                // external browser.
                                Intent intent = new Intent(BGBottomColumnScrollActivity.this, WebsiteActivity.class);
                                intent.putExtra("website_url", value);
                                intent.putExtra("layout_name", tab.tabName);
                                startActivity(intent);
                            } else if (json.optString("type").equals("browser")) {
                                String url = value;
                                if (!url.startsWith("http"))
                                    url = "http://" + url;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else if (json.optString("type").equals("line")) {
                                // The value is inserted into a fixed profile URL template, and the
                                // result is opened with ACTION_VIEW.
                                String lineUrl = String.format("http://line.me/ti/p/%s",value);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return;
                    }

                    // layoutCode is a comma list. The part at startFrom names the module, and the
                    // parts after it are forwarded. For example,
                    // "ProductCategory,ProductList,Detail" with startFrom 0 looks up
                    // "ProductCategoryActivity" and passes "ProductList,Detail"; with startFrom 1
                    // it looks up "ProductListActivity" and passes "Detail".
                    final String[] layoutParts = tab.layoutCode.split(",");
                    int startFrom = 0;

                    // This is a substring match on the lower-cased whole code, so a category
                    // keyword in any part of the list selects this branch.
                    if (tab.layoutCode.toLowerCase().contains("productcategory") ||
                            tab.layoutCode.toLowerCase().contains("informationcategory") ||
                            tab.layoutCode.toLowerCase().contains("ebookcategory") ||
                            tab.layoutCode.toLowerCase().contains("eventcategory") ||
                            tab.layoutCode.toLowerCase().contains("radiocategory") ||
                            tab.layoutCode.toLowerCase().contains("newscategory") ||
                            tab.layoutCode.toLowerCase().contains("locationcategory") ||
                            tab.layoutCode.toLowerCase().contains("contactuscategory") ||
                            tab.layoutCode.toLowerCase().contains("videocategory") ||
                            tab.layoutCode.toLowerCase().contains("pointcategory")) {
                        try {
                            if (tab.tabParameter != null && !tab.tabParameter.equals("")) {
                                JSONObject json = new JSONObject(tab.tabParameter);
                                // A missing "category" key throws JSONException, which is caught
                                // below and leaves startFrom at 0. Examples: "12" gives startFrom
                                // 1, "12,15" keeps 0, "0" keeps 0, and an empty string splits to
                                // one empty part that is not "0", so it gives 1.
                                String[] menuParts = json.getString("category").split(",");
                                // a single concrete category skips the category list screen
                                if ((menuParts.length == 1 && !menuParts[0].equals("0")) || menuParts.length == 0) {
                                    // layoutCode must then have a second part, because that part
                                    // is read as the module name below.
                                    startFrom = 1;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (tab.layoutCode.toLowerCase().contains("letzqbranch")) {
                        // The branch module needs a logged-in member; without one the tap opens
                        // the Member01 module with layout_name "Member" and stops.
                        if (ModuleResolver.currentMember == null) {
                            Intent intent = new Intent();
                            intent = intent.setClassName(v.getContext(), ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        }
                        try {
                            if (tab.tabParameter != null && !tab.tabParameter.equals("")) {
                                // the branch list is only validated, it does not change the start index
                                JSONObject json = new JSONObject(tab.tabParameter);
                                json.getString("branch").split(",");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // For a "website" module, "outside" equal to 1 opens the parameter's url in an
                    // external browser and ends the tap. Otherwise control falls through to the
                    // normal dispatch into the website module.
                    if (layoutParts[startFrom].toLowerCase().equals("website")) {
                        boolean intentFound = false;
                        try {
                            JSONObject json = new JSONObject(tab.tabParameter);

                            // optInt defaults to 0, so a missing or non-numeric "outside" keeps
                            // the in-app path.
                            if (json.optInt("outside", 0) == 1) {
                                intentFound = true;
                                String url = json.optString("url");
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // intentFound stays false when "outside" is not 1 or the JSON failed to
                        // parse; in both cases the generic dispatch below runs.
                        if (intentFound)
                            return;
                    } else if (layoutParts[startFrom].toLowerCase().equals("getpoint01")){
                        // Like the branch module, the points module needs a logged-in member
                        // first.
                        if (ModuleResolver.currentMember == null) {
                            Intent intent = new Intent();
                            intent = intent.setClassName(v.getContext(), ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        }
                    }
                    // Joins the parts after startFrom back together with commas. The result is
                    // empty when no parts follow, as for a plain "News".
                    String tempParams = "";
                    for (int i = startFrom + 1; i < layoutParts.length; i++) {
                        if (!tempParams.equals("")) {
                            tempParams += ",";
                        }
                        tempParams += layoutParts[i];
                    }

                    // The class name is the chosen part with "Activity" appended and is resolved
                    // by ModuleResolver. layout_code carries the remaining parts, layout_name the
                    // tab name, and layout_param the raw JSON parameter.
                    Intent intent = new Intent().setClassName(BGBottomColumnScrollActivity.this, ModuleResolver.findModuleClass(layoutParts[startFrom] + "Activity"));
                    intent.putExtra("layout_code", tempParams);
                    intent.putExtra("layout_name", tab.tabName);
                    intent.putExtra("layout_param", tab.tabParameter);

                    startActivity(intent);

                }
            }));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_bg_bottom_column_scroll);

        menuKey = app.gcmSenderId;

        // Every later step reads the theme config, channel and option list, so if any of them is
        // missing the user goes to SplashActivity and this activity closes.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Initialised before the menu exists, so findModuleClass is ready by the first tap.
            ModuleResolver.init(this);

            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                }
            };

            // The registration service is started only when checkPlayServices reports Play
            // services as usable.
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            setupToolbar();
        }
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers that onResume registers, keeping the pairs balanced across
        // each pause and resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        this.unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
        this.registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));
        // Badges are refreshed on resume because chat broadcasts are not received while the
        // activity is paused.
        updateBadges();
        setAnalyticsScreen("Homepage");
    }
}
