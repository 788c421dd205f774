/*
 * Shows a list of contact entries fetched from the server and, when a row is tapped, acts on the
 * entry's type: place a call, open the dialer, compose an email, open an in-app website or an
 * external browser, or open a profile link. From shopInfo.version 10 the list belongs to a
 * category, taken from the extras or from layout_param. If that category has no name, loadCategory
 * fetches it first and then calls refresh; otherwise onCreate calls refresh directly. refresh
 * fills the contacts field that ContactAdapter renders. For direct calls, phoneNumber holds the
 * number across the CALL_PHONE permission request with code 9001.
 */
package com.garronia.module.calling;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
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

public class Calling02Activity extends AbstractActivity
{

    /**
     * Null until the first successful refresh; the adapter reports zero rows until then.
     */
    private List<ContactUs> contacts;
    private ListView listView;
    private LayoutInflater inflater;
    private ContactAdapter adapter;
    /**
     * Only used from version 10; its uuid selects which list refresh loads.
     */
    private ContactUsCategory category;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    /**
     * Needs category to already hold a uuid. The server object replaces it and may be null, in
     * which case refresh loads with "0".
     */
    private void loadCategory()
    {
        // Fetches the category by uuid; on success its name labels the analytics screen and the
        // list is loaded, on error a retry loads the list.
        ContactUsCategory.getByUuid(this, category.uuid, tag, new ContactUsCategory.CategoryCallback() {
            @Override
            public void onResult(ContactUsCategory categoryObject, ApiError apiError) {
                if(apiError == null) {
                    category = categoryObject;
                    if (category != null && category.name != null && !category.name.equals(""))
                        setAnalyticsScreen("Contact Us Category - " + category.name);

                    refresh(null);
                } else {
                    showRetry(apiError.message);
                }
            }
        });
    }

    /**
     * Holds the "tel:" URI text built on a tap; dialPhone reads it, possibly later, after the
     * permission dialog answers.
     */
    private String phoneNumber;

