/*
 * Shows the home menu as a list built from the app's theme configuration and sends each tapped
 * entry to a module screen, an external intent or a phone call. onCreate goes to the splash screen
 * when theme data is missing. Otherwise it starts push registration after a Play Services check
 * and calls setupToolbar, which loads the background, builds the MenuAdapter and installs the
 * click handler. The adapter decides per row whether to show a badge. onResume and onPause
 * register and unregister the receivers that trigger redraws, and phoneUri carries a number from
 * the click handler to callPhone.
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

public class SmartListMenuActivity extends AbstractActivity {
    String title;
    private ListView listView;
    private MenuAdapter adapter;


    /**
     * Redraws every row when a "chat_broadcast_receiver" broadcast arrives, so getView runs again
     * and each badge re-reads the stored count and the secondary options. It is registered in
     * onResume and unregistered in onPause, so it only reacts while the screen is in the
     * foreground.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Creates the badge image for a freshly inflated row. It is a square whose side comes from
     * icon_badge_size, placed left of the row's imgItem view, centred vertically and added to the
     * given layout. It is called once per new row view, and recycled rows reach the same image
     * through their ViewHolder.
     */
    private ImageView addBadgeView(RelativeLayout root) {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        ImageView imageView = new ImageView(this);

        int side = (int)getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(side, side);
        params.addRule(RelativeLayout.LEFT_OF, R.id.imgItem);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setLayoutParams(params);
        root.addView(imageView);

        return imageView;

    }

    /**
     * Sets the badge content from the "badge_notification" count in default shared preferences.
     * With a count of 3 the image gets a numeric BadgeDrawable showing 3, padded by
     * little_margin_gap on each side. With 0 or no stored value the image is hidden. This method
     * never makes the badge visible itself, so a row shows a badge only when getView made it
     * visible and the count is above zero.
     */
    private void setBadge(ImageView imageView) {

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

        if (p.getInt("badge_notification", 0) > 0) {
            imageView.setImageDrawable(new cn.nekocode.badge.BadgeDrawable.Builder()
                            .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                            .number(p.getInt("badge_notification", 0))
                            .padding(
                                    getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                                    getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                                    getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                                    getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                                    0.0f)
                            .build()
            );
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies rows for app.themeConfig.primaryOptions and reads the list on every call, so
     * notifyDataSetChanged picks up its current contents.
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Built once in the constructor and set on every row, so all rows share one drawable
         * instance. It stays null when menu backgrounds are off.
         */
        private GradientDrawable cellBackground;


        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);

            // Builds the colour string "#AARRGGBB" from the alpha fraction and the configured
            // colour, so menuBackgroundColor must hold the six RRGGBB hex digits for
            // Color.parseColor to accept it. Example: alpha 0.5 gives round(127.5) = 128, which is
            // hex "80", so the string is "#80" followed by the colour. Alpha 0.02 gives 5, hex
            // "5", which is padded to "05" so the alpha stays two digits.
            if (app.themeConfig.channel.menuBackgroundActive == 1) {
                String hex = Integer.toHexString( (int)(Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255.0)) );
                if (hex.length() == 0) hex = "00";
                else if (hex.length() == 1)  hex = "0" + hex;
                String str = "#" + hex + app.themeConfig.channel.menuBackgroundColor;
                cellBackground = new GradientDrawable();
                cellBackground.setColor(Color.parseColor(str));
                cellBackground.setCornerRadius(8);
            }
        }

        public TabItem getMenuItem(int position)
        {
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


        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A new view is inflated and wired up only when convertView is
            // null; otherwise the holder saved in the view's tag is reused.
            final ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_smartlist, parent, false);
                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.rootView);
                holder.badgeView = addBadgeView(holder.rootLayout);

                // The background is applied only on inflation because it is the same for every
                // row. setBackgroundDrawable is used below API 16, where setBackground does not
                // exist. With backgrounds off the row gets colour 0, which is fully transparent.
                if (app.themeConfig.channel.menuBackgroundActive == 1) {
                    if (Build.VERSION.SDK_INT < 16) {
                        holder.rootLayout.setBackgroundDrawable(cellBackground);
                    } else {
                        holder.rootLayout.setBackground(cellBackground);
                    }

                } else {
                    holder.rootLayout.setBackgroundColor(0);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TabItem m = getMenuItem(position);
            holder.label.setText(m.tabName);
            holder.label.setTextColor(app.headerColor);


            convertView.setTag(holder);

            // Reset to hidden first because a recycled view may still carry the visibility of the
            // row it showed before. The branches below only ever turn it on.
            holder.badgeView.setVisibility(View.GONE);

            // Feature 41 rows show the badge directly. Feature 18 rows show it when any secondary
            // option has feature 41. The loop stops at the first match, so the flag ends true only
            // in that case.
            if (m.tabFeature == 41) {
                holder.badgeView.setVisibility(View.VISIBLE);
            } else if (m.tabFeature == 18) {

                boolean hasNonSeenChats = false;
                for (int i=0; i<app.themeConfig.secondaryOptions.size(); i++) {
                    TabItem subItem = app.themeConfig.secondaryOptions.get(i);
                    if (subItem.tabFeature == 41) {
                        hasNonSeenChats = true;
                    } else {
                        hasNonSeenChats = false;
                    }

                    if (hasNonSeenChats) break;
                }

                if (hasNonSeenChats) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }


            } else if (m.tabFeature == 10) {

                // For feature 10 the candidates are the secondary options whose groupName equals
                // the "category" value in tabParameter, or all secondary options when that key is
                // absent. If tabParameter is not valid JSON the list stays empty and no badge is
                // shown. Example: category "news" keeps only items grouped "news", and the badge
                // shows if one of them has feature 41.
                List<TabItem> tmpItems = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(m.tabParameter);
                    if (json.has("category")) {
                        String category = json.getString("category");

                        for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                            TabItem c = app.themeConfig.secondaryOptions.get(i);
                            if (c.groupName.equals(category)) {
                                tmpItems.add(c);
                            }
                        }
                    } else {
                        tmpItems = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                boolean hasNonSeenChats = false;
                for (int i=0; i<tmpItems.size(); i++) {
                    TabItem subItem = tmpItems.get(i);
                    if (subItem.tabFeature == 41) {
                        hasNonSeenChats = true;
                    } else {
                        hasNonSeenChats = false;
                    }

                    if (hasNonSeenChats) break;
                }

                if (hasNonSeenChats) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }
            }

            // Runs after the visibility choice. It fills in the count, or hides the badge when the
            // stored count is zero, so both conditions must hold for the badge to appear.
            setBadge(holder.badgeView);

            return convertView;
        }

        private class ViewHolder {
            public TextView label;
            public ImageView badgeView;
            public RelativeLayout rootLayout;

        }
    }

    private BroadcastReceiver tokenReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_smartlist);

        this.title = app.gcmSenderId;

        // Without theme data the screen cannot build its list, so it restarts at SplashActivity
        // and returns before ModuleResolver, push registration and setupToolbar run. The adapter
        // then stays null, which onResume checks for.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // ModuleResolver is initialised here, before the click handler uses findModuleClass to
        // turn layout codes into activity class names.
        ModuleResolver.init(this);

        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        // Registration starts only when Play Services is usable. When it is not, checkPlayServices
        // may show a fix dialog or close the screen instead.
        if (checkPlayServices() == true) {
            Intent intentToGcm = new Intent(this, RegistrationIntentService.class);
            startService(intentToGcm);
        }

        setupToolbar();

    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();


        ImageView screenImageView = (ImageView)findViewById(R.id.screenImageView);

        // The background bitmap is read from the app's storage path using the channel's
        // contentImage name and stored on app. On Lollipop and later the status bar takes the
        // image's dominant colour darkened by 0.3. If loading yields null, the status bar is left
        // unchanged.
        app.backgroundBitmap = co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && app.backgroundBitmap != null) {
            getWindow().setStatusBarColor(co.graphics.image.util.BitmapUtils.darkenColor(co.graphics.image.util.BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f));
        }

        ImageView viewWhiteLabel = (ImageView)findViewById(R.id.viewWhiteLabel);
        // White-label apps hide this view. Other apps show it as a link that opens a fixed website
        // in the browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
                    startActivity(intent);
                }
            });
        }


        screenImageView.setImageBitmap(app.backgroundBitmap);

        // Setup listview

        listView = (ListView) findViewById(R.id.listView);

        int dataStyle = app.themeConfig.channel.menuBackgroundActive;

        listView.setDivider(null);
        listView.setDividerHeight(1);

        // The adapter is created here rather than in onCreate, so it exists only after
        // setupToolbar has run.
        adapter = new MenuAdapter(this);
        listView.setAdapter(adapter);

        // Taps follow one of two paths. Feature 29 entries run a contact action chosen by the
        // "type" field of their tabParameter and then return. Every other entry is resolved from
        // its comma-separated layoutCode into a module activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                TabItem item = adapter.getMenuItem(position);

                if (item.tabFeature == 29) {
                    try {
                        JSONObject json = new JSONObject(item.tabParameter);
                        String value = json.optString("value");

                        logFirebaseEvent("ui_action", json.optString("type"), value);

                        // "calling" places the call directly and needs the CALL_PHONE permission,
                        // so the number is kept in phoneUri for callPhone, which runs now or after
                        // the permission result. "dial" only opens the dialler and needs no
                        // permission.
                        if (json.optString("type").equals("calling")) {
                            phoneUri = "tel:" + value;
                            requestCallPermission();
                        } else if (json.optString("type").equals("dial")) {
                            try
                            {
                                String uri = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                Toast toast = Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else if (json.optString("type").equals("email")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } else if (json.optString("type").equals("website")) {

                            Intent intent = new Intent(SmartListMenuActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", value);
                            intent.putExtra("layout_name", item.tabName);
                            startActivity(intent);
                        } else if (json.optString("type").equals("browser")) {

                            String url = value;
                            if (!url.startsWith("http")) {
                                url = "http://" + value;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else if (json.optString("type").equals("line")) {

                            Uri uri = Uri.parse(String.format("http://line.me/ti/p/%s", value));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }


                // startIndex picks which segment of layoutCode names the module. The segments
                // after it are joined back into param and passed on as "layout_code".
                String[] arr = item.layoutCode.split(",");
                int startIndex = 0;
                if (item.layoutCode.toLowerCase().contains("productcategory") ||
                        item.layoutCode.toLowerCase().contains("informationcategory") ||
                        item.layoutCode.toLowerCase().contains("ebookcategory") ||
                        item.layoutCode.toLowerCase().contains("eventcategory") ||
                        item.layoutCode.toLowerCase().contains("radiocategory") ||
                        item.layoutCode.toLowerCase().contains("newscategory") ||
                        item.layoutCode.toLowerCase().contains("locationcategory") ||
                        item.layoutCode.toLowerCase().contains("contactuscategory") ||
                        item.layoutCode.toLowerCase().contains("videocategory") ||
                        item.layoutCode.toLowerCase().contains("pointcategory")) {

                    // For category layouts the first segment is skipped only when tabParameter
                    // names exactly one category other than "0". Example: layoutCode
                    // "ProductCategory,Product01" with category "5" gives startIndex 1, module
                    // "Product01Activity" and an empty param. With category "0" or "3,4" it gives
                    // startIndex 0, module "ProductCategoryActivity" and param "Product01". A
                    // missing "category" key throws JSONException, which is logged and leaves
                    // startIndex at 0.
                    if (item.tabParameter == null || item.tabParameter.equals("")) {
                        startIndex = 0;
                    } else {
                        try {
                            JSONObject json = new JSONObject(item.tabParameter);
                            String value = json.getString("category");
                            String[] catArr = value.split(",");
                            if ((catArr.length == 1 && catArr[0].equals("0")) || (catArr.length > 1)) {
                                startIndex = 0;
                            } else {
                                startIndex = 1;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (item.layoutCode.toLowerCase().contains("letzqbranch"))
                {
                    // Branch layouts need a signed-in member. Without one, the member module opens
                    // instead and the tap ends there.
                    if (ModuleResolver.currentMember == null) {
                        Intent intent = new Intent()
                                .setClassName(SmartListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);
                        return;
                    }

                    if (item.tabParameter == null || item.tabParameter.equals("")) {
                        startIndex = 0;
                    } else {
                        try {
                            JSONObject json = new JSONObject(item.tabParameter);
                            String value = json.getString("branch");
                            String[] branchArr = value.split(",");
                            if (branchArr.length == 1 && !branchArr[0].equals("0")) {
                                startIndex = 0;
                            } else if (branchArr.length > 0) {
                                startIndex = 0;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Joins the segments after startIndex with commas. Example: arr ["A","B","C","D"]
                // with startIndex 0 gives "B,C,D".
                String param = "";
                for (int i = (startIndex + 1); i < arr.length; i++) {
                    if (!param.equals("")) param += ",";
                    param += arr[i];
                }

                // A website entry with "outside" set to 1 opens its URL in an external browser and
                // returns. Otherwise, or if tabParameter is not valid JSON, it falls through and
                // opens the website module like any other layout.
                if (arr[startIndex].toLowerCase().equals("website")) {
                    try {
                        JSONObject json = new JSONObject(item.tabParameter);
                        if (json.optInt("outside", 0) == 1) {
                            String url = json.optString("url");

                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }

                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent2);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (arr[startIndex].toLowerCase().equals("getpoint01")) {
                    // getpoint01 also requires a signed-in member and opens the member module when
                    // none is present.
                    if (ModuleResolver.currentMember == null) {
                        Intent intent = new Intent()
                                .setClassName(SmartListMenuActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);
                        return;
                    }
                }

                // The class name is the chosen segment plus "Activity", resolved through
                // ModuleResolver. The full tabParameter is passed along unchanged so the module
                // can read its own settings.
                Intent intent = new Intent()
                        .setClassName(SmartListMenuActivity.this, ModuleResolver.findModuleClass(arr[startIndex] + "Activity"));
                intent.putExtra("layout_code", param);
                intent.putExtra("layout_name", item.tabName);
                intent.putExtra("layout_param", item.tabParameter);
                startActivity(intent);

            }
        });

    }

    private String phoneUri;
    /**
     * Returns true only when Play Services is usable. A problem the user can resolve shows the
     * library's error dialog with request code 9000; any other problem finishes this activity.
     * Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode))
            {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            }

            else
            {
                finish();
            }

            return false;
        }

        return true;
    }

    /**
     * Request code 9001 ties this request to onRequestPermissionsResult, which then calls
     * callPhone.
     */
    private void requestCallPermission() {
        // Request the permission if it has not been granted yet.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            callPhone();
        }
    }

    /**
     * Permission is checked again because this also runs after the permission dialog, whatever the
     * user chose. When it is not granted, or when starting the call throws, a toast is shown
     * instead. phoneUri must already hold the "tel:" URI set by the click handler.
     */
    private void callPhone() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast toast = Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            startActivity(callIntent);
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // grantResults is not read here; the check inside callPhone decides whether the call goes
        // ahead.
        if (requestCode == 9001) {
            callPhone();
        }
    }

    @Override
    protected void onPause() {
        // These calls mirror the registrations in onResume, so each receiver is registered only
        // while the activity is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);

        this.unregisterReceiver(chatReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));

        this.registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));

        // adapter is null when onCreate sent the user to the splash screen. Otherwise this refresh
        // picks up badge or menu changes made while the screen was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Reports this screen to analytics as "Homepage" on every resume.
        setAnalyticsScreen("Homepage");

    }

}
