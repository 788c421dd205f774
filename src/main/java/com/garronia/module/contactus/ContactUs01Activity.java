/*
 * Lists contact entries and turns a tap on one into an action chosen by its type string: a direct
 * call after the CALL_PHONE permission, the dialer, an email chooser, the in-app website screen,
 * an external browser, or a formatted profile URL. onCreate reads the layout extras and builds the
 * toolbar and list. For shop version 10 and up, it also resolves a ContactUsCategory from a
 * parcelable extra or from the JSON in layout_param, and fetches it by uuid when it has no name.
 * refresh loads the contacts for that category, or for "0", into items, which ContactAdapter reads
 * for each row. A load error either sends the user home or shows a retry footer.
 */
package com.garronia.module.contactus;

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

public class ContactUs01Activity extends AbstractActivity {

    private ListView listView;

    private ContactAdapter adapter;

    private LayoutInflater inflater;

    /**
     * Null until the first successful load; ContactAdapter.getCount treats null as zero rows.
     */
    private List<ContactUs> items;

    /**
     * Used only when the shop version is 10 or higher; its uuid picks which contacts refresh
     * loads.
     */
    private ContactUsCategory category;

    private Typeface boldTypeface;

    private Typeface regularTypeface;

    /**
     * Runs from onCreate after the splash-redirect check, so the list and its adapter exist before
     * refresh fills items.
     */
    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        this.listView = (ListView) findViewById(R.id.listView);
        this.adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header rows, so the tapped position indexes items directly.
                ContactUs contact = adapter.getContact(position);
                logFirebaseEvent("contactus",contact.type,contact.value);
                if (contact.type.equals("calling")) {
                    // '#' has to be encoded inside a tel: URI
                    callNumber = "tel:" + contact.value;
                    // Example: a value of *123# becomes tel:*123%23. The number is kept in
                    // callNumber because the permission result arrives later, in a separate
                    // callback.
                    callNumber = callNumber.replace("#", "%23");
                    requestCallPermission();
                } else if (contact.type.equals("dial")) {
                    // Opening the dialer needs no permission; the catch shows a toast when no app
                    // can handle the intent.
                    try {
                        String uri = "tel:" + contact.value;
                        uri = uri.replace("#", "%23");
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                    
                } else if (contact.type.equals("email")) {
                    // Builds a mailto URI with the contact value as the recipient and lets the
                    // user choose the mail app.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contact.value, null));
                    startActivity(Intent.createChooser(intent, "Send email..."));
                } else if (contact.type.equals("website")) {
                    Intent intent = new Intent(ContactUs01Activity.this, WebsiteActivity.class);
                    intent.putExtra("website_url", contact.value);
                    startActivity(intent);
                } else if (contact.type.equals("browser")) {
                    String urlToForward = contact.value;
                    if (!urlToForward.startsWith("http")) {
                        urlToForward = "http://" + contact.value;
                    }
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToForward));
                    startActivity(browserIntent);
                } else if (contact.type.equals("line")) {
                    // The contact value is placed into a fixed profile URL that is opened
                    // externally. Types that match no branch, such as other, do nothing when
                    // tapped.
                    String url = String.format("http://line.me/ti/p/%s", contact.value);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
        });

        setToolbarTitle(layoutName);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = ContactUs01Activity.class.getSimpleName();


        this.inflater = LayoutInflater.from(this);

        // Extras must be present; a launch without them throws here.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        this.boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        this.regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

        // Once the base class has set redirectedToSplash, the screen stops before building the
        // list or starting any load.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        Bundle bundle = getIntent().getExtras();
        // From version 10 the screen is tied to a category; older versions load contacts for "0"
        // under the layout name.
        if (app.shopInfo.version >= 10) {
            this.category = bundle.getParcelable("category");
            // Without a parcelable category, one is built from the category key of the
            // layout_param JSON. A JSON error leaves that category with no id or uuid.
            if (category == null) {
                setToolbarTitle(bundle.getString("layout_name"));
                String params = bundle.getString("layout_param");
                this.category = new ContactUsCategory();
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    if (app.shopInfo.version < 6) {
                        category.id = jsonObject.getInt("category");
                    } else {
                        category.uuid = jsonObject.getString("category");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }

            // Without a name the category has to be fetched first
            if (category != null) {
                if (category.name == null || category.name.equals("")) {
                    // From version 8 the nameless category is fetched by uuid and refresh runs in
                    // that callback, so onCreate returns here without loading.
                    if (app.shopInfo.version >= 8) {
                        loadCategory();
                        return;
                    }
                }
            }

            if (category == null) {
                finish();
                return;
            }
        } else {
            setToolbarTitle(layoutName);
        }

        // Passing null is fine because refresh does not use the view argument.
        refresh(null);
    }

    /**
     * Replaces category with the fetched result and then loads its contacts. On error the retry
     * footer is shown and no contacts are loaded.
     */
    private void loadCategory() {
        ContactUsCategory.getByUuid(this, category.uuid, tag, new ContactUsCategory.CategoryCallback() {
            @Override
            public void onResult(ContactUsCategory result, ApiError error) {
                if (error == null) {
                    category = result;
                    if (category != null) {
                        if (category.name != null) {
                            if (!category.name.equals("")) {
                                setAnalyticsScreen("Contact Us Category - " + category.name);
                            }
                        }
                    }
                    refresh(null);
                } else {
                    showRetry(error.message);
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Set by a calling tap and read by placeCall, so the number survives the permission dialog.
     */
    private String callNumber;

    private static final int REQUEST_CALL_PHONE_PERMISSION = 9001;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // placeCall runs whatever the user chose; it checks the permission again and shows a toast
        // instead of calling if it was denied.
        if (requestCode == REQUEST_CALL_PHONE_PERMISSION) {
            placeCall();
        }
    }

    private void requestCallPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION);
        } else {
            placeCall();
        }
    }

    private void placeCall() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(callNumber));
            // Checked again because this method is also reached from the permission result, which
            // may be a denial.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The analytics screen name is set only once the category has a non-empty name; before
        // version 10 the layout name is used.
        if (app.shopInfo.version >= 10) {
            if (category != null) {
                if (category.name != null) {
                    if (!category.name.equals("")) {
                        setAnalyticsScreen("Contact Us Category - " + category.name);
                    }
                }
            }
        } else {
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    @Override
    public void refresh(View view) {
        // The category argument is the category's uuid from version 10 on, or "0" when there is no
        // category or the version is older.
        ContactUs.loadContactUs(this, app.shopInfo.version >= 10 ? (category == null ? "0" : category.uuid) : "0", tag, new ContactUs.ContactUsCallback() {
            @Override
            public void onResult(List<ContactUs> result, ApiError error) {
                if (error == null) {
                    hideFooter();

                    items = result;
                    adapter.notifyDataSetChanged();
                } else {
                    // A match with the app's go-home error code leaves the screen; any other error
                    // shows a retry message.
                    if (error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showRetry(error.message);
                    }
                }
            }
        });
    }

    /**
     * Builds rows from the activity's items list and fonts, and shows either a remote image or a
     * built-in icon for each contact type.
     */
    private class ContactAdapter extends BaseAdapter {

        private ImageLoader imageLoader;

        public ContactAdapter() {
            // Uses the application-wide image loader, so rows share one request queue and cache.
            this.imageLoader = MyApplication.getInstance().getImageLoader();
        }

        /**
         * Has no bounds check; callers pass positions taken from the list itself.
         */
        public ContactUs getContact(int position) {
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
        public Object getItem(int i) {
            return getContact(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler works from the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            // The holder is built once per inflated row and kept in the view tag, so recycled rows
            // skip the view lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_contactus_01, viewGroup, false);

                holder = new ViewHolder();

                holder.imageCalling = (NetworkImageView) view.findViewById(R.id.imgCalling);
                holder.icon = (ImageView) view.findViewById(R.id.imgIconStandard);
                holder.nameText = (TextView) view.findViewById(R.id.lblName);
                holder.telephoneText = (TextView) view.findViewById(R.id.lblTelephone);
                holder.detailLayout = (LinearLayout) view.findViewById(R.id.layoutDetail);

                holder.nameText.setTypeface(boldTypeface);
                holder.telephoneText.setTypeface(regularTypeface);

                if (holder.subtitleText != null) {
                    holder.subtitleText.setTypeface(boldTypeface);
                }

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ContactUs contact = getContact(i);
            holder.nameText.setText(contact.name);
            holder.telephoneText.setText(contact.value);

            // Without an image the built-in icon for the contact type is shown
            if (contact.image == null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                // removeRule exists only from API 17; addRule then overwrites the RIGHT_OF anchor
                // on any version.
                if (Build.VERSION.SDK_INT >= 17) {
                    lp.removeRule(RelativeLayout.RIGHT_OF);
                }
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.imgIconStandard);
                holder.detailLayout.setLayoutParams(lp);

                holder.imageCalling.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);

                // Calling and dial share one icon, as do website and browser. Any type not listed
                // keeps the icon a recycled row already had.
                if (contact.type.equals("calling") || contact.type.equals("dial")) {
                    holder.icon.setImageResource(R.drawable.contactus_calling_icon);
                } else if (contact.type.equals("email")) {
                    holder.icon.setImageResource(R.drawable.contactus_email_icon);
                } else if (contact.type.equals("website") || contact.type.equals("browser")) {
                    holder.icon.setImageResource(R.drawable.contactus_world_icon);
                } else if (contact.type.equals("line")) {
                    holder.icon.setImageResource(R.drawable.contactus_line_icon);
                } else if (contact.type.equals("other")) {
                    holder.icon.setImageResource(R.drawable.contactus_other_icon);
                }
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                if (Build.VERSION.SDK_INT >= 17) {
                    lp.removeRule(RelativeLayout.RIGHT_OF);
                }
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.imgCalling);
                holder.detailLayout.setLayoutParams(lp);

                holder.imageCalling.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);

                // The remote image is fetched through the shared loader and replaces the built-in
                // icon for this row.
                holder.imageCalling.setImageUrl(contact.image.url, imageLoader);
            }

            return view;
        }

        /**
         * Row view references cached in the view tag; subtitleText is only used when it has been
         * set.
         */
        private class ViewHolder {

            TextView nameText;

            TextView telephoneText;

            TextView subtitleText;

            NetworkImageView imageCalling;

            ImageView icon;

            LinearLayout detailLayout;
        }
    }
}
