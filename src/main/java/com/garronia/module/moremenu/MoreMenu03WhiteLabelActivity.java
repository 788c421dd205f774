/*
 * Shows a menu list of TabItem entries with the same entry selection in onCreate and the same tap
 * routing as the plain more-menu screen, and adds an unread badge to each row. Each new row view
 * gets a badge ImageView. getView decides from the item's tabFeature whether that badge may show,
 * and updateBadge then draws the count stored under badge_notification or hides it. While the
 * screen is resumed, a receiver for the chat_broadcast_receiver action redraws the list so badges
 * are recomputed, and onPause unregisters it. Calls use CALL_PHONE request code 9001, answered in
 * onRequestPermissionsResult.
 */
package com.garronia.module.moremenu;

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

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.TabItem;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.modules.ModuleResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreMenu03WhiteLabelActivity extends AbstractActivity
{
    /**
     * Null until setupToolbar runs, which is why onResume checks it before refreshing.
     */
    private MenuAdapter adapter;
    private ListView listView;
    /**
     * Holds either this activity's own list of entries matching a category or, with no category
     * filter, the shared secondaryOptions list itself.
     */
    private List<TabItem> items = new ArrayList<>();
    private String layoutParam;
    /**
     * Kept in a field so callNumber can still use it after the asynchronous permission answer.
     */
    private String phoneUri;

    /**
     * Makes a row's badge: a square sized by icon_badge_size_big, whose float pixel value is
     * truncated to int. It is pinned to the right edge, vertically centred and added to the row's
     * RelativeLayout. It is stored in the row's holder and reused whenever that row view is
     * recycled.
     */
    private ImageView addBadgeView(final RelativeLayout rootView) {
        PreferenceManager.getDefaultSharedPreferences(this);
        getResources().getDisplayMetrics();
        float dpSize = getResources().getDimension(R.dimen.icon_badge_size_big);

        ImageView mBadgeView;

        int size = (int) dpSize;
        mBadgeView = new ImageView(this);
        RelativeLayout.LayoutParams badgeLP = new RelativeLayout.LayoutParams(size, size);
        badgeLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badgeLP.addRule(RelativeLayout.CENTER_VERTICAL);
        mBadgeView.setLayoutParams(badgeLP);
        rootView.addView(mBadgeView);
        return mBadgeView;
    }

    /**
     * A positive count gives the badge a number drawable but leaves its visibility as getView set
     * it. A zero or absent count (default 0) hides it whatever getView decided. So a badge shows
     * only when the feature rules allowed it and the count is positive; for example, feature 41
     * with a count of 3 shows "3".
     */
    private void updateBadge(ImageView mBadgeView) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getInt("badge_notification", 0) > 0) {
            int padding = getResources().getDimensionPixelOffset(R.dimen.little_margin_gap);
            // Numbered badge showing the unread count, with equal padding on all sides
            cn.nekocode.badge.BadgeDrawable badgeDrawable = new cn.nekocode.badge.BadgeDrawable.Builder()
                    .type(cn.nekocode.badge.BadgeDrawable.TYPE_NUMBER)
                    .number(prefs.getInt("badge_notification", 0))
                    .padding(padding, padding, padding, padding, 0f)
                    .build();
            mBadgeView.setImageDrawable(badgeDrawable);
        } else {
            mBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Calls at once when CALL_PHONE is held; otherwise requests it under code 9001 and leaves the
     * call to onRequestPermissionsResult.
     */
    private void checkCallPermission()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        else callNumber();
    }

    /**
     * Re-checks the permission because it also runs after the user refuses; a refusal or any
     * exception while starting the call ends in the toast.
     */
    private void callNumber()
    {
        try
        {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneUri));

            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                    PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(callIntent);
        }
        catch (Exception e)
        {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called only from onCreate after items is chosen; binds the adapter and the click routing.
     */
    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();
        setToolbarTitle(layoutName);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new MenuAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabItem item = adapter.getItemAt(position);
                if(item.tabFeature == 29) {
                    try
                    {
                        JSONObject parameter = new JSONObject(item.tabParameter);
                        String value = parameter.optString("value");
                        logFirebaseEvent("ui_action", parameter.optString("type"), value);
                        if (parameter.optString("type").equals("calling")) {
                            phoneUri = "tel:" + value;
                            checkCallPermission();
                        } else if (parameter.optString("type").equals("dial")) {
                            try {
                                String uri = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (parameter.optString("type").equals("email")) {
                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto", value, null));
                            startActivity(Intent.createChooser(intent, "Send email..."));
                        } else if (parameter.optString("type").equals("website")) {
                            Intent intent = new Intent(MoreMenu03WhiteLabelActivity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", value);
                            intent.putExtra("layout_name", item.tabName);
                            startActivity(intent);
                        } else if (parameter.optString("type").equals("browser")) {
                            if(!value.startsWith("http")) value = "http://" + value;
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                            startActivity(intent);
                        } else if (parameter.optString("type").equals("line")) {
                            String uri = String.format("http://line.me/ti/p/%s", value);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        }
                        return;
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                        return;
                    }
                }

                // The entry at startIdx names the module; later entries become the layout_code
                // extra.
                String[] tag = item.layoutCode.split(",");
                int startIdx = 0;

                // For a category-style code with a non-empty parameter, one non-zero category
                // skips the category screen. "NewsCategory,NewsList,4" with {"category":"4"} opens
                // NewsListActivity with params "4", while {"category":"1,2"} keeps startIdx 0.
                if ((item.layoutCode.toLowerCase().contains("productcategory") ||
                        item.layoutCode.toLowerCase().contains("informationcategory") ||
                        item.layoutCode.toLowerCase().contains("ebookcategory") ||
                        item.layoutCode.toLowerCase().contains("eventcategory")  ||
                        item.layoutCode.toLowerCase().contains("radiocategory") ||
                        item.layoutCode.toLowerCase().contains("newscategory") ||
                        item.layoutCode.toLowerCase().contains("locationcategory") ||
                        item.layoutCode.toLowerCase().contains("contactuscategory") ||
                        item.layoutCode.toLowerCase().contains("videocategory") ||
                        item.layoutCode.toLowerCase().contains("pointcategory")) &&
                        item.tabParameter != null && !item.tabParameter.equals(""))
                {
                    try
                    {
                        JSONObject parameter = new JSONObject(item.tabParameter);
                        // A missing category key throws here; the exception is only logged and
                        // startIdx stays 0.
                        String catString = parameter.getString("category");
                        String[] catNumber = catString.split(",");
                        // Skip the category layout code for a single non-zero category or no category
                        if((catNumber.length == 1 && !catNumber[0].equals("0")) || catNumber.length == 0) {
                            startIdx = 1;
                        }
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                }


                String params = "";

                // Joins the entries after the module entry, so tag ["A","B","C"] with startIdx 0
                // gives "B,C".
                for (int i = startIdx + 1; i < tag.length; i++)
                {
                    if (!params.equals("")) params += ",";
                    params += tag[i];
                }

                // Only outside set to 1 leaves the app for the browser; other website entries, or
                // an unparseable parameter, continue to the module launch.
                if (tag[startIdx].toLowerCase().equals("website"))
                {
                    try
                    {
                        JSONObject parameter = new JSONObject(item.tabParameter);

                        if (parameter.optInt("outside", 0) == 1)
                        {
                            String url = parameter.optString("url");
                            if (!url.startsWith("http")) url = "http://" + url;

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            return;
                        }
                    }
                    catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                else if (tag[startIdx].toLowerCase().equals("getpoint01") || tag[startIdx].toLowerCase().contains("letzqbranch"))
                {
                    // The points and LetzQ modules require a current member; without one the member screen
                    // opens in its place.
                    if(ModuleResolver.currentMember == null)
                    {
                        Intent i =
                                new Intent().setClassName(MoreMenu03WhiteLabelActivity.this,
                                        ModuleResolver.findModuleClass("Member01Activity"));
                        i.putExtra("layout_name", "Member");
                        startActivity(i);
                        return;
                    }
                }

                // Reached by every entry not handled above, with the remaining codes, the entry
                // name and its raw parameter as extras.
                Intent i = new Intent().setClassName(MoreMenu03WhiteLabelActivity.this,
                        ModuleResolver.findModuleClass(tag[startIdx] + "Activity"));

                i.putExtra("layout_code", params);

                i.putExtra("layout_name", item.tabName);
                i.putExtra("layout_param", item.tabParameter);
                startActivity(i);
            }
        });
    }

    @Override
    protected void checkLoginRedirect()
    {
        super.checkLoginRedirect();
    }

    @Override
    public void logoutAction(View view)
    {
        super.logoutAction(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moremenu_03_white_label);
        // tag is not declared in this class, so this assigns the field inherited from
        // AbstractActivity, set to this class's simple name.
        tag = MoreMenu03WhiteLabelActivity.class.getSimpleName();
        layoutName = getIntent().getExtras().getString("layout_name");

        if(app.shopInfo.version >= 14)
        {
            layoutParam = getIntent().getExtras().getString("layout_param");
            try
            {
                JSONObject paramObject = new JSONObject(layoutParam);

                // Entries whose groupName equals the category are appended to this activity's own
                // list; without a category the shared list is used as is, and invalid JSON leaves
                // the menu empty.
                if (paramObject.has("category"))
                {
                    String category = paramObject.getString("category");
                    for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++)
                    {
                        TabItem item = app.themeConfig.secondaryOptions.get(i);

                        if (item.groupName.equals(category))
                            items.add(item);
                    }
                }
                else
                {
                    items = app.themeConfig.secondaryOptions;
                }
            }
            catch (JSONException e)
            {
                items = new ArrayList<>();
                e.printStackTrace();
            }
        }
        else
        {
            items = app.themeConfig.secondaryOptions;
        }

        // A splash redirect leaves adapter null, which onResume guards against.
        if(redirectedToSplash) return;
        setupToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // callNumber runs whatever grantResults holds and handles a refusal itself; other request
        // codes are ignored.
        switch (requestCode) {
            case 9001:
                callNumber();
                break;
        }

    }

    /**
     * Must stay paired with the registration in onResume, since unregistering a receiver that is
     * not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered only while resumed, so chat broadcasts refresh badges only while the screen
        // is in front.
        registerReceiver(refreshReceiver, new IntentFilter("chat_broadcast_receiver"));
        // Rebinding visible rows re-reads badge_notification, picking up counts that changed while
        // the screen was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        setAnalyticsScreen("Menu - " + layoutName);
    }

    /**
     * A broadcast only asks the adapter to redraw; the new count itself is read from preferences
     * in updateBadge.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads rows from the activity's items field and gives each row a badge whose visibility
     * depends on the item's feature and the stored unread count.
     */
    private class MenuAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public MenuAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public TabItem getItemAt(int position)
        {
            return items.get(position);
        }

        @Override
        public int getCount()
        {
            if(items == null) return 0;
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Only a newly inflated row gets a holder and a badge view; a recycled row reuses both
            // through its tag, so badges are never added twice to one row.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.cell_moremenu_03, null);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
                holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rootView);
                holder.badge = addBadgeView(holder.rootView);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            TabItem item = items.get(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);
            holder.icon.setImageBitmap(co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + File.separator + item.tabInactiveIcon));

            // The badge starts hidden on every bind because a recycled row keeps the previous
            // item's visibility. Feature 41 makes it eligible on its own. Feature 18 is eligible
            // when any entry of the full secondaryOptions list has feature 41, not only the
            // entries shown here.
            holder.badge.setVisibility(View.GONE);
            if (item.tabFeature == 41) {
                holder.badge.setVisibility(View.VISIBLE);
            } else if (item.tabFeature == 18) {
                boolean unreadSet = false;
                for (int j = 0; j < app.themeConfig.secondaryOptions.size(); j++) {
                    unreadSet = app.themeConfig.secondaryOptions.get(j).tabFeature == 41;
                    if (unreadSet) {
                        break;
                    }
                }
                if (unreadSet) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            } else if (item.tabFeature == 10) {
                // Shadows the items field with the entries of the group named by this item's own
                // category parameter; {"category":"Support"} gathers every entry whose groupName
                // is "Support". The badge becomes eligible if one of them has feature 41, while a
                // parameter without category leaves the list empty and the badge hidden.
                List<TabItem> items = new ArrayList<>();
                try
                {
                    JSONObject paramObject = new JSONObject(item.tabParameter);
                    String category = paramObject.getString("category");
                    for (int i = 0; i < app.themeConfig.secondaryOptions.size(); i++) {
                        TabItem t = app.themeConfig.secondaryOptions.get(i);

                        if (t.groupName.equals(category))
                            items.add(t);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                boolean unreadSet = false;
                for (int j = 0; j < items.size(); j++) {
                    unreadSet = items.get(j).tabFeature == 41;
                    if (unreadSet) {
                        break;
                    }
                }
                if (unreadSet) {
                    holder.badge.setVisibility(View.VISIBLE);
                }
            }

            // Runs last so a zero count can hide a badge that the feature checks above made
            // visible.
            updateBadge(holder.badge);
            return convertView;
        }

        private class ViewHolder
        {
            public TextView label;
            public ImageView icon;

            public ImageView badge;
            public RelativeLayout rootView;
        }
    }
}
