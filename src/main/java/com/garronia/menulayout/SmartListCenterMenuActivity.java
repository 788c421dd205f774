/*
 * Shows the app's top-level menu as a list of tabs over a background image and turns each tap into
 * an action. onCreate sends the user back to the splash screen when menu data is missing.
 * Otherwise it initialises ModuleResolver, checks Google Play services before starting GCM
 * registration, and calls setupToolbar, which builds the list and its click handling. The inner
 * MenuAdapter reads rows live from the shared app.themeConfig and decides for each row whether to show a
 * badge, using a count stored in default SharedPreferences. Receivers registered in onResume and
 * removed in onPause refresh the list on a chat broadcast, and phoneUri carries a number from a
 * tap through the permission request to callPhone.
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
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.model.TabItem;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;

import cn.nekocode.badge.BadgeDrawable;
import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state lives in the shared app object from AbstractActivity; this class keeps only the list
 * widgets, the receivers and the pending phone number.
 */
public class SmartListCenterMenuActivity extends AbstractActivity {

    private ListView listView;
    private MenuAdapter adapter;

    private BroadcastReceiver registrationReceiver;
    /**
     * Set just before requestCallPermission so that callPhone can use it, either at once or after
     * the permission dialog returns through onRequestPermissionsResult.
     */
    private String phoneUri;
    String appId;

    /**
     * Registered for "chat_broadcast_receiver" in onResume and unregistered in onPause; each
     * broadcast redraws the visible rows so their badges pick up the current count from
     * preferences.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creates one badge ImageView per inflated row, sized by icon_badge_size, pinned to the right
     * edge and centred vertically; getView calls it only when it inflates a new cell, so a
     * recycled row keeps reusing the same badge.
     */
    private ImageView addBadgeView(RelativeLayout rootView){

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        ImageView iv = new ImageView(this);
        iv.setVisibility(View.VISIBLE);

        int px = (int) getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(px, px);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        iv.setLayoutParams(params);

        rootView.addView(iv);

        return iv;
    }

    /**
     * Second stage of the badge decision: getView has already made the view visible or gone, and
     * this either draws the stored count or hides the view. It never sets VISIBLE, so a badge
     * shows only if getView chose it and the count is above zero; a count of 3 on a feature 41 row
     * draws 3, while a count of 0 hides it whatever the feature.
     */
    private void applyBadge(ImageView iv){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getInt("badge_notification", 0) > 0) {
            int px = getResources().getDimensionPixelOffset(R.dimen.little_margin_gap);

            iv.setImageDrawable(
                    new BadgeDrawable.Builder()
                            .type(BadgeDrawable.TYPE_NUMBER)
                            .number(sp.getInt("badge_notification", 0))
                            .padding(px, px, px, px, 0.0F)
                            .build()
            );
        } else {
            iv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when Google Play services report SUCCESS. A user-resolvable error shows
     * the library's dialog with request code 9000, and any other error finishes the activity; both
     * return false, so onCreate skips starting the registration service.
     */
    private boolean checkPlayServices() {
        int apiCheckStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (apiCheckStatus != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(apiCheckStatus)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, apiCheckStatus, 9000).show();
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

        // The background comes from the app's base path plus the configured image name; if loading
        // yields null, the status bar keeps its colour and the later setImageBitmap leaves the
        // view empty.
        ImageView ivScreenImage = (ImageView) findViewById(R.id.screenImageView);
        app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            // change status bar color
            if (app.backgroundBitmap != null) {
                getWindow().setStatusBarColor(BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3F));
            }
        }

