/*
 * Shows the same menu grid as MoreMenu01Activity, with the same category filtering and click
 * routing, and adds a number badge to some cells. Each cell gets a badge ImageView when it is
 * first inflated. On every bind, getView decides from tabFeature whether the cell may show a
 * badge, and setBadge then draws the count stored under "badge_notification" in the default
 * SharedPreferences or hides the badge. A broadcast receiver, registered only between onResume and
 * onPause, redraws the grid on "chat_broadcast_receiver" so the badges follow the stored count.
 * setupToolbar, which creates the grid and adapter, runs at the end of onCreate only when the base
 * class did not redirect to the splash screen.
 */
package com.garronia.module.moremenu;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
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

import com.garronia.app.R;
import com.garronia.model.TabItem;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.modules.ModuleResolver;
import co.graphics.image.util.BitmapLoader;
import cn.nekocode.badge.BadgeDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreMenu01WhiteLabelActivity extends AbstractActivity {

    private GridAdapter adapter;
    private GridView gridView;
    private List<TabItem> items = new ArrayList<>();
    private String layoutParam;
    private String phoneUri;


    /**
     * Only triggers a redraw; setBadge reads the count from preferences again during it. The null
     * check covers an instance where setupToolbar never ran.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };

    /**
     * Adds a square badge view, icon_badge_size_big on each side, pinned to the top-right corner
     * of contentMenu inside root. The negative margins make it overhang: at density 2.0 it sits 8
     * px above the top and 24 px past the right edge.
     */
    private ImageView addBadgeView(RelativeLayout root) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MoreMenu01WhiteLabelActivity.this);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int badgeSize = (int) getResources().getDimension(R.dimen.icon_badge_size_big);

        ImageView badgeIcon = new ImageView(this);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        rp.addRule(RelativeLayout.ALIGN_TOP, R.id.contentMenu);
        rp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.contentMenu);
        rp.setMargins(0, (int) (-4 * metrics.density), (int) (-12 * metrics.density), 0);
        badgeIcon.setLayoutParams(rp);
        root.addView(badgeIcon);

        return badgeIcon;
    }

    /**
     * A count above 0 sets a number drawable; 0 or no stored value hides the view. It never makes
     * the view visible, so a badge shows only if getView already allowed it.
     */
    private void setBadge(ImageView badgeIcon) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MoreMenu01WhiteLabelActivity.this);

        if (sharedPreferences.getInt("badge_notification", 0) > 0 ) {

            Drawable iconB = new BadgeDrawable.Builder()
                    .type(BadgeDrawable.TYPE_NUMBER)
                    .number(sharedPreferences.getInt("badge_notification", 0))
                    .padding(getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap),
                            getResources().getDimensionPixelOffset(R.dimen.little_margin_gap), 0f).build();


            badgeIcon.setImageDrawable(iconB);
        } else {

            badgeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Granted means the call starts now; otherwise the request uses code 9001 and continues in
     * onRequestPermissionsResult.
     */
    private void requestCallPermission() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {

            dialCall();
        }
    }

    /**
     * Uses phoneUri from the last "calling" tap and checks the permission again, since the result
     * callback also runs after a denial.
     */
    private void dialCall() {

        try {

            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();

            } else {

                startActivity(intent);
            }

        } catch (Exception e) {

            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle(layoutName);

        // Reached only when onCreate did not return early; otherwise adapter stays null, which
        // onResume and the receiver allow for.
        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                TabItem item = items.get(position);

                // Feature 29 contact actions: tabParameter carries "type" and "value", and an
                // unknown type only logs the event.
                if (item.tabFeature == 29) {

                    try {

                        JSONObject json = new JSONObject(item.tabParameter);
                        String content = json.optString("value");

                        logFirebaseEvent("ui_action", json.optString("type"), content);

                        if (json.optString("type").equals("calling")) {

                            // Stored in the field because the call may resume from the permission
                            // callback.
                            phoneUri = "tel:" + content;
                            requestCallPermission();

                        } else if (json.optString("type").equals("dial")) {

                            try {
                                String uri = "tel:" + content;

                                // Dialing only prefills the number, so no CALL_PHONE request is
                                // needed.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception e) {

                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (json.optString("type").equals("email")) {


                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", content, null));
                            Intent chooser = null;
                            chooser = Intent.createChooser(emailIntent, "Send email...");
                            startActivity(chooser);



                        } else if (json.optString("type").equals("website")) {

                            Intent intent = new Intent(MoreMenu01WhiteLabelActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", content);
                            intent.putExtra("layout_name", item.tabName);

                            startActivity(intent);

                        } else if(json.optString("type").equals("browser")) {

                            String url = content;
                            // The prefix is added only when the text does not start with "http",
                            // so https links stay as they are.
                            if(!url.startsWith("http")) url = "http://" + content;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);

                        } else if(json.optString("type").equals("line")){

                            String url = String.format("http://line.me/ti/p/%s", content);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {


                    // The entry at moduleStartIndex names the module to open; the entries after it
                    // become layout_code.
                    String[] lc = item.layoutCode.split(",");

                    int moduleStartIndex = 0;

                    // A case-insensitive substring match across the whole chain; without a
                    // non-empty tabParameter the chain always starts at its first entry.
                    if ((item.layoutCode.toLowerCase().contains("productcategory") ||
                            item.layoutCode.toLowerCase().contains("informationcategory") ||
                            item.layoutCode.toLowerCase().contains("ebookcategory") ||
                            item.layoutCode.toLowerCase().contains("eventcategory") ||
                            item.layoutCode.toLowerCase().contains("radiocategory") ||
                            item.layoutCode.toLowerCase().contains("newscategory") ||
                            item.layoutCode.toLowerCase().contains("locationcategory") ||
                            item.layoutCode.toLowerCase().contains("contactuscategory") ||
                            item.layoutCode.toLowerCase().contains("videocategory") ||
                            item.layoutCode.toLowerCase().contains("pointcategory")
                    ) && item.tabParameter != null && !item.tabParameter.equals("")) {

                        try {
                            JSONObject json = new JSONObject(item.tabParameter);
                            // Example: category "5" sets moduleStartIndex to 1, so chain "X,Y,Z"
                            // opens Y with layout_code "Z"; "0" or "5,6" keep it at 0, opening X
                            // with "Y,Z". A missing category key throws and leaves it at 0.
                            String[] categories = json.getString("category").split(",");

                            // Use the second layout code when exactly one specific category is set
                            if((categories.length != 1 || categories[0].equals("0")) && categories.length > 0){

                            }
                            else{

                                moduleStartIndex = 1;
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String lcParam = "";

                    // Joins the remaining entries with commas; a one-entry chain yields "".
                    for (int i = moduleStartIndex + 1; i < lc.length; i++) {
                        if (!lcParam.equals("")) lcParam += ",";

                        lcParam += lc[i];
                    }


                    if(lc[moduleStartIndex].toLowerCase().equals("website")){

                        try{

                            JSONObject potato = new JSONObject(item.tabParameter);

                            // Only outside equal to 1 leaves the app for the URL; otherwise the
                            // website module launches below like any other module.
                            if(potato.optInt("outside", 0) == 1) {

                                String url = potato.optString("url");
                                if(!url.startsWith("http")) url = "http://" + url;
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                                return;
                            }


                        }catch(JSONException e) {
                            e.printStackTrace();
                        }

                    } else if(lc[moduleStartIndex].toLowerCase().equals("getpoint01") || lc[moduleStartIndex].toLowerCase().contains("letzqbranch")){

                        // Without a config, getpoint01 and letzqbranch go to Member01Activity with the fixed
                        // title "Member" and no layout_code or layout_param.
                        if(ModuleResolver.currentMember != null){

                        } else {

                            Intent intent = new Intent().setClassName(MoreMenu01WhiteLabelActivity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        }

                    }

                    // The lookup keeps the entry's own case and appends "Activity".
                    Intent intent = new Intent().setClassName(MoreMenu01WhiteLabelActivity.this, ModuleResolver.findModuleClass(lc[moduleStartIndex] + "Activity"));

                    intent.putExtra("layout_code", lcParam);
                    intent.putExtra("layout_name", item.tabName);
                    intent.putExtra("layout_param", item.tabParameter);

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void checkLoginRedirect() {
        super.checkLoginRedirect();
    }

    @Override
    public void logoutAction(View view) {
        super.logoutAction(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moremenu_01_white_label);

        tag = MoreMenu01WhiteLabelActivity.class.getSimpleName();

        // The extras must exist; layout_name becomes the toolbar title and the analytics screen
        // name.
        layoutName = getIntent().getExtras().getString("layout_name");


        // From version 14 a category in layout_param narrows the items; below it every
        // secondaryOptions entry is shown.
        if(app.shopInfo.version >= 14){

            layoutParam = getIntent().getExtras().getString("layout_param");

            try{
                JSONObject json = new JSONObject(layoutParam);

                if(json.has("category")){

                    String categoryLabel = json.getString("category");


                    for(int i=0; i<app.themeConfig.secondaryOptions.size(); i++){
                        TabItem subItem = (TabItem) app.themeConfig.secondaryOptions.get(i);

                        // An exact, case-sensitive group match that keeps secondaryOptions order.
                        if(subItem.groupName.equals(categoryLabel)) items.add(subItem);
                    }

                } else {

                    // Uses the app-wide list object directly instead of a filtered list owned by
                    // this activity.
                    items = app.themeConfig.secondaryOptions;
                }


            }catch(JSONException e){

                // A layout_param that does not parse leaves an empty grid.
                items = new ArrayList<TabItem>();

                e.printStackTrace();
            }

        } else {

            items = app.themeConfig.secondaryOptions;
        }

        // Returning here skips setupToolbar, so no grid adapter or click handling is set up for
        // this instance.
        if (redirectedToSplash) return;


        setupToolbar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is live only between onResume
        // and onPause.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(receiver, new IntentFilter("chat_broadcast_receiver"));

        // Redraws on return so the badges show any count that changed while the activity was
        // paused.
        if(adapter != null) adapter.notifyDataSetChanged();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Code 9001 matches requestCallPermission; dialCall checks the permission again because
        // this callback also runs after a denial.
        if (requestCode == 9001) {

            dialCall();
        }
    }

    private class GridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public TabItem getItemAt(int index) {
            return items.get(index);
        }

        public int getCount() {
            // A null or empty list gives an empty grid.
            return items==null? 0: items.size();
        }

        public Object getItem(int position) {
            return getItemAt(position);
        }

        public long getItemId(int position) {
            // Every id is 0; clicks go by position.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_moremenu_01, parent, false);

                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.root = (RelativeLayout) convertView.findViewById(R.id.rootView);

                // Created once per inflated cell and kept in the ViewHolder, so a recycled cell
                // never gains a second badge.
                holder.badge = addBadgeView(holder.root);

            } else holder = (ViewHolder) convertView.getTag();

            convertView.setTag(holder);

            TabItem item = items.get(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            holder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + File.separator + item.tabInactiveIcon));
            // Reset on every bind, because a recycled cell may still show the badge of its
            // previous item.
            holder.badge.setVisibility(View.GONE);


            // A feature 41 cell may always show the badge.
            if(item.tabFeature == 41){

                holder.badge.setVisibility(View.VISIBLE);

            }else if(item.tabFeature == 18){

                // Feature 18: the badge is allowed when any entry in the full secondaryOptions
                // list has feature 41; the loop stops at the first one it finds.
                boolean isHasBlog03 = false;
                for(int i=0; i < app.themeConfig.secondaryOptions.size(); i++){

                    isHasBlog03 = app.themeConfig.secondaryOptions.get(i).tabFeature == 41;

                    if(isHasBlog03) break;
                }

                if(isHasBlog03){

                    holder.badge.setVisibility(View.VISIBLE);
                }
            }else if(item.tabFeature == 10){

                // Feature 10: this local list hides the items field and collects the
                // secondaryOptions entries whose groupName equals this item's "category"; a
                // feature 41 entry among them allows the badge. Bad JSON leaves the list empty and
                // the badge hidden.
                List<TabItem> items = new ArrayList<>();

                try{
                    JSONObject json = new JSONObject(item.tabParameter);
                    String categoryLabel = json.getString("category");

                    for(int i=0; i< app.themeConfig.secondaryOptions.size(); i++){
                        TabItem subItem = (TabItem) app.themeConfig.secondaryOptions.get(i);

                        if(subItem.groupName.equals(categoryLabel)) items.add(subItem);
                    }

                }catch(JSONException e){

                    e.printStackTrace();
                }


                boolean isHasBlog03 = false;
                for(int i=0; i < items.size(); i++){

                    isHasBlog03 = items.get(i).tabFeature == 41;

                    if(isHasBlog03) break;
                }

                if(isHasBlog03){

                    holder.badge.setVisibility(View.VISIBLE);
                }
            }

            // Runs for every cell; a cell left GONE above stays hidden whatever the count, because
            // setBadge only sets the drawable or hides the view.
            setBadge(holder.badge);


            return convertView;
        }

        private class ViewHolder {
            public TextView label;
            public ImageView icon;
            public RelativeLayout root;
            public ImageView badge;
        }
    }
}
