/*
 * Shows the app's main menu as a vertical list built from the theme's primary options, with a
 * background image, a status bar tinted from that image, and an image that is shown only when the
 * shop is not white-labelled. Each tap becomes either a direct action (call, dial, email, in-app
 * web page, browser, formatted external link) or the launch of a module activity resolved by name.
 * onCreate checks the theme config, initializes ModuleResolver, starts GCM registration when Play
 * Services is usable, and then calls setupToolbar, which builds the views, the MenuAdapter and the
 * click handler. The adapter reads app.themeConfig on every call, so rows and badges follow that
 * shared config and the "badge_notification" preference each time the list is redrawn. Phone calls
 * go through the phoneUri field and a CALL_PHONE permission request with code 9001.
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
import android.graphics.drawable.GradientDrawable;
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

public class SportListMenuActivity extends AbstractActivity {
    String appName;
    private ListView listView;
    private MenuAdapter adapter;

    private BroadcastReceiver registrationReceiver;

    /**
     * Refreshes the list on each "chat_broadcast_receiver" broadcast so getView re-evaluates badge
     * visibility and re-reads the stored count; registered in onResume and removed in onPause.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creates a square ImageView of the icon_badge_size dimension, pinned to the right edge and
     * centred vertically in the row's RelativeLayout. It is called once per inflated row, so
     * recycled rows keep the same badge view.
     */
    private ImageView addBadgeView(RelativeLayout root) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ImageView badge = new ImageView(this);
        int badgeSize = (int) getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        badge.setLayoutParams(lp);
        root.addView(badge);

        return badge;
    }

    /**
     * Draws the stored "badge_notification" count as a number badge when it is above zero, and
     * hides the view when it is zero, negative or missing (default 0). With a positive count the
     * visibility chosen earlier in getView is kept, so this method never makes a badge appear on
     * its own.
     */
    private void updateBadge(ImageView badge) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getInt("badge_notification", 0) > 0) {
            badge.setImageDrawable(new cn.nekocode.badge.BadgeDrawable.Builder()
                    .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                    .number(prefs.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0.0F)
                    .build());
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-resolvable error shows the
     * library's dialog with request code 9000, and any other error finishes the activity. Both
     * cases return false, so onCreate skips starting the registration service.
     */
    private boolean checkPlayServices() {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(errorCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, errorCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }

        return true;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        ImageView imageView = (ImageView) findViewById(R.id.screenImageView);

        // The image path is the app storage directory joined with the channel's content image
        // name. The loaded bitmap is stored on the shared app object, not in a local variable.
        String imageUrl = app.storagePath + "/" + app.themeConfig.channel.contentImage;
        app.backgroundBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(imageUrl);
        // setStatusBarColor exists only from API 21. The bar takes the image's dominant color
        // darkened with factor 0.3, and it is left unchanged when the bitmap failed to load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (app.backgroundBitmap != null) {
                getWindow().setStatusBarColor(co.graphics.image.util.BitmapUtils.darkenColor(co.graphics.image.util.BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3F));
            }
        }

        ImageView whiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // Only isWhiteLabel == 1 hides the view; any other value shows it and makes a tap open an
        // external web page.
        if (app.shopInfo.isWhiteLabel == 1) {
            whiteLabel.setVisibility(View.GONE);
        } else {
            whiteLabel.setVisibility(View.VISIBLE);
            whiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(webIntent);
                }
            });
        }

        imageView.setImageBitmap(app.backgroundBitmap);

        listView = (ListView) findViewById(R.id.listView);
        int type = app.themeConfig.channel.menuBackgroundActive;
        listView.setDivider(null);
        listView.setDividerHeight(1);

        // The adapter is created before the click listener is installed because the listener reads
        // items through adapter.getItemAt.
        adapter = new MenuAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabItem item = adapter.getItemAt(position);

                // Items with tabFeature 29 carry a JSON tabParameter whose "type" selects a direct
                // action and whose "value" is that action's argument. Every other item is routed
                // to a module activity through its comma-separated layoutCode.
                if (item.tabFeature == 29) {
                    try {
                        JSONObject obj = new JSONObject(item.tabParameter);

                        String value = obj.optString("value");

                        // The event is logged before dispatch, so taps are recorded even for types
                        // that none of the branches below handle.
                        logFirebaseEvent("ui_action", obj.optString("type"), value);

                        // The number is kept in a field because, when permission has to be
                        // requested, the call happens later in onRequestPermissionsResult.
                        if (obj.optString("type").equals("calling")) {
                            phoneUri = "tel:" + value;
                            checkCallPermission();
                        } else if (obj.optString("type").equals("dial")) {
                            // ACTION_DIAL only fills in the dialer and needs no permission. If
                            // startActivity fails, a toast is shown instead of a crash.
                            try {
                                Uri number = Uri.parse("tel:" + value);
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                startActivity(callIntent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (obj.optString("type").equals("email")) {
                            // Builds a mailto URI with the value as the address, and the chooser
                            // lets the user pick the mail app.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", value, null));
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        } else if (obj.optString("type").equals("website")) {
                            // Opens the in-app WebsiteActivity with the value as "website_url" and
                            // the tab name as "layout_name".
                            Intent website = new Intent(SportListMenuActivity.this, WebsiteActivity.class);
                            website.putExtra("website_url", value);
                            website.putExtra("layout_name", item.tabName);
                            startActivity(website);
                        } else if (obj.optString("type").equals("browser")) {
                            String url = value;
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } else if (obj.optString("type").equals("line")) {

                            // The value is placed into a fixed URL pattern and opened with
                            // ACTION_VIEW.
                            String url = String.format("http://line.me/ti/p/%s", value);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }


                    } catch (JSONException e) {
                        // When tabParameter is not valid JSON, the tap does nothing beyond
                        // printing the stack trace.
                        e.printStackTrace();
                    }
                } else {

                    // Each comma-separated part of layoutCode is one module step. arrayItems[i]
                    // names the module to launch, and the parts after it are passed on as that
                    // module's own layout_code.
                    String[] arrayItems = item.layoutCode.split(",");
                    // index of the module name within the layout parts
                    int i = 0;
                    // Category modules skip the leading part (i becomes 1) when "category" holds
                    // exactly one id other than "0", or splits into no ids. For example, "7" gives
                    // i = 1, "0" or "3,4" keep i = 0, and "," splits to an empty array and also
                    // gives i = 1. A missing "category" key throws and leaves i at 0.
                    if (item.layoutCode.toLowerCase().contains("productcategory") || item.layoutCode.toLowerCase().contains("informationcategory") || item.layoutCode.toLowerCase().contains("ebookcategory") || item.layoutCode.toLowerCase().contains("eventcategory") || item.layoutCode.toLowerCase().contains("radiocategory") || item.layoutCode.toLowerCase().contains("newscategory") || item.layoutCode.toLowerCase().contains("locationcategory") || item.layoutCode.toLowerCase().contains("contactuscategory") || item.layoutCode.toLowerCase().contains("videocategory") || item.layoutCode.toLowerCase().contains("pointcategory")) {
                        if (item.tabParameter != null && !item.tabParameter.equals("")) {
                            try {
                                JSONObject obj = new JSONObject(item.tabParameter);
                                String[] categoryIds = obj.getString("category").split(",");
                                if (categoryIds.length == 1 && !categoryIds[0].equals("0")) {
                                    i = 1;
                                } else if (categoryIds.length == 0) {
                                    i = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (item.layoutCode.toLowerCase().contains("letzqbranch")) {
                        // Branch layouts need a signed-in member. Without one, the tap opens the
                        // member module instead and stops here.
                        if (ModuleResolver.currentMember == null) {
                            Intent nextActivity = new Intent().setClassName(SportListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            nextActivity.putExtra("layout_name", "Member");
                            startActivity(nextActivity);
                            return;
                        }

                        if (item.tabParameter != null && !item.tabParameter.equals("")) {
                            try {
                                JSONObject obj = new JSONObject(item.tabParameter);
                                // the branch list is only read, not used
                                obj.getString("branch").split(",");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Joins the parts after index i back together with commas. For "A,B,C", i = 0
                    // gives module A with layout_code "B,C", and i = 1 gives module B with
                    // layout_code "C". When i is the last index, layout_code stays empty.
                    String layoutCode = "";
                    for (int index = i + 1; index < arrayItems.length; index++) {
                        if (!layoutCode.equals("")) {
                            layoutCode += ",";

                        }

                        layoutCode += arrayItems[index];
                    }

                    // A website module whose parameter has "outside" set to 1 opens its "url"
                    // externally and returns. Otherwise, or when the parameter is not JSON,
                    // control falls through to the normal module launch.
                    if (arrayItems[i].toLowerCase().equals("website")) {
                        try {
                            JSONObject obj = new JSONObject(item.tabParameter);
                            if (obj.optInt("outside", 0) == 1) {
                                String url = obj.optString("url");
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i1);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (arrayItems[i].toLowerCase().equals("getpoint01") && ModuleResolver.currentMember == null) {
                        Intent nextActivity = new Intent().setClassName(SportListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        nextActivity.putExtra("layout_name", "Member");
                        startActivity(nextActivity);
                        return;
                    }

                    // The class name comes from ModuleResolver for the module name plus
                    // "Activity", so part "X" resolves through "XActivity". The extras carry the
                    // remaining layout path, the tab name and the raw tab parameter.
                    Intent nextActivity = new Intent().setClassName(SportListMenuActivity.this, ModuleResolver.findModuleClass(arrayItems[i] + "Activity"));
                    nextActivity.putExtra("layout_code", layoutCode);
                    nextActivity.putExtra("layout_name", item.tabName);
                    nextActivity.putExtra("layout_param", item.tabParameter);
                    startActivity(nextActivity);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_sportlist);

        appName = app.gcmSenderId;
        // Without a channel or primary options the menu cannot be built, so control goes back to
        // the splash screen and this activity ends before the adapter or receivers are created.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Initialized before setupToolbar installs the click handler, which calls
        // ModuleResolver.findModuleClass.
        ModuleResolver.init(this);

        // Listens for the local "registrationComplete" broadcast. It reads the "sentTokenToServer"
        // flag but changes no state.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = pref.getBoolean("sentTokenToServer", false);
            }
        };


        // Registration starts only when Play Services is usable. Otherwise checkPlayServices has
        // already shown a dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setupToolbar();
    }

    @Override
    protected void onPause() {
        // Matches the registrations in onResume, so each receiver is registered only between
        // resume and pause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 9001 matches the request made in checkCallPermission. callPhone runs whatever the
        // user chose, because it checks the permission again and shows a toast if it is still
        // denied.
        switch (requestCode) {
            case 9001: {
                callPhone();

                break;
            }

        }
    }

    /**
     * The "tel:" URI from the last "calling" tap. It is set before checkCallPermission so it is
     * still available when the permission result arrives.
     */
    private String phoneUri;

    /**
     * Calls at once when CALL_PHONE is already granted. Otherwise it asks for the permission and
     * leaves the call to onRequestPermissionsResult.
     */
    private void checkCallPermission() {
        if (ActivityCompat.checkSelfPermission(SportListMenuActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(SportListMenuActivity.this, new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            callPhone();

        }
    }

    /**
     * Places the call with ACTION_CALL on phoneUri. A missing permission and any exception from
     * starting the call end in the same toast.
     */
    private void callPhone() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
            if (ActivityCompat.checkSelfPermission(SportListMenuActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);


        } catch (Exception e) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // adapter is null when onCreate returned early to the splash screen. Otherwise the list is
        // redrawn so badges reflect any count that changed while the activity was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        setAnalyticsScreen("Homepage");
    }


    /**
     * List adapter over app.themeConfig.primaryOptions, where row positions are direct indices
     * into that list. getItemId returns 0 for every row.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private GradientDrawable background;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            int type = app.themeConfig.channel.menuBackgroundActive;
            // Background mode 1 builds a single rounded, tinted drawable that every row shares. In
            // other modes background stays null and rows are transparent.
            if (type == 1) {
                // Converts the 0–1 alpha to a hex byte. For 0.5, round(127.5) = 128 gives "80";
                // for 0.02, round(5.1) = 5 gives "5", which is padded to "05". Color.parseColor
                // then reads "#" + alpha + menuBackgroundColor as #AARRGGBB, so the theme color is
                // expected as six hex digits. A string that does not form a valid color makes
                // parseColor throw IllegalArgumentException.
                String alpha = Integer.toHexString((int) Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));
                if (alpha.length() == 0) {
                    alpha = "00";
                } else if (alpha.length() == 1) {
                    alpha = "0" + alpha;
                }
                String hexColor = "#" + alpha + app.themeConfig.channel.menuBackgroundColor;
                background = new GradientDrawable();
                background.setColor(Color.parseColor(hexColor));
                background.setCornerRadius(getResources().getDimension(R.dimen.sport_menu_corner_radius));
            }
        }

        public TabItem getItemAt(int position) {
            return app.themeConfig.primaryOptions.get(position);
        }

        @Override
        public int getCount() {
            return app.themeConfig.primaryOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // New rows are inflated and get a ViewHolder, a badge view and their background once.
            // Recycled rows reuse the holder stored in the view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_sportlist, parent, false);
                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rootView);
                holder.badgeView = addBadgeView(holder.rootLayout);
                int type = app.themeConfig.channel.menuBackgroundActive;
                if (type == 1) {
                    // setBackground was added in API 16, so older versions use
                    // setBackgroundDrawable instead.
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.rootLayout.setBackgroundDrawable(background);
                    } else {
                        holder.rootLayout.setBackground(background);
                    }
                } else {
                    holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TabItem item = getItemAt(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            // Stores the holder so the recycled-view branch above can read it back.
            convertView.setTag(holder);

            // the badge shows on items of type 41 and on menus that contain one
            holder.badgeView.setVisibility(View.GONE);
            // A recycled row may still show the previous item's badge, which is why visibility is
            // reset to GONE first. Feature 41 then shows the badge directly.
            if (item.tabFeature == 41) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else if (item.tabFeature == 18) {
                // Ends true exactly when some secondary option has tabFeature 41, because the loop
                // breaks at the first match.
                boolean callAdded = false;
                for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                    if (app.themeConfig.secondaryOptions.get(i).tabFeature == 41) {
                        callAdded = true;
                    } else {
                        callAdded = false;
                    }
                    if (callAdded) {
                        break;
                    }
                }
                if (callAdded) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }
            } else if (item.tabFeature == 10) {

                boolean callAdded = false;

                // The submenu is the secondary options whose groupName equals the parameter's
                // "category", or all secondary options when there is no "category" key. A
                // parameter that fails to parse leaves the list empty, so no badge is shown.
                List<TabItem> submenuList = new ArrayList<TabItem>();
                try {
                    JSONObject obj = new JSONObject(item.tabParameter);
                    if (obj.has("category")) {
                        String submenuCategory = obj.getString("category");
                        for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                            TabItem o = app.themeConfig.secondaryOptions.get(i);
                            if (o.groupName.equals(submenuCategory)) {
                                submenuList.add(o);
                            }
                        }
                    } else {
                        submenuList = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < submenuList.size(); i++) {
                    if (submenuList.get(i).tabFeature == 41) {
                        callAdded = true;
                    } else {
                        callAdded = false;
                    }
                    if (callAdded) {
                        break;
                    }
                }
                if (callAdded) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }

            }

            // updateBadge only sets the number or hides the view. A row therefore shows a badge
            // only when the rules above made it visible and the stored count is above zero.
            updateBadge(holder.badgeView);

            return convertView;
        }

        /**
         * Per-row view references kept in the row's tag, so recycled rows skip repeated
         * findViewById lookups.
         */
        private class ViewHolder {
            public TextView label;
            public RelativeLayout rootLayout;
            public ImageView badgeView;
        }
    }
}
