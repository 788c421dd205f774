/*
 * Shows a grid of menu entries taken from the app's shared secondaryOptions list and launches
 * whatever each entry points to. onCreate picks the entries: either all of them, or only those
 * whose groupName matches the "category" in the layout_param extra. setupToolbar binds the grid to
 * GridAdapter, which reads the items field on every call. A tap on a feature 29 item runs a
 * contact action (call, dial, email, in-app page, browser, LINE); any other tap splits the item's
 * layoutCode to pick a module activity through ModuleResolver and passes the rest of the code and
 * the item's parameters on as extras. Calling goes through a runtime CALL_PHONE permission request
 * whose result re-enters dialCall, with the number held in phoneUri between the two steps.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app.R;
import com.garronia.model.TabItem;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.modules.ModuleResolver;
import co.graphics.image.util.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marked deprecated; MoreMenu01WhiteLabelActivity in the same package repeats this menu and its
 * click handling and adds notification badges.
 */
@Deprecated
public class MoreMenu01Activity extends AbstractActivity {

    protected String className = MoreMenu01Activity.class.getSimpleName();
    /**
     * Created in setupToolbar; it reads entries through the outer items field, so it shows
     * whatever list that field holds at draw time.
     */
    private GridAdapter adapter;
    private GridView gridView;
    private List<TabItem> items = new ArrayList<>();
    private String layoutParam;
    /**
     * Held in a field because the permission answer arrives in a separate callback that still
     * needs the number.
     */
    private String phoneUri;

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

        setContentView(R.layout.activity_moremenu_01);

        // The launching intent must carry extras, since getExtras is used without a check;
        // layout_name becomes the toolbar title and the analytics screen name.
        layoutName = getIntent().getExtras().getString("layout_name");
        // Runs before items is filled below; that works because the adapter and click listener
        // read the items field when called, not when created.
        setupToolbar();

        // From version 14 the layout_param JSON may narrow the grid to one group; below it every
        // secondaryOptions entry is shown.
        if(app.shopInfo.version >= 14){

            layoutParam = getIntent().getExtras().getString("layout_param");


            try{
                JSONObject json = new JSONObject(layoutParam);

                if(json.has("category")){

                    String categoryLabel = json.getString("category");


                    // Keeps secondaryOptions order; the match is exact and case sensitive, so
                    // "News" does not match "news".
                    for(int i=0; i<app.themeConfig.secondaryOptions.size(); i++){
                        TabItem subItem = (TabItem) app.themeConfig.secondaryOptions.get(i);

                        if(subItem.groupName.equals(categoryLabel)) items.add(subItem);
                    }

                } else {

                    // This assigns the shared app.themeConfig.secondaryOptions list itself, not a copy. The
                    // filtered branch above instead builds a list owned by this activity.
                    items = app.themeConfig.secondaryOptions;
                }


            }catch(JSONException e){

                // A layout_param that does not parse as JSON leaves an empty grid rather than
                // falling back to the full list.
                items = new ArrayList<TabItem>();

                e.printStackTrace();
            }

        } else {

            items = app.themeConfig.secondaryOptions;
        }

        if (redirectedToSplash) return;
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        setToolbarTitle(layoutName);

