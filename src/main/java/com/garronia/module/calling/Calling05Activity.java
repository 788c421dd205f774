/*
 * Shows a tappable list of contact entries (phone call, dialer, email, in-app website, browser
 * link, LINE) and, when the shop version is 10 or higher, limits it to one contact category taken
 * from the launching intent. onCreate reads the intent extras, builds the list through
 * setupToolbar, resolves the category, then either fetches the category details first through
 * loadCategory or calls refresh directly. Both paths end in refresh, which replaces the
 * shared items list that CallingAdapter reads. A tap dispatches on the entry's type; direct calls
 * pass through the CALL_PHONE permission check, and the number is kept in callUri so makeCall can
 * still use it after the permission callback.
 */
package com.garronia.module.calling;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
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

public class Calling05Activity extends AbstractActivity {
    /**
     * Adapter over the activity's items field rather than a copy of its own, so whoever replaces
     * items must call notifyDataSetChanged for the list to redraw.
     */
    private class CallingAdapter extends BaseAdapter {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        public ContactUs getItemAt(int arg0) {
            return items.get(arg0);
        }

        @Override
        public int getCount() {
            // items stays null until the first successful load, so the list shows no rows instead
            // of failing.
            if (items == null)
                return 0;
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated and its views looked up once, with typefaces applied once;
            // recycled rows get the same holder back from their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_calling_05, parent, false);
                holder = new ViewHolder();
                holder.photoView = (NetworkImageView) convertView.findViewById(R.id.imgCalling);
                holder.phoneLabel = (TextView) convertView.findViewById(R.id.lblTelephone);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imgIconStandard);
                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.layoutDetail);
                holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);
                holder.nameLabel.setTypeface(boldTypeface);
                holder.phoneLabel.setTypeface(regularTypeface);
                if (holder.extraLabel != null)
                    holder.extraLabel.setTypeface(boldTypeface);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            ContactUs contactUs = getItemAt(position);
            holder.nameLabel.setText(contactUs.name);
            holder.phoneLabel.setText(contactUs.value);
            // Rows are recycled, so the detail block's LEFT_OF anchor must be reset each time:
            // next to the type icon when there is no image, next to the photo otherwise.
            // removeRule only exists from API 17; on older versions addRule with the same verb
            // replaces the previous anchor.
            if (contactUs.image == null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                }
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.imgIconStandard);
                holder.detailLayout.setLayoutParams(layoutParams);
                holder.photoView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                // Icon follows the type: "dial" shares the phone icon with "calling", and
                // "browser" shares the website icon. A type matching no branch keeps whatever
                // image the view already had.
                if (contactUs.type.equals("calling") || contactUs.type.equals("dial")) {
                    holder.iconView.setImageResource(R.drawable.smart_phone_green);
                } else if (contactUs.type.equals("email")) {
                    holder.iconView.setImageResource(R.drawable.contactus_email);
                } else if (contactUs.type.equals("website") || contactUs.type.equals("browser")) {
                    holder.iconView.setImageResource(R.drawable.contactus_website);
                } else if (contactUs.type.equals("line")) {
                    holder.iconView.setImageResource(R.drawable.contactus_line);
                } else if (contactUs.type.equals("other")) {
                    holder.iconView.setImageResource(R.drawable.contactus_other);
                }
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= 17) {
                    layoutParams.removeRule(RelativeLayout.LEFT_OF);
                }
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.imgCalling);
                holder.detailLayout.setLayoutParams(layoutParams);
                holder.photoView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                // The photo is loaded through the shared Volley image loader from the entry's
                // image URL.
                holder.photoView.setImageUrl(contactUs.image.url, imageLoader);
            }
            return convertView;
        }

        private class ViewHolder {
            NetworkImageView photoView;
            TextView phoneLabel;
            TextView nameLabel;
            TextView extraLabel;
            ImageView iconView;
            LinearLayout detailLayout;
        }
    }

    private LayoutInflater inflater;
    private ListView listView;
    private CallingAdapter adapter;
    /**
     * Replaced as a whole by the refresh callback; null before the first successful load.
     */
    private List<ContactUs> items;
    /**
     * Only set when the shop version is 10 or higher: taken from the intent parcel, built from the
     * layout_param JSON, or replaced by the result of loadCategory.
     */
    private ContactUsCategory category;
    private Typeface boldTypeface;
    private Typeface regularTypeface;
    /**
     * Holds the tel: URI between checkCallPermission and makeCall, because the permission answer
     * arrives later in a separate callback.
     */
    private String callUri;

    /**
     * Fetches the full category by uuid when the one received has no name, replaces category with
     * it, sets the analytics screen when a name is present, then loads the entries. On error a
     * retry prompt is shown whose retry calls refresh.
     */
    private void loadCategory() {
        ContactUsCategory.getByUuid(this, category.uuid, tag, new ContactUsCategory.CategoryCallback() {
            @Override
            public void onResult(ContactUsCategory contactUsCategory, ApiError error) {
                if (error == null) {
                    category = contactUsCategory;
                    if (category != null && category.name != null && !category.name.equals(""))
                        setAnalyticsScreen("Contact Us Category - " + category.name);
                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }


    /**
     * Request code 9001 is the one onRequestPermissionsResult watches for; with permission already
     * granted the call starts at once.
     */
    private void checkCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    9001);
        } else {
            makeCall();
        }
    }

    private void makeCall() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(callUri));
            // The check runs again because this is also reached after the permission dialog,
            // whatever the user chose; a denial shows the same toast as a failed ACTION_CALL.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(callIntent);
        } catch (Exception ex) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new CallingAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactUs contactUs = adapter.getItemAt(position);
                logFirebaseEvent("contactus", contactUs.type, contactUs.value);
                // "calling" places the call directly and needs CALL_PHONE; "dial" below only opens
                // the dialer with the number filled in, so it needs no permission.
                if (contactUs.type.equals("calling")) {
                    callUri = "tel:" + contactUs.value;
                    // A raw "#" would be read as the start of a URI fragment and cut off the
                    // number, so it is encoded; for example "*123#" becomes "tel:*123%23".
                    callUri = callUri.replace("#", "%23");
                    checkCallPermission();
                } else if (contactUs.type.equals("dial")) {
                    try {
                        // This local callUri shadows the field, so a dial tap never changes a call
                        // that is still waiting for permission.
                        String callUri = ("tel:" + contactUs.value).replace("#", "%23");
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(callUri));
                        startActivity(callIntent);
                    } catch (Exception ex) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("email")) {
                    // fromParts encodes the address into a mailto URI, and the chooser lets the
                    // user pick the mail app.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto",contactUs.value, null));
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else if (contactUs.type.equals("website")) {

                    // "website" opens inside the app, passing the raw value as website_url, while
                    // "browser" below hands the URL to an external app.
                    Intent webIntent = new Intent(Calling05Activity.this, WebsiteActivity.class);
                    webIntent.putExtra("website_url", contactUs.value);
                    startActivity(webIntent);
                } else if (contactUs.type.equals("browser")) {
                    String url = contactUs.value;
                    if (!url.startsWith("http"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                } else if (contactUs.type.equals("line")) {
                    // The value is placed as the last path segment of the LINE profile URL.
                    String url = String.format("http://line.me/ti/p/%s", contactUs.value);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });
        // onCreate may later replace this title with the category name.
        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        tag = Calling05Activity.class.getSimpleName();
        inflater = LayoutInflater.from(this);

        // Requires the launching intent to carry extras: layout_code becomes the layoutCode and
        // layout_name the default title.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");
        boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        // When the superclass has already sent the user to the splash screen, no views are built
        // and nothing is loaded.
        if (redirectedToSplash)
            return;
        setupToolbar();

        Bundle b = getIntent().getExtras();
        if (app.shopInfo.version >= 10) {
            // A category passed as a parcel wins; otherwise a category is built from the JSON in
            // layout_param, whose "category" key is read as the uuid.
            category = (ContactUsCategory) b.getParcelable("category");
            if (category == null) {
                setToolbarTitle(b.getString("layout_name"));
                String category_id = b.getString("layout_param");
                category = new ContactUsCategory();
                try {
                    JSONObject params = new JSONObject(category_id);
                    if (app.shopInfo.version < 6)
                        category.id = params.getInt("category");
                    else
                        category.uuid = params.getString("category");
                } catch (JSONException e) {
                    // Malformed JSON leaves the new category with neither id nor uuid, and setup
                    // still continues to the name check below.
                    e.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }

            // A category without a name, such as one built from JSON, is fetched first;
            // loadCategory calls refresh itself, so returning here keeps the list from
            // loading twice.
            if (category != null && (category.name == null || category.name.equals("")) && app.shopInfo.version >= 8) {
                //We should download by category detail
                loadCategory();
                return;
            } else if (category == null) {
                finish();
                return;
            }
        } else {
            setToolbarTitle(layoutName);
        }
        refresh(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whatever the grant result was; makeCall checks the permission again and shows a
        // toast when it is missing.
        if (requestCode == 9001) {
            makeCall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Below version 10 the screen is named after the menu title, since there is no category.
        if (app.shopInfo.version >= 10) {
            if (category != null && category.name != null && !category.name.equals("")) {
                setAnalyticsScreen("Contact Us Category - " + category.name);
            }
        } else {
            String title = "Menu - " + layoutName;
            setAnalyticsScreen(title);
        }
    }

    @Override
    public void refresh(View view) {
        // "0" is sent when no category applies, either because the shop version is below 10 or
        // because category is null.
        String uuid = "0";
        if (app.shopInfo.version >= 10 && category != null)
            uuid = category.uuid;
        ContactUs.loadContactUs(this, uuid, tag, new ContactUs.ContactUsCallback() {
            @Override
            public void onResult(List<ContactUs> contactUsList, ApiError error) {
                if (error == null) {
                    hideFooter();
                    items = contactUsList;
                    adapter.notifyDataSetChanged();
                } else {
                    // The app's cancel code shows the message and goes home; any other error shows
                    // the retry footer so refresh can be run again.
                    if (error.code.equals(app.goHomeErrorCode))
                        showMessageAndGoHome(error.message);
                    else
                        showRetry(error.message);
                }
            }
        });
    }
}
