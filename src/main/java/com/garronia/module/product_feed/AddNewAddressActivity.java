/*
 * Collects a name, an optional email, a telephone number and a shipping address, then sends them
 * with UserApi.addUserAddress after the user confirms. On success it returns RESULT_OK and opens
 * ShippingAddressListActivity. An address and coordinates can arrive as intent extras. onCreate
 * stores the coordinates in fields that saveAction later sends. setupToolbar binds the input
 * fields, and both the prefill and saveAction depend on it. Whether the app has GPS location
 * enabled (shopInfo.enableGpsLocation) decides whether the map navigation views are shown and how
 * the back button behaves.
 */
package com.garronia.module.product_feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.app.common.util.EmailValidator;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.Address2;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class AddNewAddressActivity extends AbstractActivity {
    private EditText nameField;
    private EditText emailField;
    private EditText telephoneField;
    private EditText addressField;

    /**
     * Both views are hidden in setupToolbar when enableGpsLocation is 0.
     */
    private View navView;
    private View separatorView;

    /**
     * Takes a View so it can act as a click handler, and goes through onBackPressed so the same
     * confirmation rules apply.
     */
    public void backAction(View view) {
        onBackPressed();
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        TextView nameLabel = (TextView)findViewById(R.id.lblNameField);
        TextView emailLabel = (TextView)findViewById(R.id.lblEmailField);
        TextView telephoneLabel = (TextView)findViewById(R.id.lblTelephoneField);
        TextView addressLabel = (TextView)findViewById(R.id.lblAddressField);

        // These fields are only assigned here, so onCreate's prefill and saveAction both need
        // setupToolbar to have run first.
        nameField  = (EditText)findViewById(R.id.txtName);
        emailField = (EditText)findViewById(R.id.txtEmail);
        telephoneField = (EditText)findViewById(R.id.txtTelephone);
        addressField = (EditText)findViewById(R.id.txtShippingAddress);

        // The font is loaded from assets on every call and applied to both buttons.
        Typeface typeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
        Button back = findViewById(R.id.btnBack);
        back.setTypeface(typeface);

        Button save = findViewById(R.id.btnSave);
        save.setTypeface(typeface);

        // API 24 and later use the overload that takes flags, and older versions fall back to the
        // deprecated one. Only the three fields that saveAction requires get a red asterisk; email
        // has none because it is optional.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nameLabel.setText(Html.fromHtml(getString(R.string.firstname_and_lastname_field)+" <font color='red'>*</font>", Html.FROM_HTML_MODE_COMPACT));
            emailLabel.setText(Html.fromHtml(getString(R.string.email_address_field), Html.FROM_HTML_MODE_COMPACT));
            telephoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field)+" <font color='red'>*</font>", Html.FROM_HTML_MODE_COMPACT));
            addressLabel.setText(Html.fromHtml(getString(R.string.shipping_address_field)+" <font color='red'>*</font>", Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            //noinspection deprecation
            nameLabel.setText(Html.fromHtml(getString(R.string.firstname_and_lastname_field)+" <font color='red'>*</font>"));
            emailLabel.setText(Html.fromHtml(getString(R.string.email_address_field)));
            //noinspection deprecation
            telephoneLabel.setText(Html.fromHtml(getString(R.string.telephone_number_field)+" <font color='red'>*</font>"));
            //noinspection deprecation
            addressLabel.setText(Html.fromHtml(getString(R.string.shipping_address_field)+" <font color='red'>*</font>"));

        }

        navView = findViewById(R.id.viewNav);
        separatorView = findViewById(R.id.viewSeparate);

        // A value of 0 means GPS location is off, so the navigation view and its separator are
        // removed from the layout.
        if(app.shopInfo.enableGpsLocation == 0) {
            navView.setVisibility(View.GONE);
            separatorView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // When GPS is off, super is never called. Back asks for confirmation, then opens the
        // address list and finishes; if the dialog is dismissed, the screen stays open. Otherwise
        // the screen just finishes.
        if(app.shopInfo.enableGpsLocation == 0) {
            showConfirm(getString(R.string.back_to_address_list_confirm_msg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(AddNewAddressActivity.this, ShippingAddressListActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
        else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_address);

        // Set before the redirect check so the tag exists even on that path; saveAction also
        // passes it to the API call.
        tag = AddNewAddressActivity.class.getSimpleName();

        // After a splash redirect, setupToolbar and the prefill are skipped and the fields stay
        // unbound.
        if(redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.new_address));

        // Prefill the address and coordinates passed in as extras.
        Bundle extras = getIntent().getExtras();
        // Each missing key becomes "". For example, extras holding only "address" prefill the
        // address and leave latitude and longitude as "".
        if (extras != null) {
            String shippingAddress = extras.getString("address") == null ? "" : extras.getString("address");
            String latitude = extras.getString("latitude") == null ? "" : extras.getString("latitude");
            String longitude = extras.getString("longitude") == null ? "" : extras.getString("longitude");

            addressField.setText(shippingAddress);

            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, so all menu selections are treated as handled, not only
        // home.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Add new shipping address");
    }

    /**
     * The defaults are "", so without extras the API receives empty coordinates.
     */
    private String latitude = "";
    private String longitude = "";

    public void saveAction(View view) {
        // The check is exact equality with "", so a field holding only spaces counts as filled.
        if(!nameField.getText().toString().equals("") &&
                !telephoneField.getText().toString().equals("") &&
                !addressField.getText().toString().equals("")) {
            // Email is optional: an empty value skips validation, while a non-empty value must
            // pass EmailValidator or the save stops here.
            if(!emailField.getText().toString().equals("") && !EmailValidator.isValid(emailField.getText().toString())) {
                showMessage(getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc));
                return;
            }

            showConfirm(getString(R.string.order_shipment_address_save_ask), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Field values are read when the confirm listener runs, not when validation
                    // ran.
                    UserApi.addUserAddress(AddNewAddressActivity.this, nameField.getText().toString(),
                            emailField.getText().toString(),
                            telephoneField.getText().toString(),
                            addressField.getText().toString(),
                            latitude, longitude,
                            tag,
                            new UserApi.AddressListCallback() {
                                @Override
                                public void onResult(List<Address2> addressList, ApiError error) {
                                    if(error == null) {
                                        // The result is set before finish so the caller receives
                                        // RESULT_OK; the list screen is then started as well.
                                        setResult(RESULT_OK);
                                        finish();

                                        Intent intent = new Intent(AddNewAddressActivity.this, ShippingAddressListActivity.class);
                                        startActivity(intent);
                                    }
                                    else {
                                        // Errors are routed by code: the go-home code, then the
                                        // member code, and anything else shows a generic failure
                                        // with the server message.
                                        if(error.code.equals(app.goHomeErrorCode)) {
                                            showMessageAndGoHome(error.message);
                                        }
                                        else if(error.code.equals(app.memberErrorCode)) {
                                            showMemberPrompt(error.message);
                                        }
                                        else {
                                            showMessage("Cannot create the new address!", error.message);
                                        }
                                    }
                                }
                            });
                }
            });
        }
        else {
            // Reached when any of name, telephone or address is exactly empty.
            showInfo(getString(R.string.error_enter_all_required_field));
        }
    }
}
