/*
 * Shows the theme's primary options as a grid of menu cells and turns a tap into either a direct
 * action or a screen launch. onCreate checks that the theme config is complete and then calls
 * setupToolbar. That method sets the background image and status bar colour, creates MenuAdapter
 * and installs the click handler. The click handler reads the item's JSON parameter to run a call,
 * dial, e-mail, website, browser or line action, sends guests to the member screen, or resolves an
 * activity from the layout code chain. Cells carry a chat badge whose count comes from shared
 * preferences and is redrawn whenever the chat broadcast arrives or the screen resumes.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.nekocode.badge.BadgeDrawable;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultipleColumnListMenuActivity extends AbstractActivity {

    private GridView gridView;
    private MenuAdapter adapter;
    String appName;
    /**
     * Refreshes the grid on each chat broadcast so getView rebuilds the badges. It is registered
     * in onResume and removed in onPause, and adapter is created by setupToolbar, which onCreate
     * runs first.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };
    private BroadcastReceiver tokenReceiver;

    /**
     * Adds a badge view sized by icon_badge_size at the right edge of the cell, vertically
     * centred. It is called only for newly inflated cells, so recycled cells keep their badge.
     */
    private ImageView addBadgeView(RelativeLayout rootView) {

        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(MultipleColumnListMenuActivity.this);
        ImageView badgeImage = new ImageView(MultipleColumnListMenuActivity.this);
        // add badge image
        badgeImage.setVisibility(View.VISIBLE);
        int dimension = (int) getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dimension, dimension);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        badgeImage.setLayoutParams(layoutParams);
        rootView.addView(badgeImage);
        return badgeImage;
    }

    /**
     * Shows the badge_notification preference as a number badge when it is above 0, and hides the
     * badge when it is 0 or unset. This runs after getView sets visibility, so a zero count always
     * ends hidden.
     */
    private void setBadge(ImageView badgeImage) {

        //refresh badge
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(MultipleColumnListMenuActivity.this);
        if (sharedPreferences.getInt("badge_notification", 0) > 0) {

            badgeImage.setImageDrawable(new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_NUMBER)
                    .number(sharedPreferences.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            0f)
                    .build());

        } else {

            badgeImage.setVisibility(View.GONE);

        }

    }

    /**
     * Returns true only when Play services are available. Otherwise it shows the resolvable-error
     * dialog with request code 9000 or finishes the activity, and returns false so registration is
     * skipped.
     */
    private boolean checkPlayServices(){
        //check google play service first
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS) {
            if(GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, status, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Calls at once when CALL_PHONE is already granted. Otherwise it requests the permission with
     * code 9001, and onRequestPermissionsResult calls dialPhone for that code.
     */
    private void checkCallPermission()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        }
        else
        {
            dialPhone();
        }
    }


    /**
     * Holds the tel: URI set by the click handler before checkCallPermission, because dialPhone
     * may run later from the permission callback.
     */
    private String phoneNumber;
    private void dialPhone()
    {
        try {
            Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            // Checked again because dialPhone also runs after the permission prompt whether it was
            // granted or denied; a denial shows the toast instead of placing the call.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
            } else {
                startActivity(dialIntent);
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the whole screen beyond the toolbar and reads app.themeConfig.channel and
     * app.shopInfo, so it must run after the splash check in onCreate.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);

        app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        // On Lollipop and later, the dominant colour of the content image, darkened by 0.3,
        // becomes the status bar colour; a missing image leaves the status bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (app.backgroundBitmap != null) {
                int darkColor = BitmapUtils.darkenColor(BitmapUtils.getDominantColor(this.app.backgroundBitmap), 0.3f);
                getWindow().setStatusBarColor(darkColor);
            }
        }

        ImageView viewWhiteLabel = (ImageView)findViewById(R.id.viewWhiteLabel);

        // isWhiteLabel 1 hides the white-label image; any other value shows it and makes it open a
        // fixed web address.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        }
        else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
                    startActivity(browserIntent);
                }
            });

        }
        screenImageView.setImageBitmap(app.backgroundBitmap);

        gridView = (GridView) findViewById(R.id.gridView);

        adapter = new MenuAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                TabItem tabItem = adapter.getMenuItem(position);

                // direct action item: call, dial, e-mail, website, browser or LINE
                if (tabItem.tabFeature == 29) {

                    try {
                        JSONObject param = new JSONObject(tabItem.tabParameter);
                        // optString does not throw on a missing key, so an absent or unknown type
                        // matches no branch and only the event is logged.
                        String value = param.optString("value");

                        logFirebaseEvent("ui_action", param.optString("type"), value);

                        if (param.optString("type").equals("calling")) {

                            //call phone
                            String phoneNumber = "tel:" + value;
                            // Stored in the field before the permission check, since the call may
                            // be placed later from the permission callback.
                            MultipleColumnListMenuActivity.this.phoneNumber = phoneNumber;
                            checkCallPermission();
                        }
                        else if (param.optString("type").equals("dial")) {
                            String phoneNumber = "tel:" + value;
                            try {

                                // ACTION_DIAL only opens the dialer with the number filled in and
                                // needs no CALL_PHONE permission, unlike the calling branch.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                                startActivity(dialIntent);
                            }
                            catch (Exception ex) {

                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        }
                        else if (param.optString("type").equals("email")) {

                            Intent emailToIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailToIntent, "Send email..."));
                        }
                        else if (param.optString("type").equals("website")) {

                            Intent intent = new Intent(MultipleColumnListMenuActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", value);
                            intent.putExtra("layout_name", tabItem.tabName);
                            startActivity(intent);
                        }
                        else if (param.optString("type").equals("browser")) {

                            if (!value.startsWith("http")) {

                                value = "http://" + value;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                            startActivity(browserIntent);
                        }
                        else if (param.optString("type").equals("line")) {

                            // The value is inserted into a fixed profile address and opened in the
                            // browser.
                            String lineURL = String.format("http://line.me/ti/p/%s", value);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineURL));
                            startActivity(browserIntent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Direct action items never open a module screen, so the handler stops here
                    // even when the parameter failed to parse.
                    return;
                }

                // Same layout code chain as the tab screen: pos picks the code to open and the
                // codes after it become layout_code.
                String[] listLayoutCode = tabItem.layoutCode.split(",");
                int pos = 0;
                // Example: with one of these category codes, the parameter {"category":"5"} sets
                // pos to 1, while {"category":"0"} or {"category":"5,7"} keeps pos at 0.
                if (tabItem.layoutCode.toLowerCase().contains("productcategory") || tabItem.layoutCode.toLowerCase().contains("informationcategory") || tabItem.layoutCode.toLowerCase().contains("ebookcategory") || tabItem.layoutCode.toLowerCase().contains("eventcategory") || tabItem.layoutCode.toLowerCase().contains("radiocategory") || tabItem.layoutCode.toLowerCase().contains("newscategory") || tabItem.layoutCode.toLowerCase().contains("locationcategory") || tabItem.layoutCode.toLowerCase().contains("contactuscategory") || tabItem.layoutCode.toLowerCase().contains("videocategory") || tabItem.layoutCode.toLowerCase().contains("pointcategory")){

                    if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                        try {
                            JSONObject param = new JSONObject(tabItem.tabParameter);
                            String groupName = param.getString("category");
                            String[] groupNames = groupName.split(",");
                            // a single selected category skips the category screen
                            if ((groupNames.length == 1 && !groupNames[0].equals("0")) || groupNames.length == 0)
                                pos = 1;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if(tabItem.layoutCode.toLowerCase().contains("letzqbranch")){

                    // A guest, meaning no current member, is sent to the member screen and the tap
                    // ends there; a member continues with pos 0.
                    if (ModuleResolver.currentMember == null) {

                        Intent intent = new Intent().setClassName(MultipleColumnListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);

                        return;
                    }

                    if (tabItem.tabParameter != null && !tabItem.tabParameter.equals("")) {
                        try {
                            JSONObject param = new JSONObject(tabItem.tabParameter);
                            String branch = param.getString("branch");
                            String[] branches = branch.split(",");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                String processParam = "";
                // Example: codes "A,B,C" with pos 1 open BActivity and pass "C"; with pos 0 they
                // open AActivity and pass "B,C".
                for (int i = pos+1, _length=listLayoutCode.length; i < _length; i++) {
                    if (!processParam.equals(""))
                        processParam += ",";

                    processParam += listLayoutCode[i];
                }

                // For a website code, outside 1 in the parameter opens url in the external browser
                // and returns. Any other value, or a parse failure, falls through to the in-app
                // screen below.
                if(listLayoutCode[pos].toLowerCase().equals("website")){

                    try {
                        JSONObject param = new JSONObject(tabItem.tabParameter);
                        if(param.optInt("outside",0) == 1)
                        {
                            String url = param.optString("url");
                            if (!url.startsWith("http")) {

                                url = "http://" + url;
                            }

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                            return;


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else if (listLayoutCode[pos].toLowerCase().equals("getpoint01")){
                    //gotta check if already login, if already login or not support member then go to point info
                    if (ModuleResolver.currentMember == null) {

                        Intent intent = new Intent().setClassName(MultipleColumnListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);

                        return;
                    }

                }
                // The class name is the code at pos plus "Activity", resolved through
                // ModuleResolver.
                Intent intent = new Intent().setClassName(MultipleColumnListMenuActivity.this, ModuleResolver.findModuleClass(listLayoutCode[pos] + "Activity"));
                intent.putExtra("layout_code", processParam);
                intent.putExtra("layout_name", tabItem.tabName);
                intent.putExtra("layout_param", tabItem.tabParameter);

                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_multiple_column_list);

        appName = app.gcmSenderId;

        // Checked before anything reads the theme config, including ModuleResolver setup,
        // setupToolbar and the adapter.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null){

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;

        }

        ModuleResolver.init(this);


        tokenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);

            }
        };

        // The registration service is started only when Play services are available.
        if(checkPlayServices())
        {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setupToolbar();
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        // chatReceiver is registered on the context, not through LocalBroadcastManager, so it is
        // removed the same way to match onResume.
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 9001 is handled; dialPhone re-checks the permission itself, so a
        // denial ends in the toast.
        switch(requestCode) {
            case 9001: {
                dialPhone();
                return;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // Redrawing on resume makes every cell read the badge count from preferences again, in
        // case it changed while paused.
        if (adapter != null)
            adapter.notifyDataSetChanged();

        setAnalyticsScreen("Homepage");
    }

    /**
     * Adapts app.themeConfig.primaryOptions directly, so grid positions and the click handler's
     * getMenuItem refer to the same list.
     */
    private class MenuAdapter extends BaseAdapter {

        private class ViewHolder {
            public TextView label;
            public ImageView icon;
            public ImageView badge;
            public RelativeLayout rootView;
        }

        private LayoutInflater inflater;

        public MenuAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public TabItem getMenuItem(int position) {
            return app.themeConfig.primaryOptions.get(position);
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
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new cell gets its views, badge and background once; a recycled cell takes its
            // holder from the tag, which is set below in both cases.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_textlist, parent, false);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rootView);
                holder.badge = addBadgeView(holder.rootView);
                if (app.themeConfig.channel.menuBackgroundActive == 1) {

                    // menuBackgroundAlpha is a fraction turned into a two-digit hex alpha: 0.5
                    // rounds to 128, giving "80", and 0.02 gives 5, padded to "05". The result
                    // goes between # and menuBackgroundColor.
                    String hex = Integer.toHexString((int) Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255d));
                    if (hex.length() == 0)
                        hex = "00";
                    else if (hex.length() == 1)
                        hex = "0" + hex;
                    String color = "#" + hex + app.themeConfig.channel.menuBackgroundColor;
                    holder.rootView.setBackgroundColor(Color.parseColor(color));;
                } else {

                    // Colour 0 is fully transparent, so the screen image behind the grid shows
                    // through.
                    holder.rootView.setBackgroundColor(0);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Label, colour and icon are set on every call because recycled cells still carry the
            // previous item's values; the icon file is loaded from storage each time.
            TabItem tabItem = getMenuItem(position);
            holder.label.setText(tabItem.tabName);
            holder.label.setTextColor(app.headerColor);
            holder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + "/" + tabItem.tabInactiveIcon));

            convertView.setTag(holder);

            // The badge starts hidden and is shown only for a chat item, or for a menu item whose
            // options include a chat item; setBadge then fills in the count or hides it again.
            holder.badge.setVisibility(View.GONE);

            // 41: chat item, 18: menu list, 10: grouped menu
            if (tabItem.tabFeature == 41) {

                holder.badge.setVisibility(View.VISIBLE);
            }
            else if (tabItem.tabFeature == 18){

                boolean haveChatEnable = false;
                // A menu list item checks every secondary option for a chat item and stops at the
                // first one found.
                for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {

                    haveChatEnable = (app.themeConfig.secondaryOptions.get(i).tabFeature == 41);
                    if (haveChatEnable) {

                        break;
                    }
                }

                if (haveChatEnable) {

                    holder.badge.setVisibility(View.VISIBLE);
                }

            }
            else if (tabItem.tabFeature == 10){

                // With a category key, only secondary options whose groupName equals it are
                // checked; without one, all are. If the parameter is not JSON, the list stays
                // empty and no badge is shown.
                List<TabItem> tabItems = new ArrayList<TabItem>();

                try {
                    JSONObject param = new JSONObject(tabItem.tabParameter);
                    if (param.has("category")) {

                        String categoryName = param.getString("category");
                        for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {

                            TabItem menuItem = app.themeConfig.secondaryOptions.get(i);
                            if (menuItem.groupName.equals(categoryName)) {
                                tabItems.add(menuItem);
                            }
                        }
                    }
                    else
                        tabItems = app.themeConfig.secondaryOptions;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                boolean haveChatEnable = false;
                for (int i = 0; i < tabItems.size(); i++) {

                    haveChatEnable = (tabItems.get(i).tabFeature == 41);
                    if (haveChatEnable) {

                        break;
                    }
                }

                if (haveChatEnable) {

                    holder.badge.setVisibility(View.VISIBLE);
                }

            }
            setBadge(holder.badge);
            return convertView;
        }
    }
}
