/*
 * Shows the app's top-level menu as a text list built from app.themeConfig.primaryOptions, and
 * turns each row tap into an action. Tabs with feature 29 run a contact or link action described
 * by JSON in tabParameter; all others are mapped from their comma-separated layoutCode to a module
 * activity found through ModuleResolver. onCreate checks the shared theme config, initialises
 * ModuleResolver, starts push registration when Play services are usable, and then calls
 * setupToolbar, which builds the header image, the status bar colour and the list. MenuAdapter
 * renders the rows and decides for each row whether a badge may show, while the number itself
 * comes from the badge_notification preference.
 */
package com.garronia.menulayout;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.TabItem;
import com.garronia.modules.ModuleResolver;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the shared app object from AbstractActivity; every menu row and every action reads
 * app.themeConfig, so that config must already be loaded before this screen is built.
 */
public class TextListMenuLayoutActivity extends AbstractActivity {
    private ListView listView;
    /**
     * Created in setupToolbar. chatReceiver and onResume call notifyDataSetChanged on it, which
     * runs getView again for the visible rows and so recomputes their badges.
     */
    private MenuAdapter menuAdapter;
    /**
     * Created in onCreate and attached to LocalBroadcastManager only while the activity is
     * resumed; when registrationComplete arrives it reads the sentTokenToServer preference.
     */
    private BroadcastReceiver registrationReceiver;
    /**
     * Holds app.gcmSenderId, copied in onCreate.
     */
    String appTitle;

    /**
     * Initiate the badge view to be attached on parentLayout.
     *
     * @param parentLayout badge's parent layout
     * @return the instance of the badge's view
     */
    private ImageView addBadgeView(RelativeLayout parentLayout) {
        // A plain ImageView sized from icon_badge_size on both sides, so the badge is square. It
        // is pinned to the right edge and centred vertically within the row's RelativeLayout.
        ImageView textView = new ImageView(this);
        int badgeSize = (int) getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textView.setLayoutParams(layoutParams);
        // Added once per inflated row; getView keeps the returned view in its ViewHolder, so
        // recycled rows reuse it instead of stacking new badges.
        parentLayout.addView(textView);
        return textView;
    }