        gridView = (GridView) findViewById(R.id.gridView);
        adapter = new GridAdapter(this);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the same items list the adapter draws, so each tap maps to the
                // cell that was touched.
                TabItem item = items.get(position);
                // Feature 29 items are direct contact actions whose tabParameter holds a "type"
                // and a "value"; every other item opens a module.
                if (item.tabFeature == 29) {

                    try {

                        JSONObject json = new JSONObject(item.tabParameter);
                        String content = json.optString("value");

                        // Logged for every type, including a type that matches no branch below and
                        // so does nothing else.
                        logFirebaseEvent("ui_action", json.optString("type"), content);

                        if (json.optString("type").equals("calling")) {

                            // The tel: URI must be stored before asking for permission, as the
                            // grant may come back later in onRequestPermissionsResult.
                            phoneUri = "tel:" + content;
                            requestCallPermission();

                        } else if (json.optString("type").equals("dial")) {

                            try {
                                String uri = "tel:" + content;

                                // ACTION_DIAL only fills in the dialer, so no permission is
                                // requested here, unlike "calling".
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception e) {

                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (json.optString("type").equals("email")) {

                            // A mailto URI with the value as the recipient; the chooser lets the
                            // user pick an email app.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", content, null));
                            Intent chooser = null;
                            chooser = Intent.createChooser(emailIntent, "Send email...");
                            startActivity(chooser);

                        } else if (json.optString("type").equals("website")) {

                            // Opens the page inside the app, titled with the item's name, whereas
                            // "browser" hands the URL to an outside app.
                            Intent intent = new Intent(MoreMenu01Activity.this, WebsiteActivity.class);
                            intent.putExtra("website_url", content);
                            intent.putExtra("layout_name", item.tabName);
                            startActivity(intent);

                        } else if(json.optString("type").equals("browser")) {

                            String url = content;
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

                    // layoutCode is a comma-separated chain; the entry at moduleStartIndex names
                    // the activity to open and the entries after it become its layout_code.
                    String[] lc = item.layoutCode.split(",");
                    int moduleStartIndex = 0;

                    // A substring test on the whole lowercased layoutCode, so a category code
                    // anywhere in the chain counts; an item without a non-empty tabParameter
                    // always starts at the first entry.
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
                            // Example: category "3" is one specific category, so moduleStartIndex
                            // becomes 1; "0" or "3,7" keep it at 0 and the category screen opens
                            // first. A missing "category" key throws and leaves it at 0.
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

                    // Example: "A,B,C" gives "B,C" at index 0 and "C" at index 1; a one-entry
                    // chain gives "".
                    for (int i = moduleStartIndex + 1; i < lc.length; i++) {

                        if (!lcParam.equals("")) lcParam += ",";

                        lcParam += lc[i];
                    }

                    if(lc[moduleStartIndex].toLowerCase().equals("website")){

                        try{

                            JSONObject potato = new JSONObject(item.tabParameter);

                            // Only outside equal to 1 opens the URL in an outside app and stops
                            // here; otherwise, or on bad JSON, control falls through to the normal
                            // module launch below.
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

                        // With a config present, getpoint01 and letzqbranch fall through to the normal launch.
                        // Without one, the user is sent to Member01Activity, and none of this
                        // item's extras are passed.
                        if(ModuleResolver.currentMember != null){

                        }else{

                            Intent intent = new Intent().setClassName(MoreMenu01Activity.this, ModuleResolver.findModuleClass("Member01Activity"));
                            intent.putExtra("layout_name", "Member");
                            startActivity(intent);
                            return;
                        }
                    }


                    // The chosen entry keeps its own case when "Activity" is appended, so
                    // "Website" is looked up as "WebsiteActivity".
                    Intent intent = new Intent().setClassName(MoreMenu01Activity.this, ModuleResolver.findModuleClass(lc[moduleStartIndex] + "Activity"));

                    // Every module launch gets the same three extras: the rest of the chain, the
                    // item's title and its raw tabParameter.
                    intent.putExtra("layout_code", lcParam);
                    intent.putExtra("layout_name", item.tabName);
                    intent.putExtra("layout_param", item.tabParameter);

                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 9001 must match the request code used in requestCallPermission. dialCall checks the
        // permission again, because this callback also runs when the user denies it.
        if (requestCode == 9001) {

            dialCall();
        }
    }

    /**
     * When CALL_PHONE is already granted the call starts at once; otherwise the system dialog
     * opens and its answer arrives in onRequestPermissionsResult with code 9001.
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
     * Uses phoneUri from the last "calling" tap. A missing permission and any exception while
     * starting the call both show the same message.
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

    /**
     * Draws each entry as a cell_moremenu_01 cell with a label and an icon; it holds no data of
     * its own.
     */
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
            // Every row reports id 0; the click listener goes by position only.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A cell is inflated only when the grid has none to recycle; a recycled cell brings
            // its ViewHolder back through its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_moremenu_01, parent, false);

                holder = new ViewHolder();

                holder.label = (TextView) convertView.findViewById(R.id.lblItem);
                holder.icon = (ImageView) convertView.findViewById(R.id.imgItem);


            } else holder = (ViewHolder) convertView.getTag();

            convertView.setTag(holder);

            TabItem item = items.get(position);
            holder.label.setText(item.tabName);
            holder.label.setTextColor(app.headerColor);

            // Icons are loaded from app.storagePath on every bind, with no cache in this adapter.
            holder.icon.setImageBitmap(BitmapLoader.loadBitmap(app.storagePath + File.separator + item.tabInactiveIcon));


            return convertView;
        }

        private class ViewHolder {
            public TextView label;
            public ImageView icon;
        }
    }
}