        ImageView ivWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // A whiteLabel of 1 hides the link image, and INVISIBLE keeps its layout space; any other
        // value shows it and opens a fixed web address in the browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            ivWhiteLabel.setVisibility(View.INVISIBLE);
        } else {
            ivWhiteLabel.setVisibility(View.VISIBLE);
            ivWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(intent);
                }
            });
        }

        ivScreenImage.setImageBitmap(app.backgroundBitmap);

        listView = (ListView) findViewById(R.id.listView);
        int style = app.themeConfig.channel.menuBackgroundActive;

        listView.setDivider(null);
        listView.setDividerHeight(1);

        // The adapter reads app.themeConfig directly, and onCreate's null check before setupToolbar
        // guarantees it is present.
        adapter = new MenuAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into app.themeConfig.primaryOptions, the same list the adapter displays.
                TabItem tabItem = adapter.getItemAt(position);

                // Feature 29 rows are direct actions described by tabParameter JSON with "type"
                // and "value"; every other row opens a module activity. A parse failure is printed
                // and the tap does nothing.
                if (tabItem.tabFeature == 29) {
                    try {
                        JSONObject jsonParam = new JSONObject(tabItem.tabParameter);
                        String param = jsonParam.optString("value");

                        // Logged before branching, so every feature 29 tap is recorded even when
                        // its type matches none of the cases below.
                        logFirebaseEvent("ui_action", jsonParam.optString("type"), param);

                        if (jsonParam.optString("type").equals("calling")) {
                            // Kept in a field rather than passed along, because the permission
                            // result arrives later in a separate callback.
                            phoneUri = "tel:" + param;
                            requestCallPermission();
                        } else if (jsonParam.optString("type").equals("dial")) {
                            // ACTION_DIAL needs no permission, but startActivity throws when no
                            // app handles it, and that becomes a toast.
                            try {
                                Uri uri = Uri.parse("tel:" + param);
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (jsonParam.optString("type").equals("email")) {
                            // Uri.fromParts builds a mailto URI from the address, and the chooser
                            // lets the user pick the mail app.
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", param, null));
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        } else if (jsonParam.optString("type").equals("website")) {
                            // Stays inside the app: WebsiteActivity receives the value as
                            // website_url and the row's name as layout_name.
                            Intent intent = new Intent(SmartListCenterMenuActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", param);
                            intent.putExtra("layout_name", tabItem.tabName);

                            SmartListCenterMenuActivity.this.startActivity(intent);
                        } else if (jsonParam.optString("type").equals("browser")) {
                            if (!param.startsWith("http")) {
                                param = "http://" + param;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(param));
                            startActivity(intent);
                        } else if (jsonParam.optString("type").equals("line")) {
                            // http://line.me/ti/p/%40ABC123

                            String uri = String.format("http://line.me/ti/p/%s", param);
                            // The value is inserted into a fixed profile address with
                            // String.format and opened by whatever app handles that URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // layoutCode is a comma-separated chain of module names; the entry chosen
                    // below becomes the activity to open, and the entries after it are passed on
                    // as layout_code.
                    String[] appLayoutName = tabItem.layoutCode.split(",");
                    boolean show_tab0 = false;
                    try {
                        // For category modules the tab parameter can pin one category, and then
                        // the category-list entry of the chain is skipped.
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
                                JSONObject jsonParam = new JSONObject(tabItem.tabParameter);
                                // Categories "5" give ["5"] and set show_tab0, while "0" or "3,7"
                                // leave it false. "".split(",") yields [""], length 1 and not "0",
                                // so an empty category also sets it. getString throws when
                                // "category" is missing, which lands in the catch with show_tab0
                                // still false.
                                String[] categories = jsonParam.getString("category").split(",");
                                // a single, specific category skips the first layout code
                                if ((categories.length == 1 && !categories[0].equals("0"))
                                        || categories.length == 0) {
                                    show_tab0 = true;
                                }
                            }
                        } else if (tabItem.layoutCode.toLowerCase().contains("letzqbranch")) {
                            // Without ModuleResolver.currentMember the tap goes to the member screen, and
                            // return drops the normal route.
                            if (ModuleResolver.currentMember == null) {
                                Intent intent = new Intent().setClassName(SmartListCenterMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                                intent.putExtra("layout_name", "Member");
                                startActivity(intent);
                                return;
                            }
                            if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                                // the branch list is parsed but does not change the route
                                new JSONObject(tabItem.tabParameter).getString("branch").split(",");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String nextParam = "";
                    // Worked example: "NewsCategory,B,C" with show_tab0 true opens B and passes
                    // "C"; with it false it opens NewsCategory and passes "B,C". A chain with a
                    // single entry passes an empty string.
                    for (int i = (show_tab0 ? 1 : 0) + 1; i < appLayoutName.length; i++) {
                        if (!nextParam.equals("")) {
                            nextParam += ",";
                        }
                        nextParam += appLayoutName[i];
                    }

                    if (appLayoutName[(show_tab0 ? 1 : 0)].toLowerCase().equals("website")) {
                        try {
                            JSONObject jsonParam = new JSONObject(tabItem.tabParameter);
                            if (jsonParam.optInt("outside", 0) == 1) {
                                String uri = jsonParam.optString("url");
                                if (!uri.startsWith("http")) {
                                    uri = "http://" + uri;
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (appLayoutName[(show_tab0 ? 1 : 0)].toLowerCase().equals("getpoint01") && ModuleResolver.currentMember == null) {
                        Intent intent = new Intent().setClassName(SmartListCenterMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);
                        return;
                    }
                    // ModuleResolver turns the chosen layout name plus "Activity" into a class
                    // name; layout_param hands over the raw tabParameter so the module can read
                    // its own settings.
                    Intent intent = new Intent().setClassName(SmartListCenterMenuActivity.this, ModuleResolver.findModuleClass(appLayoutName[(show_tab0 ? 1 : 0)] + "Activity"));
                    intent.putExtra("layout_code", nextParam);
                    intent.putExtra("layout_name", tabItem.tabName);
                    intent.putExtra("layout_param", tabItem.tabParameter);

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Request code 9001 ties the dialog's answer back to onRequestPermissionsResult.
     */
    private void requestCallPermission() {
        int hasPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 9001);
        } else {
            callPhone();
        }
    }

    /**
     * Reached both directly and after the dialog, so it checks the permission again:
     * onRequestPermissionsResult calls it whatever the user chose, and a denial ends here as a
     * toast. Any exception from building or starting the call intent gives the same toast.
     */
    private void callPhone() {
        try {

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
            int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
            } else {
                startActivity(intent);
            }

        } catch (Exception e) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Order matters: the menu check runs before anything reads app.themeConfig, ModuleResolver.init comes
     * before setupToolbar because its click handler resolves module classes, and setupToolbar runs
     * last because it needs the content view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menulayout_smartlist_center);

        appId = app.gcmSenderId;
        // Missing menu data sends the user to the splash screen, and finish followed by return
        // stops this screen from building a list over null data.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);

            finish();
            return;
        }

        ModuleResolver.init(this);

        // Created here but registered only while the activity is resumed, on the local broadcast
        // manager for "registrationComplete".
        registrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
            }
        };

        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setupToolbar();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume so neither receiver outlives the visible period; each receiver is
        // removed from the same registry it was added to, the local one for registration and the
        // global one for chat.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 9001 is handled; the grant results are not read here because callPhone
        // checks the permission itself.
        switch (requestCode) {
            case 9001: {
                callPhone();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // adapter is null if onCreate left early for the splash screen; otherwise the rows are
        // redrawn so badge counts that changed while paused show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setAnalyticsScreen("Homepage");
    }

    /**
     * Reads its rows live from app.themeConfig.primaryOptions instead of copying them, so notifyDataSetChanged
     * alone refreshes it after the shared menu or the badge count changes.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Built only in mode 1, and this single drawable instance becomes the background of every
         * row.
         */
        private GradientDrawable background;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            if (app.themeConfig.channel.menuBackgroundActive == 1) {
                // Worked example: alpha 0.5 rounds to 128, which is hex "80"; alpha 0.02 rounds to
                // 5, hex "5", which is padded to "05". colorHex must then supply six hex digits so
                // that Color.parseColor can read #AARRGGBB.
                String alphaHex = Integer.toHexString((int) Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0));
                if (alphaHex.length() == 0) {
                    alphaHex = "00";
                } else if (alphaHex.length() == 1) {
                    alphaHex = "0" + alphaHex;
                }

                String colorHex = "#" + alphaHex + app.themeConfig.channel.menuBackgroundColor;

                background = new GradientDrawable();
                background.setColor(Color.parseColor(colorHex));
                background.setCornerRadius(8);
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
            // Every row reports id 0, so the click handler works from position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Holder reuse: the holder is built and the badge added only for a new cell, and a
            // recycled cell gets its holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_smartlist_right, parent, false);

                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.rootView = (RelativeLayout)convertView.findViewById(R.id.rootView);
                holder.badge = addBadgeView(holder.rootView);

                // Mode 1 gives each row the rounded, translucent drawable; other modes leave the
                // row transparent over the screen image.
                if (app.themeConfig.channel.menuBackgroundActive == 1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        //noinspection deprecation
                        holder.rootView.setBackgroundDrawable(background);
                    } else {
                        holder.rootView.setBackground(background);
                    }
                } else {
                    holder.rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            TabItem tabItem = getItemAt(position);
            holder.label.setText(tabItem.tabName);
            holder.label.setTextColor(app.headerColor);

            // The icon is loaded from disk on every bind, recycled rows included.
            holder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + "/" + tabItem.tabInactiveIcon));
            convertView.setTag(holder);

            // Reset first because a recycled row may still carry the previous row's badge
            // visibility.
            holder.badge.setVisibility(View.GONE);
            if (tabItem.tabFeature == 41) {
                holder.badge.setVisibility(View.VISIBLE);
            } else if (tabItem.tabFeature == 18) {
                // Feature 18 shows the badge if any entry in app.themeConfig.secondaryOptions is feature 41; the
                // loop stops at the first match, so b records whether one was found.
                boolean b = false;
                for(int i=0;i<app.themeConfig.secondaryOptions.size();i++){
                    b = app.themeConfig.secondaryOptions.get(i).tabFeature == 41;

                    if(b){
                        break;
                    }
                }
                if(b){
                    holder.badge.setVisibility(View.VISIBLE);
                }
            } else if (tabItem.tabFeature == 10){
                // Feature 10 limits the search to tabs whose groupName equals the "category"
                // parameter, or uses all tabs when there is none; a parse error leaves the list
                // empty, so the badge stays hidden.
                List<TabItem> allTabs = new ArrayList<>();
                try {
                    JSONObject jsonParam = new JSONObject(tabItem.tabParameter);
                    if(jsonParam.has("category")) {
                        String category = jsonParam.getString("category");

                        for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                            TabItem ti = app.themeConfig.secondaryOptions.get(i);
                            if (ti.groupName.equals(category)) {
                                allTabs.add(ti);
                            }
                        }
                    }else{
                        allTabs = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean b = false;
                for(int i=0;i<allTabs.size();i++){
                    b = allTabs.get(i).tabFeature == 41;

                    if(b){
                        break;
                    }
                }
                if(b){
                    holder.badge.setVisibility(View.VISIBLE);
                }
            }

            // Runs last so that the stored count can still hide a badge chosen above.
            applyBadge(holder.badge);

            return convertView;
        }

        /**
         * Cached on each inflated cell through setTag; badge is the view added by addBadgeView,
         * not one found in the layout.
         */
        private class ViewHolder {
            public RelativeLayout rootView;
            public TextView label;
            public ImageView icon;
            public ImageView badge;
        }
    }
}
