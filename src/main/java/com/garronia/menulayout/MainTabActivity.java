/*
 * Builds a tab bar from the theme's primary options, one tab per TabItem, each hosting the screen
 * activity resolved from that item's layout code chain. onCreate goes back to the splash screen
 * when the theme config is incomplete. Otherwise it loads the shared backgrounds and calls addTab
 * for each item in order, so tab i lines up with entry i in the parallel lists of layouts, labels,
 * icons and bitmaps. The tab-change listener repaints the tabs from those lists by index. The
 * token receiver is registered only between onResume and onPause.
 */
package com.garronia.menulayout;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import co.graphics.image.util.BitmapLoader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.TabItem;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends TabActivity {
    private TabHost tabHost;
    private LayoutInflater inflater;
    /**
     * Parallel lists indexed by tab position: addTab appends one entry to each, and the change
     * listener reads them by the current tab index, so they must keep the same length and order as
     * the tabs.
     */
    private List<LinearLayout> tabLayouts;
    private List<TextView> tabLabels;
    private List<ImageView> tabIcons;
    private List<Bitmap> tabIconNormals;
    private List<Bitmap> tabIconSelected;
    /**
     * Tags already handed out, so addTab can keep each tab tag unique.
     */
    private List<String> tabTags = new ArrayList<String>();
    private BroadcastReceiver tokenReceiver;
    private MyApplication application;
    String appId;

    Bitmap tabSelectedBackground = null;
    Bitmap tabWidgetBackground = null;

    /**
     * Returns true only when Play services are available. Otherwise it shows the recoverable-error
     * dialog with request code 9000 or finishes the activity, and returns false so registration is
     * not started.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            else
                finish();
            return false;
        }
        return true;
    }

    /**
     * index must equal the number of tabs already added, because the normal icon is read back with
     * tabIconNormals.get(index) right after it is appended.
     */
    public void addTab(int index, TabItem tabItem) {
        LinearLayout tabLayoutItem = (LinearLayout) inflater.inflate(R.layout.tab_item, null);
        LinearLayout tabItemView = (LinearLayout) tabLayoutItem.findViewById(R.id.tabItemView);
        ImageView imgTab = (ImageView) tabLayoutItem.findViewById(R.id.imgTab);
        TextView lblName = (TextView) tabLayoutItem.findViewById(R.id.lblName);
        if (lblName != null) {
            lblName.setText(tabItem.tabName);
        }

        tabLabels.add(lblName);

        lblName.setTextColor(application.headerColor);

        tabLayouts.add(tabItemView);
        tabIcons.add(imgTab);

        // Both bitmaps are loaded once here and kept, so switching tabs only swaps bitmaps instead
        // of reading files again.
        tabIconNormals.add(BitmapLoader.loadBitmap(application.storagePath+ File.separator+tabItem.tabInactiveIcon));
        tabIconSelected.add(BitmapLoader.loadBitmap(application.storagePath+File.separator+tabItem.tabActiveIcon));

        imgTab.setImageBitmap(tabIconNormals.get(index));

        // layoutCode is a comma-separated chain of screen codes; pos picks the one this tab opens,
        // and the codes after it are passed on as layout_code.
        String[] listLayoutCode = tabItem.layoutCode.split(",");
        int pos = 0;
        // with one category other than "0" set, the category screen is skipped
        if ((tabItem.layoutCode.toLowerCase().contains("productcategory") || tabItem.layoutCode.toLowerCase().contains("informationcategory")||tabItem.layoutCode.toLowerCase().contains("ebookcategory")) && tabItem.tabParameter != null && !tabItem.tabParameter.equals("")){

            try {
                JSONObject param = new JSONObject(tabItem.tabParameter);
                String groupName = param.getString("category");
                String[] groupNames = groupName.split(",");
                // A single category other than "0" opens the second code directly. The catch
                // leaves pos at 0 when the parameter has no "category" key or is not JSON.
                if (groupNames.length <= 1 && !groupNames[0].equals("0")) {
                    pos = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String processParam = "";
        // Example: codes "A,B,C" with pos 0 open AActivity and pass "B,C"; with pos 1 they open
        // BActivity and pass "C".
        for (int i = pos+1, _length=listLayoutCode.length; i < _length; i++) {
            if (!processParam.equals(""))
                processParam += ",";

            processParam += listLayoutCode[i];
        }

        // The screen class name is built from the chosen code plus "Activity", so codes must match
        // a class ModuleResolver knows. The tab tag is the same code, with the index appended when
        // an earlier tab already uses that code.
        Intent intent = new Intent().setClassName(this, ModuleResolver.findModuleClass(listLayoutCode[pos] + "Activity"));

        // Tests the first code, not the one at pos, to mark this screen as hosted inside a tab.
        if (listLayoutCode[0].equals("RadioStationDetail01")) {
            intent.putExtra("is_tab", true);
        }

        intent.putExtra("layout_code", processParam);
        intent.putExtra("layout_name", tabItem.tabName);
        intent.putExtra("layout_param", tabItem.tabParameter);

        String tag = listLayoutCode[pos];
        // Example: two tabs at indexes 1 and 3 that both open code NewsList get tags NewsList and
        // NewsList_3.
        if (tabTags.contains(tag))
            tag += "_" + index;
        tabTags.add(tag);

        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabLayoutItem).setContent(intent));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        // The application object supplies the theme config, storage path and colours that every
        // later step reads.
        application = (MyApplication)getApplicationContext();

        appId = application.gcmSenderId;

        tabHost = getTabHost();
        inflater = LayoutInflater.from(this);

        // Must run before addTab, which resolves class names through ModuleResolver.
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

        if(checkPlayServices())
        {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // Without a channel and primary options there is nothing to build, so control returns to
        // the splash screen and the rest of onCreate is skipped.
        if (application.themeConfig == null || application.themeConfig.channel == null || application.themeConfig.primaryOptions == null){

            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
            return;

        }


        if (application.themeConfig.channel != null) {
            tabWidgetBackground = BitmapLoader.loadBitmap(application.storagePath + File.separator + application.themeConfig.channel.tabBg);
            tabSelectedBackground = BitmapLoader.loadBitmap(application.storagePath + File.separator + application.themeConfig.channel.tabBgActive);
        }

        // Created only after the splash check passes, just before addTab fills them.
        tabLayouts = new ArrayList<LinearLayout>();
        tabLabels = new ArrayList<TextView>();
        tabIcons = new ArrayList<ImageView>();

        tabIconNormals = new ArrayList<Bitmap>();
        tabIconSelected = new ArrayList<Bitmap>();

        if (application.themeConfig.primaryOptions != null) {
            for (int i = 0, _length = application.themeConfig.primaryOptions.size(); i < _length; i++) {
                TabItem tabItem = application.themeConfig.primaryOptions.get(i);
                addTab(i, tabItem);
            }
        }

        tabWidget.setBackgroundDrawable(new BitmapDrawable(tabWidgetBackground));
        // The listener is attached after the tabs are added, so the initially selected first tab
        // is painted here with the selected background, icon and nav colour.
        if (tabLayouts.size() > 0) {
            tabLayouts.get(0).setBackgroundDrawable(new BitmapDrawable(tabSelectedBackground));
            tabIcons.get(0).setImageBitmap(tabIconSelected.get(0));
            tabLabels.get(0).setTextColor(application.navColor);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            public void onTabChanged(String arg0) {
                // Works by index, not by tag. Every tab except the current one is reset to the
                // header colour, no background and its normal icon, then the current tab gets the
                // selected look.
                int currentTab = tabHost.getCurrentTab();
                for (int i = 0, _length=tabLayouts.size(); i < _length; i++) {
                    if (i != currentTab) {
                        tabLabels.get(i).setTextColor(application.headerColor);
                        tabLayouts.get(i).setBackgroundDrawable(null);
                        tabIcons.get(i).setImageBitmap(tabIconNormals.get(i));
                    }
                }

                tabLabels.get(currentTab).setTextColor(application.navColor);
                tabLayouts.get(currentTab).setBackgroundDrawable(new BitmapDrawable(tabSelectedBackground));
                tabIcons.get(currentTab).setImageBitmap(tabIconSelected.get(currentTab));
            }
        });
    }

    @Override
    protected void onPause() {

        // Paired with the registration in onResume, so the receiver listens only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onPause();
    }



    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                new IntentFilter("registrationComplete"));
    }
}