    /**
     * Show the notification count on the badge icon, or hide it when there is none.
     *
     * @param badgeImageView layout the displays the badge icon.
     */
    private void showBadge(ImageView badgeImageView) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The same badge_notification count is shown on every row whose badge is visible; a count
        // of 0 or a missing key hides the badge outright.
        if (preferences.getInt("badge_notification", 0) > 0) {
            Drawable drawable = new cn.nekocode.badge.BadgeDrawable.Builder()
                    .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                    .number(preferences.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0.0F)
                    .build();
            // Only the drawable is set here and visibility stays whatever getView chose, so a row
            // that getView hid shows no badge even when the count is positive.
            badgeImageView.setImageDrawable(drawable);
        } else {
            badgeImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when Play services report SUCCESS, and onCreate starts
     * RegistrationIntentService only then. A resolvable error shows the library's dialog with
     * request code 9000; an unresolvable one finishes this activity, though onCreate still goes on
     * to setupToolbar.
     */
    private boolean checkPlayServices() {
        //Check Google Play services support
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode,
                        9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Request the call permission to the user.
     * (Check if already granted, if so make the phone call)
     */
    private void requestCallPermission() {
        // When the permission is missing, the call waits for onRequestPermissionsResult with
        // request code 9001, which must match the code checked there.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            makeCall();
        }
    }

    /**
     * Set by the row click handler just before requestCallPermission, and kept across the
     * permission dialog so makeCall can still use it when the result arrives; a value of 0123
     * becomes tel:0123.
     */
    private String callUri;

    private void makeCall() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
            // Checked again because onRequestPermissionsResult calls makeCall whatever the user
            // chose; a denied request ends in the toast instead of the call.
            int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(TextListMenuLayoutActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            // Catches failures from Uri.parse or startActivity, such as no app handling
            // ACTION_CALL, and reports them with the same message.
            Toast.makeText(TextListMenuLayoutActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // Set the image logo and change status bar color here.
        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);

        // Loaded from the app's storage path and stored on the shared app object. The header image
        // and the status bar colour both come from this one bitmap, which may be null.
        app.backgroundBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);

        // setStatusBarColor exists only from Lollipop on, and the colour change is skipped when no
        // bitmap loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (app.backgroundBitmap != null) {
                int bitmapColor = co.graphics.image.util.BitmapUtils.getDominantColor(app.backgroundBitmap);
                // The bitmap's dominant colour is passed through darkenColor with factor 0.3
                // before it becomes the status bar colour.
                int darkenColor = co.graphics.image.util.BitmapUtils.darkenColor(bitmapColor, 0.3f);
                getWindow().setStatusBarColor(darkenColor);
            }
        }

        ImageView viewWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);

        // An isWhiteLabel value of exactly 1 hides the branding view; any other value shows it and
        // makes a tap open an external web page in the browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(intent);
                }
            });
        }

        screenImageView.setImageBitmap(this.app.backgroundBitmap);
        listView = (ListView) findViewById(R.id.listView);
        int backgroundMode = app.themeConfig.channel.menuBackgroundActive;

        // setDivider changes the divider height, so setDividerHeight has to come after it to keep
        // the 1 pixel value.
        listView.setDivider(null);
        listView.setDividerHeight(1);

        // The adapter reads app.themeConfig.primaryOptions directly, so click positions index that
        // list.
        menuAdapter = new MenuAdapter(this);
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabItem tabItem = menuAdapter.getItemAt(position);
                // Feature 29 rows carry a JSON tabParameter with type and value. An unparsable
                // parameter only prints a stack trace, and an unknown or missing type matches no
                // branch, so the tap does nothing after logging.
                if (tabItem.tabFeature == 29) {
                    try {
                        JSONObject json = new JSONObject(tabItem.tabParameter);
                        String paramValue = json.optString("value");
                        logFirebaseEvent("ui_action", json.optString("type"), paramValue);

                        if (json.optString("type").equals("calling")) {
                            // Direct calls need CALL_PHONE, so the number is parked in callUri and
                            // makeCall places the call once the permission state is known.
                            callUri = "tel:" + paramValue;
                            requestCallPermission();
                        } else if (json.optString("type").equals("dial")) {
                            try {
                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // needs no permission; a failure to start it shows the toast.
                                String uri = "tel:" + paramValue;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (json.optString("type").equals("email")) {
                            // Uri.fromParts builds a mailto URI from the address, and
                            // createChooser lets the user pick a mail app under the title Send
                            // email...
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", paramValue, null));
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        } else if (json.optString("type").equals("website")) {
                            // Opens the page inside the app, passing the URL and the tab name as
                            // layout_name.
                            Intent intent = new Intent(TextListMenuLayoutActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", paramValue);
                            intent.putExtra("layout_name", tabItem.tabName);
                            startActivity(intent);
                        } else if (json.optString("type").equals("browser")) {
                            String url = paramValue;
                            if (!url.startsWith("http")) {
                                url = "http://" + paramValue;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else if (json.optString("type").equals("line")) {
                            // The value is placed into a fixed profile URL and opened with
                            // ACTION_VIEW.
                            String url = String.format("http://line.me/ti/p/%s", paramValue);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //Find corresponding activity.
                    String[] features = tabItem.layoutCode.split(",");
                    // layoutCode is a comma-separated chain of module names: features[startIndex]
                    // picks the activity to open, and the names after it are rejoined into
                    // layout_code for that activity. For example,
                    // ProductCategory01,Product01,Detail01 with category 5 gives startIndex 1,
                    // which opens Product01Activity and passes Detail01. With category 0 or 5,7 it
                    // opens ProductCategory01Activity and passes Product01,Detail01.
                    String layoutCode = "";
                    int startIndex = 0;

                    // Layout codes containing any of these category names, compared
                    // case-insensitively, are the only ones whose first module may be skipped.
                    if (tabItem.layoutCode.toLowerCase().contains("productcategory") ||
                            tabItem.layoutCode.toLowerCase().contains("informationcategory") ||
                            tabItem.layoutCode.toLowerCase().contains("ebookcategory") ||
                            tabItem.layoutCode.toLowerCase().contains("eventcategory") ||
                            tabItem.layoutCode.toLowerCase().contains("radiocategory") ||
                            tabItem.layoutCode.toLowerCase().contains("newscategory") ||
                            tabItem.layoutCode.toLowerCase().contains("locationcategory") ||
                            tabItem.layoutCode.toLowerCase().contains("contactuscategory") ||
                            tabItem.layoutCode.toLowerCase().contains("videocategory") ||
                            tabItem.layoutCode.toLowerCase().contains("pointcategory")) {
                        if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                            try {
                                JSONObject json = new JSONObject(tabItem.tabParameter);
                                String modules = json.getString("category");
                                String[] moduleRefCodes = modules.split(",");
                                // Exactly one category other than 0, or a value that splits to no
                                // entries such as a lone comma, moves startIndex to 1. A value of
                                // 0, several categories, a missing key or a JSON error all keep
                                // startIndex at 0.
                                if ((moduleRefCodes.length == 1 && !moduleRefCodes[0].equals("0")) || moduleRefCodes.length == 0) {
                                    startIndex = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (tabItem.layoutCode.toLowerCase().contains("letzqbranch")) {
                        // When ModuleResolver.currentMember is null, the tap opens the member
                        // screen instead and returns before any module activity is started.
                        if (ModuleResolver.currentMember == null) {
                            Intent inte = new Intent()
                                    .setClassName(TextListMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            inte.putExtra("layout_name", "Member");
                            startActivity(inte);
                            return;
                        } else {
                            if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                                try {
                                    JSONObject json = new JSONObject(tabItem.tabParameter);
                                    String modules = json.getString("branch");
                                    String[] moduleRefCodes = modules.split(",");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Joins every feature after startIndex with commas, so a code holding a single
                    // name yields an empty layout_code.
                    for (int i = startIndex + 1; i < features.length; i++) {
                        if (!layoutCode.equals("")) {
                            layoutCode += ",";
                        }
                        layoutCode += features[i];
                    }
                    // Compared case-insensitively against the chosen module name. A website tab
                    // with outside set to 1 opens its url in the external browser and returns;
                    // otherwise it falls through and opens the module activity like any other tab.
                    if (features[startIndex].toLowerCase().equals("website")) {
                        try {
                            JSONObject json = new JSONObject(tabItem.tabParameter);
                            if (json.optInt("outside", 0) == 1) {
                                String url = json.optString("url");

                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (features[startIndex].toLowerCase().equals("getpoint01")) {
                        // The same currentMember check as in the letzqbranch case guards this
                        // module.
                        if (ModuleResolver.currentMember == null) {
                            Intent inte = new Intent()
                                    .setClassName(TextListMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            inte.putExtra("layout_name", "Member");
                            startActivity(inte);
                            return;

                        }
                    }

                    //Open the layout's module activity
                    Intent intent = new Intent()
                            .setClassName(TextListMenuLayoutActivity.this, ModuleResolver.findModuleClass(features[startIndex] + "Activity"));
                    // The class name is features[startIndex] with Activity appended, resolved by
                    // ModuleResolver. The target receives the remaining chain, the tab name and
                    // the raw tabParameter as extras.
                    intent.putExtra("layout_code", layoutCode);
                    intent.putExtra("layout_name", tabItem.tabName);
                    intent.putExtra("layout_param", tabItem.tabParameter);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_textlist);
        appTitle = app.gcmSenderId;

        // The adapter and setupToolbar read the config, channel and primary options, so when any
        // is missing the splash screen is started and this activity finishes before any receiver
        // or adapter is created.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Initialised after the config check and before the list exists, so row taps can use
        // findModuleClass and currentMember.
        ModuleResolver.init(this);

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Called last, once the config is known to be present, because it reads
        // app.themeConfig.channel and builds the adapter.
        setupToolbar();
    }

    /**
     * Registered with the global registerReceiver in onResume; any chat_broadcast_receiver
     * broadcast redraws the rows, which reads the badge count from preferences again.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            menuAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onPause() {
        // Both receivers are removed here and registered again in onResume, so each registration
        // is paired with one removal; unregistering a receiver that is not registered throws.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 9001 matches the request made in requestCallPermission; makeCall checks the permission
        // itself, so the grant results are not read here.
        if (requestCode == 9001) {
            makeCall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));
        // menuAdapter is null only if setupToolbar has not run; refreshing on resume picks up a
        // badge count that changed while the activity was paused.
        if (menuAdapter != null) menuAdapter.notifyDataSetChanged();
        setAnalyticsScreen("Homepage");
    }

    /**
     * Rows map one to one to app.themeConfig.primaryOptions, and every call reads that list
     * afresh, so it has to stay non-null while the list is shown.
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public TabItem getItemAt(int position) {
            return app.themeConfig.primaryOptions.get(position);
        }

        @Override
        public int getCount() {
            return app.themeConfig.primaryOptions.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the click handler works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // A new row is inflated only when there is no view to recycle; its holder, badge view
            // and background are set up once here and reused afterwards.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_menulayout_textlist, viewGroup, false);
                holder = new ViewHolder();
                holder.label = (TextView) view.findViewById(R.id.lblItem);
                holder.image = (ImageView) view.findViewById(R.id.imgItem);
                holder.root = (RelativeLayout) view.findViewById(R.id.rootView);

                //Add message badge on top
                holder.badge = addBadgeView(holder.root);

                int backgroundMode = app.themeConfig.channel.menuBackgroundActive;

                if (backgroundMode == 1) {
                    // An alpha from 0 to 1 becomes a two-digit hex prefix on menuBackgroundColor.
                    // An alpha of 0.5 gives 127.5, rounded to 128, which is hex 80, so the colour
                    // is #80 followed by the RGB digits; 0.02 gives 5, which is padded to 05.
                    // Color.parseColor accepts the result only when menuBackgroundColor supplies
                    // six hex digits.
                    double alpha = app.themeConfig.channel.menuBackgroundAlpha * 255.0;
                    String color = Integer.toHexString((int) Math.round(alpha));

                    if (color.length() == 0) {
                        color = "00";
                    } else if (color.length() == 1) {
                        color = "0" + color;
                    }

                    color = "#" + color + app.themeConfig.channel.menuBackgroundColor;
                    holder.root.setBackgroundColor(Color.parseColor(color));
                } else {
                    // Any other mode leaves the row fully transparent.
                    holder.root.setBackgroundColor(0);
                }
            } else {
                holder = (ViewHolder) view.getTag();
            }

            TabItem item = getItemAt(i);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            // The inactive icon bitmap is loaded from storage on every bind and is not cached.
            holder.image.setImageBitmap(co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + "/" + item.tabInactiveIcon));

            view.setTag(holder);
            // Reset first because a recycled view may still show the badge of the row it held
            // before; the branches below only ever turn it on.
            holder.badge.setVisibility(View.GONE);

            //Check if this layout got message to mark!
            if (item.tabFeature == 41) {
                //Chat button
                holder.badge.setVisibility(View.VISIBLE);
            } else if (item.tabFeature == 18) {
                //Check if there is any chat button in this category?
                boolean found = false;

                //Check the flat items.
                for (int j = 0; j < app.themeConfig.secondaryOptions.size(); j++) {
                    // The loop stops at the first secondary option with feature 41, so found ends
                    // true exactly when such an option exists.
                    if (app.themeConfig.secondaryOptions.get(j).tabFeature == 41) {
                        found = true;
                    } else {
                        found = false;
                    }
                    if (found) break;
                }

                if (found) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            } else if (item.tabFeature == 10) {
                // For feature 10, the options considered are the secondary options whose groupName
                // equals the JSON category, or all of them when there is no category key. A JSON
                // error leaves the list empty, so no badge shows.
                List<TabItem> tabItems = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(item.tabParameter);
                    if (json.has("category")) {
                        String category = json.getString("category");
                        for (int ite = 0; ite < app.themeConfig.secondaryOptions.size(); ite++) {
                            TabItem it = app.themeConfig.secondaryOptions.get(ite);
                            if (it.groupName.equals(category)) {
                                tabItems.add(it);
                            }
                        }
                    } else {
                        // Points at the config's own list rather than a copy, and the list is only
                        // read below.
                        tabItems = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //Check if there is any chat button among the matched items
                boolean found = false;
                // Same first-match search as for feature 18.
                for (int j = 0; j < tabItems.size(); j++) {
                    if (tabItems.get(j).tabFeature == 41) {
                        found = true;
                    } else {
                        found = false;
                    }
                    if (found) break;
                }

                if (found) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            }

            // Runs for every row: it hides the badge when the count is zero and otherwise only
            // sets the number drawable, so the count appears only on rows switched on above.
            showBadge(holder.badge);

            return view;
        }

        /**
         * Kept in the row's tag so recycled rows skip findViewById and keep their single badge
         * view.
         */
        private class ViewHolder {
            public TextView label;
            public ImageView image;
            public RelativeLayout root;
            public ImageView badge;
        }
    }
}
