/*
 * Shows the app's primary menu options as a list over a background image and turns each tap into
 * an external action or a launched module screen. onCreate sends the user back to the splash
 * screen when the theme config is missing. Otherwise it initialises module lookup, starts push
 * registration when Google Play services are available, and builds the list in setupToolbar.
 * MenuAdapter reads its rows from the shared app.themeConfig.primaryOptions. A tapped row either
 * runs a JSON-described action or resolves an activity class from its comma-separated layout code.
 * Row badges depend on the saved badge count, and both onResume and the chat broadcast redraw the
 * list.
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

public class SmartListRightMenuActivity extends AbstractActivity {
    private MenuAdapter adapter;
    private ListView listView;
    String appTitle;
    private BroadcastReceiver registrationReceiver;
    private String phoneNumber;

    /**
     * Registered in onResume and unregistered in onPause, so chat broadcasts redraw the list only
     * while the screen is in the foreground; each redraw reruns getView, which reads the stored
     * badge count again.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creates an empty badge image sized by icon_badge_size, pins it to the right edge, centres it
     * vertically and adds it to the given cell layout. getView calls this once per newly inflated
     * cell and keeps the view in the holder, so recycled cells reuse the same badge.
     */
    private ImageView addBadgeView(RelativeLayout parent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView view = new ImageView(this);
        view.setVisibility(View.VISIBLE);
        int receiverNormalSize = (int) getResources().getDimension(R.dimen.icon_badge_size);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(receiverNormalSize, receiverNormalSize);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        view.setLayoutParams(params);
        parent.addView(view);

        return view;

    }

    /**
     * Sets a numeric badge drawable from the stored badge_notification count when it is above
     * zero, and hides the view otherwise. A positive count leaves visibility unchanged, so the
     * badge shows only if getView already made it visible for that row. Example: count 3 on a
     * feature 41 row shows 3, and count 0 hides every badge.
     */
    private void updateBadge(ImageView view) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pref.getInt("badge_notification", 0) > 0) {
            view.setImageDrawable(new
                    cn.nekocode.badge.BadgeDrawable.Builder()
                    .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                    .number(pref.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap)
                            , getResources().getDimensionPixelOffset(R.dimen.little_margin_gap)
                            , getResources().getDimensionPixelOffset(R.dimen.little_margin_gap)
                            , getResources().getDimensionPixelOffset(R.dimen.little_margin_gap)
                            , 0.0f)
                    .build()
            );
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true only when Google Play services report success. For an error the user can
     * resolve, it shows the library's dialog with request code 9000; for any other error it
     * finishes the activity. Both failure paths return false, so onCreate skips registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        int errorCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(errorCode)) {
                apiAvailability.getErrorDialog(this, errorCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Calls at once when CALL_PHONE is already granted; otherwise it asks with request code 9001
     * and the call continues in onRequestPermissionsResult. phoneNumber must already hold the tel:
     * URI before this runs.
     */
    private void requestCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            makeCall();
        }
    }

    /**
     * Continues for request code 9001 whatever the grant result; makeCall checks the permission
     * again and shows a toast if it is still not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == 9001) {
            makeCall();
        }
    }


    /**
     * Places a direct call to the tel: URI held in phoneNumber. Any exception, such as no activity
     * handling ACTION_CALL, is shown as the same toast instead of crashing.
     */
    private void makeCall() {
        try {
            Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            if (ActivityCompat.checkSelfPermission(SmartListRightMenuActivity.this,
                    Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(SmartListRightMenuActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();

                return;
            }
            startActivity(dial);

        } catch (Exception e) {
            Toast.makeText(SmartListRightMenuActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // The bitmap is stored on the shared app object as well as shown here. The status bar tint
        // needs API 21 and a loaded bitmap, and uses the bitmap's dominant colour darkened with
        // factor 0.3.
        app.backgroundBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        if (Build.VERSION.SDK_INT >= 21 && app.backgroundBitmap != null) {
            getWindow().setStatusBarColor(co.graphics.image.util.BitmapUtils.darkenColor(co.graphics.image.util.BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f));
        }
        screenImageView.setImageBitmap(app.backgroundBitmap);

        ImageView viewWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // A value of 1 hides the branding view; any other value shows it and makes a tap open a
        // fixed web address in the browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.appbuilder.example"));
                    startActivity(webIntent);
                }
            });
        }

        listView = (ListView) findViewById(R.id.listView);

        int type = app.themeConfig.channel.menuBackgroundActive;

        // setDivider resets the divider height, so the height is set after it; with no drawable,
        // the height of 1 leaves a one-pixel gap between rows.
        listView.setDivider(null);
        listView.setDividerHeight(1);

        // The adapter is created only here, so it stays null until this method runs; onResume
        // checks for that case.
        adapter = new MenuAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                TabItem item = adapter.getMenuItem(position);

                TabItem tabItem = item;
                // Feature 29 rows carry an action in tabParameter as JSON with a type and a value.
                // Each known type builds a different intent from the value, and an unknown type
                // does nothing. A JSON parse failure is only logged, so the tap is ignored.
                if (tabItem.tabFeature == 29) {
                    try {
                        JSONObject obj = new JSONObject(tabItem.tabParameter);
                        String actionValue = obj.optString("value");
                        logFirebaseEvent("ui_action", obj.optString("type"), actionValue);
                        // Stores the number as a tel: URI for makeCall, which may run only after
                        // the permission prompt returns. Example: value 5551234 becomes
                        // tel:5551234.
                        if (obj.optString("type").equals("calling")) {
                            phoneNumber = "tel:" + actionValue;
                            requestCallPermission();

                        } else if (obj.optString("type").equals("dial")) {

                            // ACTION_DIAL only opens the dialer with the number filled in, so this
                            // path needs no CALL_PHONE permission.
                            try {

                                String phone = "tel:" + actionValue;
                                Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(phone));
                                startActivity(dial);

                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }

                        } else if (obj.optString("type").equals("email")) {
                            // A mailto URI built from the value opens a chooser of apps that can
                            // send the email.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", actionValue, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));

                        } else if (obj.optString("type").equals("website")) {
                            // Opens the URL inside the app in WebsiteActivity, passing the row
                            // name as layout_name.
                            Intent intent = new Intent(SmartListRightMenuActivity.this, WebsiteActivity.class);

                            String url = actionValue;

                            intent.putExtra("website_url", url);

                            intent.putExtra("layout_name", item.tabName);
                            startActivity(intent);
                        } else if (obj.optString("type").equals("browser")) {

                            String url = actionValue;

                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(webIntent);
                        } else if (obj.optString("type").equals("line")) {

                            // The value becomes the last path segment of a fixed profile URL,
                            // which then opens in the browser.
                            String url = String.format("http://line.me/ti/p/%s", actionValue);

                            Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(url));
                            startActivity(webIntent);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Other rows launch a module activity named by layoutCode's comma-separated
                    // tokens: one token names the module, and the tokens after it are passed on as
                    // layout_code.
                    String[] tokens = item.layoutCode.split(",");
                    // when set, the layout name is the second token instead of the first
                    boolean isChecked = false;

                    // Category layouts set isChecked when tabParameter's category list has exactly
                    // one entry other than 0, or has no entries. Example: category 7 sets it,
                    // while 0 or 3,4 leaves it clear. A missing category key throws JSONException,
                    // which is only logged and leaves isChecked clear.
                    if (item.layoutCode.toLowerCase().contains("productcategory")
                            || item.layoutCode.toLowerCase().contains("informationcategory")
                            || item.layoutCode.toLowerCase().contains("ebookcategory")
                            || item.layoutCode.toLowerCase().contains("eventcategory")
                            || item.layoutCode.toLowerCase().contains("radiocategory")
                            || item.layoutCode.toLowerCase().contains("newscategory")
                            || item.layoutCode.toLowerCase().contains("locationcategory")
                            || item.layoutCode.toLowerCase().contains("contactuscategory")
                            || item.layoutCode.toLowerCase().contains("videocategory")
                            || item.layoutCode.toLowerCase().contains("pointcategory")) {
                        if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(tabItem.tabParameter);
                                String categories = obj.getString("category");
                                String tokens1[] = categories.split(",");
                                if ((tokens1.length == 1 && !tokens1[0].equals("0")) || tokens1.length == 0) {
                                    isChecked = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    } else if (item.layoutCode.toLowerCase().contains("letzqbranch")) {
                        // Without a logged-in member, the tap opens the member module instead and
                        // stops here.
                        if (ModuleResolver.currentMember == null) {
                            Intent intent = new Intent()
                                    .setClassName(SmartListRightMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        } else {
                            if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                                JSONObject obj = null;
                                try {
                                    // the branch list is read but does not change the layout index
                                    obj = new JSONObject(tabItem.tabParameter);
                                    String branches = obj.getString("branch");
                                    String tokens1[] = branches.split(",");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }

                    // Joins the tokens after the module name back together with commas. Example:
                    // ProductCategory,Product01,grid with isChecked set gives module Product01 and
                    // layout_code grid; with isChecked clear, it gives module ProductCategory and
                    // layout_code Product01,grid.
                    String layoutCode = "";
                    for (int i = (isChecked ? 1 : 0) + 1; i < tokens.length; i++) {
                        if (!layoutCode.equals("")) {
                            layoutCode += ",";
                        }
                        layoutCode += tokens[i];
                    }

                    if (tokens[isChecked ? 1 : 0].toLowerCase().equals("website")) {
                        try {
                            JSONObject obj = new JSONObject(tabItem.tabParameter);
                            boolean outside = obj.optInt("outside", 0) == 1;

                            if (outside) {

                                String url = obj.optString("url");
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(url));
                                startActivity(webIntent);

                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (tokens[isChecked ? 1 : 0].toLowerCase().equals("getpoint01")) {
                        // The getpoint01 module likewise needs a logged-in member and sends the
                        // user to the member screen without one.
                        if (ModuleResolver.currentMember == null) {
                            Intent intent = new Intent()
                                    .setClassName(SmartListRightMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        }
                    }
                    // ModuleResolver turns the module name plus Activity into a class name. The
                    // row name and the raw tabParameter travel along as extras.
                    Intent intent = new Intent()
                            .setClassName(SmartListRightMenuActivity.this, ModuleResolver.findModuleClass(tokens[isChecked ? 1 : 0] + "Activity"));
                    intent.putExtra("layout_code", layoutCode);
                    intent.putExtra("layout_name", item.tabName);
                    intent.putExtra("layout_param", tabItem.tabParameter);

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_smartlist_right);
        // appTitle holds the push sender id from the shared app object.
        appTitle = app.gcmSenderId;


        // The screen cannot be built without a loaded theme config, so this path restarts from the
        // splash screen and finishes. setupToolbar never runs here and the adapter stays null.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }


        // Must run before any findModuleClass call made from a row tap.
        ModuleResolver.init(this);

        // Registered with LocalBroadcastManager for the registrationComplete action in onResume.
        registrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        // Registration only starts when Google Play services are available. Otherwise
        // checkPlayServices has already shown a resolution dialog or finished the activity.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }


        // Runs last, after the theme config check above has passed and ModuleResolver is ready.
        setupToolbar();
    }

    @Override
    protected void onPause() {
        // Unregisters both receivers that onResume registered, each through the same manager that
        // registered it: the local one through LocalBroadcastManager and the chat one through the
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver, new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // Redraws the rows on return so badges pick up a count that changed while the screen was
        // paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        setAnalyticsScreen("Homepage");
    }

    /**
     * Adapter over app.themeConfig.primaryOptions that reads the shared list on each call and
     * keeps no copy of it, so changes to that list show on the next redraw.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private GradientDrawable cellBackground;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            if (SmartListRightMenuActivity.this.app.themeConfig.channel.menuBackgroundActive == 1) {
                // Turns an alpha fraction into two hex digits. Example: 0.5 times 255 is 127.5,
                // which rounds to 128 and gives 80. A one-digit result such as b is padded to 0b,
                // and values from 0.0 to 1.0 stay within two digits.
                String alpha = Integer.toHexString((int) Math.round(SmartListRightMenuActivity.this.app.themeConfig.channel.menuBackgroundAlpha * 255.0));
                if (alpha.length() == 0) {
                    alpha = "00";
                } else if (alpha.length() == 1) {
                    alpha = "0" + alpha;
                }

                // Color.parseColor then reads #AARRGGBB, so menuBackgroundColor is expected to be
                // six hex digits. Example: alpha 80 with FFFFFF gives #80FFFFFF. One drawable
                // instance is shared as the background of every inflated cell.
                String colorStr = "#" + alpha + SmartListRightMenuActivity.this.app.themeConfig.channel.menuBackgroundColor;

                cellBackground = new GradientDrawable();
                cellBackground.setColor(Color.parseColor(colorStr));
                cellBackground.setCornerRadius(8);

            }
        }

        public TabItem getMenuItem(int index) {

            return app.themeConfig.primaryOptions.get(index);
        }

        @Override
        public int getCount() {
            return app.themeConfig.primaryOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return getMenuItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Only a newly inflated cell gets its views looked up, a badge view added and its
            // background set; recycled cells reuse the holder from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_smartlist_right, parent, false);
                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rootView);

                holder.badgeView = addBadgeView(holder.rootLayout);

                if (SmartListRightMenuActivity.this.app.themeConfig.channel.menuBackgroundActive == 1) {
                    // setBackground exists only from API 16, so older devices use the older
                    // setBackgroundDrawable call.
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.rootLayout.setBackgroundDrawable(cellBackground);
                    } else {
                        holder.rootLayout.setBackground(cellBackground);
                    }
                } else {
                    holder.rootLayout.setBackgroundColor(Color.TRANSPARENT);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TabItem item = getMenuItem(position);

            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            holder.icon.setImageBitmap(co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + "/" + item.tabInactiveIcon));
            // Storing the holder here lets a later recycle of this cell read it back through
            // getTag.
            convertView.setTag(holder);
            // Visibility is reset first because a recycled cell keeps the previous row's state;
            // the feature codes below then decide whether the badge shows.
            holder.badgeView.setVisibility(View.GONE);
            if (item.tabFeature == 41) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else if (item.tabFeature == 18) {
                boolean isFoundViewType5 = false;
                for (int index = 0; index < app.themeConfig.secondaryOptions.size(); index++) {
                    isFoundViewType5 = app.themeConfig.secondaryOptions.get(index).tabFeature == 41;

                    if (isFoundViewType5) {
                        break;
                    }
                }
                if (isFoundViewType5) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }
            } else if (item.tabFeature == 10) {
                boolean isFoundViewType5 = false;
                List<TabItem> items = new ArrayList<>();
                try {
                    JSONObject paramObj = new JSONObject(item.tabParameter);
                    if (paramObj.has("category")) {

                        String categoryCode = paramObj.getString("category");

                        for (TabItem item1 : app.themeConfig.secondaryOptions) {
                            if (item1.groupName.equals(categoryCode)) {
                                items.add(item1);
                            }
                        }
                    } else {
                        items = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                for (int index = 0; index < items.size(); index++) {

                    isFoundViewType5 = items.get(index).tabFeature == 41;

                    if (isFoundViewType5) {
                        break;
                    }
                }
                if (isFoundViewType5) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the visibility rules, so a zero count still hides a badge they made
            // visible.
            updateBadge(holder.badgeView);

            return convertView;
        }


        /**
         * Caches one cell's views so a recycled cell skips findViewById and keeps the badge view
         * added to it.
         */
        private class ViewHolder {
            public TextView label;
            public ImageView icon;
            public RelativeLayout rootLayout;
            public ImageView badgeView;

        }
    }
}
