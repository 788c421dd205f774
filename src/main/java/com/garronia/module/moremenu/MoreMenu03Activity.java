/*
 * Shows a list of TabItem menu entries and opens whatever each entry points to when tapped.
 * onCreate picks the entries from the shared app.themeConfig.secondaryOptions. For shop version 14
 * and up with a category in the layout_param extra, it keeps only entries in that group; otherwise
 * it takes the whole list. It then calls setupToolbar, which binds the list and its click
 * handling. A tap either runs a direct action from the item's JSON parameter (call, dial, email,
 * in-app page, browser, LINE link) or resolves a module activity from the item's comma-separated
 * layoutCode through ModuleResolver. Calls go through a CALL_PHONE check whose request code 9001
 * is answered in onRequestPermissionsResult.
 */
package com.garronia.module.moremenu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

@Deprecated
public class MoreMenu03Activity extends AbstractActivity
{
    /**
     * Created in setupToolbar, so it stays null when onCreate returns early after a splash
     * redirect.
     */
    private MenuAdapter adapter;
    private ListView listView;
    /**
     * Starts empty so the adapter reports zero rows until onCreate fills it; it may be replaced by
     * the shared app.themeConfig.secondaryOptions list, which is then not a copy.
     */
    private List<TabItem> items = new ArrayList<>();
    private String layoutParam;
    /**
     * Set by the click handler just before checkCallPermission, so it still holds the number when
     * the permission answer arrives and callNumber runs later.
     */
    private String phoneUri;

    protected String logTag = MoreMenu03Activity.class.getSimpleName();

    /**
     * Calls at once if CALL_PHONE is already granted; otherwise it asks for it with request code
     * 9001, and the call can only happen later through onRequestPermissionsResult.
     */
    private void checkCallPermission()
    {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        else callNumber();
    }

    /**
     * Starts ACTION_CALL for phoneUri, e.g. "tel:5551234" built from a value of "5551234". The
     * permission is checked again because this also runs after the user answers the request,
     * including a refusal. A refusal, or any exception while building or starting the intent, ends
     * in the same toast and no call.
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
     * Called only from onCreate once items is filled; the toolbar is titled with layoutName, and
     * the adapter reads the items field on each call, so rows always reflect the current list.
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
                // Entries with tabFeature 29 carry a JSON parameter such as
                // {"type":"dial","value":"5551234"}; type picks the action and value feeds it.
                // After the action, or with nothing done for an unknown type or an unparseable
                // parameter, the handler returns, so these entries never reach the layoutCode
                // routing below.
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
                            Intent intent = new Intent(MoreMenu03Activity.this, WebsiteActivity.class);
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

                // layoutCode is comma-separated: the entry at startIdx names the module, whose
                // class is resolved with "Activity" appended, and every later entry is passed on
                // as the layout_code extra.
                String[] tag = item.layoutCode.split(",");
                int startIdx = 0;

                // The match is case-insensitive and anywhere in the whole code, and needs a
                // non-empty parameter. Example: layoutCode "ProductCategory,ItemList,7" with
                // {"category":"7"} has one non-zero category, so startIdx becomes 1,
                // ItemListActivity opens and params is "7". With {"category":"3,4"} or
                // {"category":"0"} startIdx stays 0 and the category module itself opens.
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
                        // A parameter without a category key throws JSONException here, which is
                        // only logged, leaving startIdx at 0.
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

                // Rejoins the entries after the module entry with commas: startIdx 0 and tag
                // ["A","B","C"] give "B,C", and a single-entry code leaves params empty.
                for (int i = startIdx + 1; i < tag.length; i++)
                {
                    if (!params.equals("")) params += ",";
                    params += tag[i];
                }

                // Website entries whose parameter has outside set to 1 open url in an external
                // browser and stop here. Any other website entry, including one whose parameter
                // fails to parse, falls through to the normal module launch below.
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
                    // The points and LetzQ modules need a signed-in member, so with no current member the
                    // member screen opens instead and the points screen is not shown.
                    if(ModuleResolver.currentMember == null)
                    {
                        Intent i =
                                new Intent().setClassName(MoreMenu03Activity.this,
                                        ModuleResolver.findModuleClass("Member01Activity"));
                        i.putExtra("layout_name", "Member");
                        startActivity(i);
                        return;
                    }
                }

                // Every path that has not returned ends here, handing the resolved module the
                // remaining codes, the entry's name and its raw parameter.
                Intent i = new Intent().setClassName(MoreMenu03Activity.this,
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
        setContentView(R.layout.activity_moremenu_03);
        // Read before setupToolbar, which uses it as the title, and before onResume, which uses it
        // in the analytics screen name.
        layoutName = getIntent().getExtras().getString("layout_name");

        if(app.shopInfo.version >= 14)
        {
            layoutParam = getIntent().getExtras().getString("layout_param");
            try
            {
                JSONObject paramObject = new JSONObject(layoutParam);

                // Matching is exact equality with each entry's groupName, and matches are appended
                // to this activity's own initial list rather than to the shared one. A parameter
                // that is not valid JSON leaves an empty menu.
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

        // After a splash redirect the screen keeps no list binding, adapter or click handling.
        if(redirectedToSplash) return;
        setupToolbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // callNumber runs whatever grantResults holds, relying on its own permission check to show
        // the toast after a refusal; other request codes are ignored.
        switch (requestCode) {
            case 9001:
                callNumber();
                break;
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        setAnalyticsScreen("Menu - " + layoutName);
    }

    /**
     * Serves rows straight from the activity's items field, so the list chosen in onCreate is used
     * without being passed in.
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
            // Guards against a null shared list when items was assigned from
            // app.themeConfig.secondaryOptions.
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
            // Every row reports id 0; clicks are resolved by position through getItemAt.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // A row view and its holder are created only when there is no recycled view; a
            // recycled view returns the holder stored in its tag, so the findViewById lookups run
            // once per row view.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.cell_moremenu_03, parent, false);

                holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            TabItem item = items.get(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);
            // The icon bitmap is loaded from the app's storage path on every bind, recycled rows
            // included.
            holder.icon.setImageBitmap(co.graphics.image.util.BitmapLoader.loadBitmap(app.storagePath + File.separator + item.tabInactiveIcon));
            return convertView;
        }

        private class ViewHolder
        {
            public TextView label;
            public ImageView icon;
        }
    }
}
