/*
 * Collects a quotation attention contact and sends it with UserApi.addUserAttention after the user
 * confirms. The contact has a required name, an optional but validated email, and free-form
 * telephone, address and tax ID. On success it returns RESULT_OK and opens
 * QuotationAttentionListActivity. setupToolbar binds every input field, so saveAction depends on
 * it having run. onCreate calls it only when no splash redirect has happened.
 */
package com.garronia.module.product_feed;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.app.common.util.EmailValidator;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.AttentionItem;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class AddNewAttentionActivity extends AbstractActivity {
    /**
     * All five fields are bound in setupToolbar and stay null if it is skipped.
     */
    private EditText nameField, telephoneField, addressField, emailField, taxIdField;

    public void backAction(View view) {
        onBackPressed();
    }

    @Override
    protected void setupToolbar(){
        super.setupToolbar();

        // Only this label gets a red asterisk, matching saveAction's single required-field check.
        TextView nameLabel = (TextView)findViewById(R.id.lblAttentionField);

        nameField  = (EditText)findViewById(R.id.txtName);
        taxIdField = (EditText)findViewById(R.id.txtTaxID);

        emailField = (EditText)findViewById(R.id.txtEmail);
        telephoneField = (EditText)findViewById(R.id.txtTelephone);
        addressField = (EditText)findViewById(R.id.txtShippingAddress);

        Typeface typeface = Typeface.createFromAsset(getAssets(),"NotoSansThai-Regular.ttf");
        Button back = findViewById(R.id.btnBack);
        back.setTypeface(typeface);

        Button save = findViewById(R.id.btnSave);
        save.setTypeface(typeface);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            nameLabel.setText(Html.fromHtml(getString(R.string.attention_to)+" <font color='red'>*</font>", Html.FROM_HTML_MODE_COMPACT));
        }
        else {
            //noinspection deprecation
            nameLabel.setText(Html.fromHtml(getString(R.string.attention_to)+" <font color='red'>*</font>"));
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike the address screen, back always asks for confirmation. Confirming opens the
        // attention list and finishes; dismissing keeps the form open.
        showConfirm(getString(R.string.back_to_attention_list_confirm_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(AddNewAttentionActivity.this, QuotationAttentionListActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_attention);

        // Set before the redirect check; saveAction passes it to the API call.
        tag = AddNewAttentionActivity.class.getSimpleName();

        // After a splash redirect, setupToolbar is skipped and the fields stay unbound.
        if(redirectedToSplash) {
            return;
        }

        setupToolbar();
        setToolbarTitle(getString(R.string.new_quotation_attention));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled, whatever its id.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setAnalyticsScreen("Add new attention");
    }

    public void saveAction(View view) {
        // Only the name is required, and text made of only spaces still passes.
        if(nameField.getText().toString().equals("")) {
            showInfo(getString(R.string.error_enter_all_required_field));
            return;
        }

        // An empty email is allowed; a non-empty one must pass EmailValidator before the
        // confirmation is shown.
        if(!TextUtils.isEmpty(emailField.getText().toString()) && !EmailValidator.isValid(emailField.getText().toString())) {
            showMessage(getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc));
            return;
        }

        showConfirm(getString(R.string.order_quotation_attention_save_ask), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values are read when the confirm listener runs. Telephone, address and tax ID
                // are sent even when empty.
                UserApi.addUserAttention(AddNewAttentionActivity.this,
                        nameField.getText().toString(),
                        emailField.getText().toString(),
                        telephoneField.getText().toString(),
                        addressField.getText().toString(),
                        taxIdField.getText().toString(),
                        tag,
                        new UserApi.AttentionListCallback() {
                            @Override
                            public void onResult(List<AttentionItem> attentionList, ApiError error) {
                                if(error == null) {
                                    // RESULT_OK is set before finishing, then the attention list
                                    // is started.
                                    setResult(RESULT_OK);
                                    finish();

                                    Intent intent = new Intent(AddNewAttentionActivity.this, QuotationAttentionListActivity.class);
                                    startActivity(intent);
                                }
                                else {
                                    // The go-home code and the member code get dedicated handling;
                                    // other errors show a generic message with the server text.
                                    if(error.code.equals(app.goHomeErrorCode)) {
                                        showMessageAndGoHome(error.message);
                                    }
                                    else if(error.code.equals(app.memberErrorCode)) {
                                        showMemberPrompt(error.message);
                                    }
                                    else {
                                        showMessage("Cannot create the new attention!", error.message);
                                    }

                                }
                            }
                        });
            }
        });
    }
}
