/*
 * Shows the contact-us entries of one category as a list and turns a tapped row into a call, dial,
 * email, web or LINE action chosen by the row's type. onCreate wires the list and its click
 * handling through setupToolbar and resolves the category from the intent extras. It then either
 * calls refresh directly or first fetches a missing category name with loadCategory, which calls
 * refresh itself. refresh stores the server list in items, and the inner adapter reads that field
 * for every row. A direct call is split across the click handler, the permission request and its
 * result callback, which pass the number through callUri. Each row places its text to the right of
 * either a built-in icon or a remote image.
 */
package com.garronia.module.calling;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.ContactUs;
import com.garronia.model.ContactUsCategory;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Calling03Activity extends AbstractActivity {

    /**
     * Its uuid selects the list on shop versions 10 and up; it comes from the extras, from the
     * layout_param JSON, or from loadCategory, and becomes null if that lookup returns none.
     */
    private ContactUsCategory category;
    /**
     * Latest list from refresh; null until the first successful load, which the adapter treats as
     * zero rows.
     */
    private List<ContactUs> items;
    private LayoutInflater inflater;
    private ListView listView;
    private ContactAdapter adapter;
    /**
     * "tel:" URI of the last tapped calling row, kept in a field because placeCall may run later
     * from onRequestPermissionsResult, after the click handler has returned.
     */
    private String callUri;

    /**
     * Both typefaces are created once in onCreate and applied only when a row view is first
     * inflated, so recycled rows keep them.
     */
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Fetches the category by its uuid to learn its name. On success it replaces the category,
     * which may come back null, and then loads the list. On error it shows a retry prompt whose
     * retry loads the list.
     */
    private void loadCategory() {
        // load the category by its uuid to get its name
        final Calling03Activity self = this;
        // onCreate returns right after calling this, so the list load waits for this callback's
        // refresh instead of running twice.
        ContactUsCategory.getByUuid(this, category.uuid, tag, new ContactUsCategory.CategoryCallback() {
            @Override
            public void onResult(ContactUsCategory checkedCategory, ApiError error) {
                if (error == null) {
                    category = checkedCategory;

                    // The screen is logged here because onResume ran before the name was known and
                    // skipped it.
                    if (category != null && category.name != null && !category.name.equals("")) {
                        String screenName = "Contact Us Category - " + category.name;
                        self.setAnalyticsScreen(screenName);
                    }

                    // If the lookup returned null, refresh falls back to the uuid "0", since it
                    // reads category.uuid only when category is non-null.
                    refresh(null);
                }
                else {
                    showRetry(error.message);
                }
            }
        });
    }

    /**
     * Asks for CALL_PHONE only when it is not yet granted, in which case the answer comes back
     * through onRequestPermissionsResult with code 9001; an already granted permission calls
     * placeCall at once.
     */
    private void requestCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        }
        else {
            placeCall();
        }
    }

    /**
     * The permission is checked again here because onRequestPermissionsResult calls this whatever
     * the user answered, so a denial ends in the toast instead of startActivity. Any exception
     * from parsing or starting the intent shows the same toast.
     */
    private void placeCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }

            startActivity(callIntent);
        }
        catch (Exception ex) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        listView = (ListView) this.findViewById(R.id.listView);

        // The adapter must exist before onCreate calls refresh, because the refresh callback calls
        // adapter.notifyDataSetChanged.
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);

        // Each row acts by its type string; a type matching no branch is only logged. The equals
        // calls run on contactUs.type, so a null type throws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ContactUs contactUs = adapter.getItemAt(position);

                // log
                logFirebaseEvent("contactus", contactUs.type, contactUs.value);

                if (contactUs.type.equals("calling")) {
                    String mobile = "tel:" + contactUs.value;
                    // '#' becomes "%23" because Uri.parse would otherwise read everything after it
                    // as a fragment, outside the number; for example the value "*123#" gives
                    // "tel:*123%23".
                    callUri = mobile.replace("#", "%23");
                    requestCallPermission();
                }
                else if (contactUs.type.equals("dial")) {
                    try {
                        String mobile = "tel:" + contactUs.value;
                        mobile = mobile.replace("#", "%23");

                        final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mobile));
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        Toast toast = Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else if (contactUs.type.equals("email")) {
                    // SENDTO with a mailto URI limits the chooser to mail apps, with the row value
                    // as the address.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactUs.value, null));
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
                else if (contactUs.type.equals("website")) {
                    // Opens the page inside the app's own WebsiteActivity, passing the URL in the
                    // "website_url" extra.
                    Intent intent = new Intent(Calling03Activity.this, WebsiteActivity.class);
                    intent.putExtra("website_url", contactUs.value);
                    startActivity(intent);
                }
                else if (contactUs.type.equals("browser")) {
                    String urlString = contactUs.value;

                    // prepending http://
                    if (urlString.startsWith("http") == false) {
                        urlString = "http://" + urlString;
                    }

                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    startActivity(urlIntent);
                }
                else if (contactUs.type.equals("line")) {
                    // The row value fills the %s at the end of the LINE profile path, and the
                    // resulting URL is opened by whichever app handles it.
                    String urlText = "http://line.me/ti/p/%s";
                    String lineIntentUri = String.format(urlText, contactUs.value);
                    Intent lineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineIntentUri));
                    startActivity(lineIntent);
                }
            }
        });

        // onCreate may later replace this title with the category name or the layout_name extra.
        setToolbarTitle(layoutName);
    }

    /**
     * Order matters here: extras and typefaces are read before the splash check, and setupToolbar
     * must create the adapter before refresh or loadCategory can deliver a list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = Calling03Activity.class.getSimpleName();

        inflater = LayoutInflater.from(this);

        // getExtras() is used without a null check, so the starting intent must carry extras with
        // layout_code and layout_name.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // load typeface
        AssetManager assets = this.getAssets();
        boldTypeface = Typeface.createFromAsset(assets, "NotoSansThai-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(assets, "NotoSansThai-Regular.ttf");

        // After a redirect to the splash screen, setup stops here, with the typefaces loaded but
        // no views wired and nothing loaded.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        // load data
        Bundle extra = getIntent().getExtras();
        // Shop versions 10 and up list one category; older ones skip category handling, and
        // refresh then sends the uuid "0".
        if (app.shopInfo.version >= 10) {
            category = extra.getParcelable("category");
            if (category == null) {
                setToolbarTitle(extra.getString("layout_name"));

                // With no parcelled category, the uuid comes from the "category" key of the
                // layout_param JSON; a parse failure is only printed, leaving a category without a
                // uuid.
                String params = extra.getString("layout_param");
                category = new ContactUsCategory();

                try {
                    JSONObject json = new JSONObject(params);
                    if (app.shopInfo.version < 6) {
                        category.id = json.getInt("category");
                    }
                    else {
                        category.uuid = json.getString("category");
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                setToolbarTitle(category.name);
            }

            // load the category name by its uuid when it is missing
            if (category != null && (category.name == null || category.name.equals(""))) {
                if (app.shopInfo.version >= 8) {
                    loadCategory();
                    return;
                }
            }

            // category must not be null
            if (category == null) {
                finish();
                return;
            }
        }
        else {
            setToolbarTitle(layoutName);
        }

        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs placeCall for code 9001 whether the permission was granted or denied; placeCall checks
     * it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 9001) {
            placeCall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is logged only once a category name is known. Until then loadCategory
        // logs it when the name arrives.
        if (app.shopInfo.version >= 10) {
            if (category == null || category.name == null || category.name.equals("")) {
                return;
            }
            setAnalyticsScreen("Contact Us Category - " + category.name);
        }
        else {
            // Shops below version 10 have no category, so the screen is named from the layout
            // name.
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void refresh(View view) {
        // Below version 10, or with a null category, the uuid is "0"; for example version 9 always
        // loads with "0".
        String categoryUuid = app.shopInfo.version >= 10 && category != null ? category.uuid : "0";
        ContactUs.loadContactUs(this, categoryUuid, tag, new ContactUs.ContactUsCallback() {
            @Override
            public void onResult(List<ContactUs> list, ApiError error) {
                if (error == null) {
                    hideFooter();
                    // items is replaced by the returned list and the adapter is told to redraw;
                    // rows read items directly through getItemAt.
                    items = list;
                    adapter.notifyDataSetChanged();
                }
                else {
                    // An error carrying the app's go-home code shows the message and leaves the
                    // screen; any other error offers a retry.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    }
                    else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Reads the activity's items field instead of holding its own copy, so new data shows only
     * after notifyDataSetChanged.
     */
    private class ContactAdapter extends BaseAdapter {

        private ImageLoader imageLoader;

        public ContactAdapter() {
            imageLoader = MyApplication.getInstance().getImageLoader();
        }

        /**
         * No bounds or null check; the list view passes only positions below getCount, which is
         * zero while items is null.
         */
        public ContactUs getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, 0.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its child views are looked up once; recycled rows get them
            // back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_calling_03, parent, false);
                holder = new ViewHolder();
                holder.networkImage = (NetworkImageView) view.findViewById(R.id.imgCalling);
                holder.telephoneLabel = (TextView) view.findViewById(R.id.lblTelephone);
                holder.iconImage = (ImageView) view.findViewById(R.id.imgIconStandard);
                holder.detailLayout = (LinearLayout) view.findViewById(R.id.layoutDetail);
                holder.nameLabel = (TextView) view.findViewById(R.id.lblName);

                // load typeface
                holder.nameLabel.setTypeface(boldTypeface);
                holder.telephoneLabel.setTypeface(regularTypeface);

                if (holder.labelExtra != null) {
                    holder.labelExtra.setTypeface(boldTypeface);
                }
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            view.setTag(holder);

            ContactUs contactUs = getItemAt(position);
            holder.nameLabel.setText(contactUs.name);
            holder.telephoneLabel.setText(contactUs.value);

            // Each bind sets the anchor rule and both visibilities again, since a recycled row may
            // come from an item of the other kind.
            if (contactUs.image == null) {
                // place detail layout to the right of the standard icon
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                // removeRule exists only from API 17; on older devices addRule alone sets the
                // RIGHT_OF anchor again for the same verb.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.removeRule(RelativeLayout.RIGHT_OF);
                }
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.imgIconStandard);
                holder.detailLayout.setLayoutParams(layoutParams);

                holder.networkImage.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);

                // The built-in icon is chosen by type, with both phone types sharing the green
                // phone drawable.
                if (contactUs.type.equals("calling") || contactUs.type.equals("dial")) {
                    holder.iconImage.setImageResource(R.drawable.smart_phone_green);
                }
                else if (contactUs.type.equals("email")) {
                    holder.iconImage.setImageResource(R.drawable.contactus_email);
                }
                else if (contactUs.type.equals("website") || contactUs.type.equals("browser")) {
                    holder.iconImage.setImageResource(R.drawable.contactus_website);
                }
                else if (contactUs.type.equals("line")) {
                    holder.iconImage.setImageResource(R.drawable.contactus_line);
                }
                else if (contactUs.type.equals("other")) {
                    holder.iconImage.setImageResource(R.drawable.contactus_other);
                }
            }
            else {
                // place detail layout to the right of the network image
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    layoutParams.removeRule(RelativeLayout.RIGHT_OF);
                }
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.imgCalling);
                holder.detailLayout.setLayoutParams(layoutParams);

                holder.networkImage.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                // NetworkImageView fetches the URL through the application's shared Volley
                // ImageLoader.
                holder.networkImage.setImageUrl(contactUs.image.url, imageLoader);
            }

            return view;
        }

        /**
         * Holds one row's child views and is stored as that row's tag so getView skips the lookups
         * on reuse.
         */
        private class ViewHolder {
            NetworkImageView networkImage;
            TextView telephoneLabel;
            TextView nameLabel;
            LinearLayout detailLayout;
            TextView labelExtra;
            ImageView iconImage;
        }
    }
}