    private void checkCallPermission()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 9001);
        } else {
            dialPhone();
        }
    }

    /**
     * ACTION_CALL places the call without user confirmation, so the permission is checked again
     * here: this method is also reached from onRequestPermissionsResult whatever the user chose.
     */
    private void dialPhone()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(phoneNumber));

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                return;
            }
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();

        // footerLayout is set here, before onCreate triggers the first refresh, whose result may
        // show or hide it.
        footerLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position is used directly as an index into contacts.
                final ContactUs contactUs = adapter.getContact(position);

                logFirebaseEvent("contactus", contactUs.type, contactUs.value);
                StringBuilder tel;
                Intent intent;
                if (contactUs.type.equals("calling")) {
                    tel = new StringBuilder();
                    tel.append("tel:").append(contactUs.value);

                    phoneNumber = tel.toString();
                    // In a URI "#" starts a fragment and would cut off the number, so it is
                    // encoded; "*123#" becomes "tel:*123%23".
                    phoneNumber = phoneNumber.replace("#", "%23");
                    checkCallPermission();
                } else if (contactUs.type.equals("dial")) {
                    try {
                        tel = new StringBuilder();
                        tel.append("tel:").append(contactUs.value);

                        String str = tel.toString();
                        str = str.replace("#", "%23");
                        // ACTION_DIAL only fills in the dialer and needs no permission; the catch
                        // covers devices with no dialer.
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(str));
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if(contactUs.type.equals("email")) {
                    // The chooser lets the user pick the mail app.
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactUs.value, null));
                    startActivity(Intent.createChooser(intent, "Send email..."));
                } else if (contactUs.type.equals("website")) {
                    Intent intent2;
                    intent2 = new Intent(Calling02Activity.this, WebsiteActivity.class);
                    intent2.putExtra("website_url", contactUs.value);
                    startActivity(intent2);
                } else if(contactUs.type.equals("browser")) {
                    String url = contactUs.value;
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if(contactUs.type.equals("line")) {
                    // The value is placed into a fixed profile URL format and opened by whatever
                    // app handles it.
                    String url = String.format("http://line.me/ti/p/%s", contactUs.value);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        setToolbarTitle(layoutName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        tag = Calling02Activity.class.getSimpleName();
        inflater = LayoutInflater.from(this);
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");

        if (redirectedToSplash)
            return;
        
        setupToolbar();

        // These extras are the same ones read above for layout_code and layout_name.
        Bundle extras = getIntent().getExtras();
        // From version 10 the list is tied to a category, taken from the extras or from the
        // "category" entry of layout_param.
        if (app.shopInfo.version >= 10) {
            category = extras.getParcelable("category");
            // With no Parcelable category, a bare one is built from layout_param. Its name stays
            // null, so the check below sends it through loadCategory.
            if (category == null) {
                setToolbarTitle(extras.getString("layout_name"));

                String param = extras.getString("layout_param");
                category = new ContactUsCategory();
                try {
                    JSONObject jsHomeInfoParam = new JSONObject(param);
                    if(app.shopInfo.version < 6)
                        category.id = jsHomeInfoParam.getInt("category");
                    else
                        category.uuid = jsHomeInfoParam.getString("category");
                } catch (JSONException e) {
                    // On malformed JSON the category keeps no uuid and flow goes on with it.
                    e.printStackTrace();
                }
            } else {
                setToolbarTitle(category.name);
            }

            // The category is fetched only when it has no name and version is at least 8.
            // Otherwise a null category closes the screen and any other category loads its list at
            // once.
            if (category != null && (category.name == null || category.name.equals(""))
                    && app.shopInfo.version >= 8) {
                loadCategory();
            } else {
                if (category == null) {
                    finish();
                } else {
                    refresh(null);
                }
            }
        } else {
            setToolbarTitle(layoutName);
            refresh(null);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Make sure it's our CALL_PHONE request
        if (requestCode == 9001) {
            dialPhone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // From version 10 the screen is named after the category, but only once a name is known;
        // earlier versions use the layout name.
        if (app.shopInfo.version >= 10) {
            if (category != null && category.name != null && !category.name.equals(""))
                setAnalyticsScreen("Contact Us Category - " + category.name);
        } else {
            setAnalyticsScreen("Menu - " + layoutName);
        }
    }

    /**
     * Reads the outer contacts list directly, so refresh only has to swap that list and call
     * notifyDataSetChanged.
     */
    private class ContactAdapter extends BaseAdapter
    {
        private ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();

        private class ViewHolder {
            NetworkImageView photoView;
            TextView nameLabel;
            TextView subtitleLabel;
            TextView telephoneLabel;
            ImageView iconView;
            LinearLayout detailLayout;
        }

        public ContactUs getContact(int position)
        {
            return contacts.get(position);
        }

        public int getCount()
        {
            if (contacts == null) return 0;
            else return contacts.size();
        }

        public Object getItem(int position)
        {
            return getContact(position);
        }

        public long getItemId(int position)
        {
            // Rows have no stable ids; every item reports 0.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder; recycled rows reuse
            // the holder kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_calling_02, parent, false);
                holder = new ViewHolder();
                holder.photoView = (NetworkImageView) convertView.findViewById(R.id.imgCalling);
                holder.telephoneLabel = (TextView) convertView.findViewById(R.id.lblTelephone);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imgIconStandard);
                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.layoutDetail);
                holder.nameLabel = (TextView) convertView.findViewById(R.id.lblName);

                holder.nameLabel.setTypeface(boldTypeface);
                holder.telephoneLabel.setTypeface(regularTypeface);
                if (holder.subtitleLabel != null)
                    holder.subtitleLabel.setTypeface(boldTypeface);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);

            ContactUs contact = getContact(position);
            holder.nameLabel.setText(contact.name);
            holder.telephoneLabel.setText(contact.value);
            // Rows are recycled, so both branches reset the RIGHT_OF anchor and both views'
            // visibility instead of relying on the previous row's state.
            if (contact.image == null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                // removeRule exists only from API 17; addRule then sets the new anchor either way.
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    lp.removeRule(RelativeLayout.RIGHT_OF);
                }
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.imgIconStandard);

                holder.detailLayout.setLayoutParams(lp);

                holder.photoView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                // A type outside these leaves the icon as it was.
                if (contact.type.equals("calling")) {
                    holder.iconView.setImageResource(R.drawable.smart_phone_blue);
                } else if(contact.type.equals("dial")) {
                    holder.iconView.setImageResource(R.drawable.smart_phone_blue);
                } else if(contact.type.equals("email")) {
                    holder.iconView.setImageResource(R.drawable.contactus_email);
                } else if(contact.type.equals("website") || contact.type.equals("browser")) {
                    holder.iconView.setImageResource(R.drawable.contactus_website);
                } else if(contact.type.equals("line")) {
                    holder.iconView.setImageResource(R.drawable.contactus_line);
                } else if(contact.type.equals("other")) {
                    holder.iconView.setImageResource(R.drawable.contactus_other);
                }
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.detailLayout.getLayoutParams();
                if (android.os.Build.VERSION.SDK_INT >= 17) {
                    lp.removeRule(RelativeLayout.RIGHT_OF);
                }
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.imgCalling);
                holder.detailLayout.setLayoutParams(lp);

                holder.photoView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                // NetworkImageView loads the image through the shared Volley ImageLoader.
                holder.photoView.setImageUrl(contact.image.url, imageLoader);
            }

            return convertView;
        }
    }

    @Override
    public void refresh(View v)
    {
        // From version 10 the selected category's uuid scopes the request; otherwise, or with no
        // category, "0" is sent.
        ContactUs.loadContactUs(this, ((app.shopInfo.version >= 10) && category != null) ? category.uuid : "0", tag, new ContactUs.ContactUsCallback() {
            @Override
            public void onResult(List<ContactUs> list, ApiError apiError)
            {
                if (apiError == null) {
                    hideFooter();
                    contacts = list;
                    adapter.notifyDataSetChanged();
                } else {
                    // A designated error code leaves the screen through showMessageAndGoHome; any
                    // other error offers a retry that calls refresh again.
                    if(apiError.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(apiError.message);
                    } else {
                        showRetry(apiError.message);
                    }
                }
            }
        });
    }
}
