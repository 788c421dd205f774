/*
 * Shows the app's main menu as a vertical list of the theme's primary options and routes each tap
 * to a module screen, an outside intent or a phone call. onCreate checks that the theme config is
 * loaded, initialises ModuleResolver and then calls setupToolbar, which paints the header image
 * and status bar and wires ListAdapter and the click handler. ListAdapter reads app.themeConfig on
 * every call and draws a per-row badge from the secondary options and a stored notification count.
 * The phoneNumber field carries a number from a tap to the permission callback that places the
 * call, and receivers registered in onResume and removed in onPause refresh the list.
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
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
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
import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LineMenuLayoutActivity extends AbstractActivity {

    private ListView listView;
    /**
     * Holds a full "tel:" URI set by the "calling" tap branch; callPhone reads it later, after the
     * permission request returns, so it must be set before requestCallPermission runs.
     */
    private String phoneNumber;

    private BroadcastReceiver tokenReceiver;

    String appTitle;

    /**
     * Created only in setupToolbar, so it stays null until onCreate gets that far.
     */
    private ListAdapter adapter;

    /**
     * Redraws every visible row on a chat broadcast, so getView and updateBadge re-read the badge
     * count and feature codes.
     */
    BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Builds the badge view for one row and attaches it to that row's RelativeLayout, pinned to
     * the top-right corner of the imgItem icon; the caller must pass a layout that contains
     * imgItem for the alignment rules to apply.
     */
    private ImageView addBadgeView(RelativeLayout rootView) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LineMenuLayoutActivity.this);
        ImageView badge = new ImageView(this);

        final DisplayMetrics scale = getResources().getDisplayMetrics();
        int size = (int) getResources().getDimension(R.dimen.icon_badge_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_TOP, R.id.imgItem);
        params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.imgItem);
        // Negative margins push the badge past the icon's corner: at density 2.0 it sits 8 px
        // above the icon's top and 16 px beyond its right edge.
        params.setMargins(0, (int) (-4 * scale.density), (int) (-8 * scale.density), 0);
        badge.setLayoutParams(params);

        rootView.addView(badge);

        return badge;
    }

    /**
     * Builds a numeric badge from the "badge_notification" count in default preferences; a count
     * of zero or less hides the view, and a positive count only sets the image, so the badge shows
     * only if getView already made it visible for this row.
     */
    private void updateBadge(ImageView badge) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if (settings.getInt("badge_notification", 0) > 0) {
            Drawable badgeDrawable = new cn.nekocode.badge.BadgeDrawable.Builder()
                    .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                    .number(settings.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0)
                    .build();
            badge.setImageDrawable(badgeDrawable);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setupToolbar() {

        super.setupToolbar();

        ImageView imgMenuBar = (ImageView) findViewById(R.id.screenImageView);
        // Stores the decoded header image on the shared app object, so other screens reading
        // app.backgroundBitmap see the bitmap loaded here.
        app.backgroundBitmap = BitmapLoader.loadBitmap(app.storagePath + "/" + app.themeConfig.channel.contentImage);
        if (Build.VERSION.SDK_INT >= 21) {
            if (app.backgroundBitmap != null) {
                // On API 21 and up the status bar takes the image's dominant colour darkened by
                // 0.3; with no bitmap the status bar keeps its current colour.
                getWindow().setStatusBarColor(BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f));
            }
        }
        imgMenuBar.setImageBitmap(app.backgroundBitmap);

        ImageView viewWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);

        // A white-label value of 1 hides the label view; any other value shows it and makes it
        // open a web page in a browser.
        if (app.shopInfo.isWhiteLabel == 1) {
            viewWhiteLabel.setVisibility(View.GONE);
        } else {
            viewWhiteLabel.setVisibility(View.VISIBLE);
            viewWhiteLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
                    startActivity(intent);
                }
            });
        }

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ListAdapter(this);
        listView.setAdapter(adapter);
        // Routes a tap in two stages: feature 29 items are handled entirely by their JSON
        // parameter, and all other items are launched by their comma separated layout code through
        // ModuleResolver.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TabItem item = adapter.getItemAt(position);
                // For feature 29 the "type" key picks the action and "value" carries its target;
                // an unknown type or unparsable JSON ends at the return below with nothing opened.
                if (item.tabFeature == 29) {
                    try {
                        JSONObject param = new JSONObject(item.tabParameter);
                        String value = param.optString("value");

                        logFirebaseEvent("ui_action", param.optString("type"), value);

                        if (param.optString("type").equals("calling")) {
                            // The number is stored before asking for permission because the call
                            // itself may only happen later, in onRequestPermissionsResult.
                            phoneNumber = "tel:" + value;
                            requestCallPermission();
                        } else if (param.optString("type").equals("dial")) {
                            // Any failure to start the dialer, such as no activity handling
                            // ACTION_DIAL, is reported with a toast instead of crashing the menu.
                            try {
                                String uri = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                                return;
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (param.optString("type").equals("email")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                            return;
                        } else if (param.optString("type").equals("website")) {
                            Intent intent = new Intent(LineMenuLayoutActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", value);
                            intent.putExtra("layout_name", item.tabName);
                            startActivity(intent);
                            return;
                        } else if (param.optString("type").equals("browser")) {

                            String url = value;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            return;
                        } else if (param.optString("type").equals("line")) {
                            String url = "http://line.me/ti/p/%s";
                            // The value is substituted for the single %s in the URL template
                            // before it is opened as a browser intent.
                            url = String.format(url, value);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Feature 29 items never fall through to the layout code routing below.
                    return;
                }

                // Entry start of this array names the activity to open, and every entry after it
                // is forwarded as the next screen's layout code.
                String[] layoutCode = item.layoutCode.split(",");
                // index of the layout name within the comma separated layout code
                int start = 0;

                // Any category module listed here may skip its own category list screen when the
                // item's parameter names exactly one category.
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
                    if (item.tabParameter != null && !item.tabParameter.equals("")) {
                        try {
                            JSONObject param = new JSONObject(item.tabParameter);
                            String[] category = param.getString("category").split(",");
                            // a single category skips the category list layout
                            if (category.length == 0 || (category.length == 1 && !category[0].equals("0"))) {
                                // Example: with parameter category "7" and layout code "A,B,C",
                                // start becomes 1, so BActivity opens with layout code "C"; with
                                // category "0" or "3,7", AActivity opens with "B,C".
                                start = 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (item.layoutCode.toLowerCase().contains("letzqbranch")) {
                    // Without a logged-in member the member screen opens instead of the branch
                    // module, and the tap ends there.
                    if (ModuleResolver.currentMember == null) {
                        Intent intent = new Intent().setClassName(LineMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);
                        return;
                    }

                    if (item.tabParameter != null && !item.tabParameter.equals("")) {
                        try {
                            JSONObject param = new JSONObject(item.tabParameter);
                            // the branch list does not change the start index
                            String[] branch = param.getString("branch").split(",");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                String layoutCodeParam = "";
                // Joins the entries after start with commas; for "A,B,C" and start 0 the result is
                // "B,C", and for a single entry it stays empty.
                for (int c = start + 1; c < layoutCode.length; c++) {
                    if (!layoutCodeParam.equals("")) {
                        layoutCodeParam += ",";
                    }
                    layoutCodeParam += layoutCode[c];
                }

                // A website item whose parameter has outside set to 1 opens its url in an outside
                // browser; otherwise, or when the parameter fails to parse, it falls through to
                // the website module activity.
                if (layoutCode[start].toLowerCase().equals("website")) {
                    try {
                        JSONObject exParam = new JSONObject(item.tabParameter);
                        if (exParam.optInt("outside", 0) == 1) {
                            String urlExternal = exParam.optString("url");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (!urlExternal.startsWith("http")) {
                                urlExternal = "http://" + urlExternal;
                            }
                            intent.setData(Uri.parse(urlExternal));
                            startActivity(intent);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (layoutCode[start].toLowerCase().equals("getpoint01")) {
                    // Like the branch module, this point module needs a logged-in member and
                    // otherwise redirects to the member screen.
                    if (ModuleResolver.currentMember == null) {
                        Intent intent = new Intent().setClassName(LineMenuLayoutActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                        intent.putExtra("layout_name", "Member");
                        startActivity(intent);
                        return;
                    }
                }

                // The class name is the chosen entry with "Activity" appended and resolved by
                // ModuleResolver, so the entry's case must match what ModuleResolver expects.
                Intent intent = new Intent().setClassName(LineMenuLayoutActivity.this, ModuleResolver.findModuleClass(layoutCode[start] + "Activity"));
                intent.putExtra("layout_code", layoutCodeParam);
                intent.putExtra("layout_name", item.tabName);
                intent.putExtra("layout_param", item.tabParameter);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_line);

        appTitle = app.gcmSenderId;

        // Without a loaded theme config there is nothing to list, so the splash screen opens and
        // this activity ends before ModuleResolver or the adapter are touched.
        if (app.themeConfig == null || app.themeConfig.channel == null || app.themeConfig.primaryOptions == null) {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // Must run before any tap, because every routing branch resolves classes through
        // ModuleResolver.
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

        // The registration service starts only when Play services report success.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        setupToolbar();
    }

    @Override
    protected void onPause() {
        // Unregistration here pairs with registration in onResume, so each receiver is registered
        // exactly once while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        unregisterReceiver(chatReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token receiver listens on the in-process local broadcast manager, while the chat
        // receiver below is registered on the activity context for the "chat_broadcast_receiver"
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("registrationComplete"));
        registerReceiver(chatReceiver, new IntentFilter("chat_broadcast_receiver"));
        // The guard covers the case where setupToolbar has not created the adapter; otherwise the
        // list is redrawn so badges reflect any count changed while paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        setAnalyticsScreen("Homepage");
    }

    // Checks that Google Play services are available, offering a fix when possible
    private boolean checkPlayServices() {

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // Request code 9000 identifies the resolution dialog; a problem the user cannot
                // resolve finishes the activity, and both paths return false.
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Calls immediately if CALL_PHONE is already granted; otherwise asks for it with request code
     * 9001, which onRequestPermissionsResult matches to continue the call.
     */
    private void requestCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        } else {
            callPhone();
        }
    }

    /**
     * Serves rows straight from app.themeConfig.primaryOptions on every call, so the list reflects
     * that shared list as it stands when a refresh happens.
     */
    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Reads the theme list directly; the position must be within primaryOptions' current size.
         */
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

            // A fresh row is inflated, given its badge and styled once; a recycled row reuses the
            // holder stored in its tag and keeps its earlier styling.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_menulayout_line, parent, false);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rootView);

                // The badge is added once per inflated row, so recycled rows never gain a second
                // badge view.
                holder.badge = addBadgeView(holder.rootView);

                LayerDrawable layer = null;
                // With the menu background active, the row background's bgColor layer is tinted
                // with the channel colour at the configured opacity; otherwise the same layer is
                // made fully transparent with a zero-width stroke.
                if (app.themeConfig.channel.menuBackgroundActive == 1) {
                    if (Build.VERSION.SDK_INT >= 22) {
                        layer = (LayerDrawable) ContextCompat.getDrawable(LineMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    } else {
                        layer = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }
                    if (holder.rootView != null) {
                        if (layer != null) {
                            GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.bgColor);
                            // Turns the 0 to 1 alpha into a two-digit hex prefix: 0.5 gives
                            // round(127.5) = 128, which is "80", and 0.02 gives 5, which is padded
                            // to "05".
                            String opacityCode = Integer.toHexString((int) Math.round(app.themeConfig.channel.menuBackgroundAlpha * 255));
                            if (opacityCode.length() == 0) {
                                opacityCode = "00";
                            } else if (opacityCode.length() == 1) {
                                opacityCode = "0" + opacityCode;
                            }
                            // Color.parseColor accepts "#AARRGGBB", so menuBackgroundColor must
                            // supply exactly six hex digits after the two alpha digits.
                            shape.setColor(Color.parseColor("#" + opacityCode + app.themeConfig.channel.menuBackgroundColor));
                        }
                        if (Build.VERSION.SDK_INT < 16) {
                            holder.rootView.setBackgroundDrawable(layer);
                        } else {
                            holder.rootView.setBackground(layer);
                        }
                    }

                } else {
                    // Loading the drawable again for each inflated row gives every row its own
                    // instance before the shape is changed.
                    if (Build.VERSION.SDK_INT >= 22) {
                        layer = (LayerDrawable) ContextCompat.getDrawable(LineMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    } else {
                        layer = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }
                    if (holder.rootView != null) {
                        if (layer != null) {
                            GradientDrawable shape = (GradientDrawable) layer.findDrawableByLayerId(R.id.bgColor);
                            shape.setColor(Color.TRANSPARENT);
                            shape.setStroke(0, Color.TRANSPARENT);
                        }
                        if (Build.VERSION.SDK_INT < 16) {
                            holder.rootView.setBackgroundDrawable(layer);
                        } else {
                            holder.rootView.setBackground(layer);
                        }
                    }
                }
            } else {
                // Reuse relies on the tag set at the end of this method for every row it returns.
                holder = (ViewHolder) convertView.getTag();
            }

            TabItem item = getItemAt(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            // The icon bitmap is loaded from app storage on each bind, including for recycled
            // rows.
            holder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + "/" + item.tabInactiveIcon));

            // Starts hidden so a recycled row never keeps the badge state of the item it showed
            // before.
            holder.badge.setVisibility(View.GONE);

            // Feature 41 marks the row itself; features 18 and 10 show the badge when any
            // secondary option they cover has feature 41.
            if (item.tabFeature == 41) {
                holder.badge.setVisibility(View.VISIBLE);
            } else if (item.tabFeature == 18) {
                boolean hasNEW = false;

                // The flag is overwritten on each pass but the loop breaks on the first match, so
                // it ends true only if some secondary option has feature 41.
                for (int c = 0; c < app.themeConfig.secondaryOptions.size(); c++) {
                    TabItem subItem = app.themeConfig.secondaryOptions.get(c);
                    if (subItem.tabFeature == 41) {
                        hasNEW = true;
                    } else {
                        hasNEW = false;
                    }
                    if (hasNEW) {
                        break;
                    }
                }

                if (hasNEW) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            } else if (item.tabFeature == 10) {

                // Feature 10 looks only at secondary options whose groupName equals the
                // parameter's category, or at all of them when there is no category key; if the
                // parameter fails to parse the list stays empty and no badge is shown.
                List<TabItem> array = new ArrayList<TabItem>();

                try {
                    JSONObject layout_param = new JSONObject(item.tabParameter);
                    if (layout_param.has("category")) {
                        String categoryID = layout_param.getString("category");
                        for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                            TabItem item1 = app.themeConfig.secondaryOptions.get(i);
                            if (item1.groupName.equals(categoryID)) {
                                array.add(item1);
                            }
                        }
                    } else {
                        // This reuses the shared secondary options list itself; it is only read
                        // below.
                        array = app.themeConfig.secondaryOptions;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                boolean isNew = false;

                for (int c = 0; c < array.size(); c++) {
                    TabItem subItem = array.get(c);
                    if (subItem.tabFeature == 41) {
                        isNew = true;
                    } else {
                        isNew = false;
                    }
                    if (isNew) {
                        break;
                    }
                }

                if (isNew) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            }

            // The badge's final state comes from updateBadge: a positive stored count draws the
            // number, and a count of zero hides it even for feature 41 rows.
            updateBadge(holder.badge);

            convertView.setTag(holder);

            return convertView;
        }

        /**
         * Caches the row's views so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            public RelativeLayout rootView;
            public TextView label;
            public ImageView icon;
            public ImageView badge;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Runs callPhone whatever the user chose, because callPhone checks the grant itself and
        // shows a toast when it is missing.
        if (requestCode == 9001) {
            callPhone();
        }
    }

    /**
     * Places the call to the phoneNumber stored by the tap handler, re-checking CALL_PHONE because
     * this also runs after a denied request.
     */
    private void callPhone() {

        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            // A missing grant and a failed start both end in the same toast instead of an
            // exception.
            if (ActivityCompat.checkSelfPermission(LineMenuLayoutActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(LineMenuLayoutActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
            } else {
                startActivity(callIntent);
            }
        } catch (Exception e) {
            Toast.makeText(LineMenuLayoutActivity.this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }
}
