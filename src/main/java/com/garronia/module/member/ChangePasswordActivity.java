/*
 * Runs a change-password form with old, new and confirm fields. onCreate inflates the layout and,
 * unless redirectedToSplash is set, calls setupToolbar, which binds the views, adds a red asterisk
 * to each label and applies the asset fonts. submitAction checks the fields locally, then passes
 * each value, with app.saltKey appended and put through RandomUtil.sha1, to
 * UserApi.changePassword. Its callback either clears the form and closes the screen after a
 * dialog, or routes the ApiError by its code. setupToolbar must run before submitAction, since
 * every view field stays null until then.
 */
package com.garronia.module.member;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.app.common.util.RandomUtil;
import co.app.common.util.KeyboardHelper;

import com.garronia.app.R;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.single_theme.AbstractActivity;

public class ChangePasswordActivity extends AbstractActivity {
    // UI references.
    private EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    /**
     * The layouts carry each field's error text; submitAction switches it off and on.
     */
    private TextInputLayout oldPasswordLayout, newPasswordLayout, confirmPasswordLayout;
    private TextView oldPasswordLabel, newPasswordLabel, confirmPasswordLabel;

    /**
     * Closes the screen without checking the form or sending anything.
     */
    public void cancelAction(View view) { finish(); }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();

        setToolbarTitle(getString(R.string.change_password));
        // tag is set here because submitAction sends it with the request.
        tag = ChangePasswordActivity.class.getSimpleName();

        // Initialize Views
        oldPasswordLayout = findViewById(R.id.inputLayoutOldPwd);
        newPasswordLayout = findViewById(R.id.inputLayoutNewPwd);
        confirmPasswordLayout = findViewById(R.id.inputLayoutConfPwd);

        oldPasswordLabel = findViewById(R.id.lblOldPassword);
        newPasswordLabel = findViewById(R.id.lblNewPassword);
        confirmPasswordLabel = findViewById(R.id.lblConfPassword);

        oldPasswordInput = findViewById(R.id.txtOldPassword);
        newPasswordInput = findViewById(R.id.txtNewPassword);
        confirmPasswordInput = findViewById(R.id.txtConfPassword);

        // labels with a red required marker
        Spanned confirmLabelText;
        // The two-argument Html.fromHtml exists only from API level 24 (N). Older releases use the
        // one-argument form with the same markup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            oldPasswordLabel.setText(Html.fromHtml(getString(R.string.old_password)+" <span style='color: red;'>*</span>",Html.FROM_HTML_MODE_COMPACT));
            newPasswordLabel.setText(Html.fromHtml(getString(R.string.new_password)+" <span style='color: red;'>*</span>",Html.FROM_HTML_MODE_COMPACT));
            // Only the confirm label is set after the branch, through this local; the other two
            // are set inside each branch.
            confirmLabelText = Html.fromHtml(getString(R.string.confirm_password)+" <span style='color: red;'>*</span>",Html.FROM_HTML_MODE_COMPACT);
        }else{
            oldPasswordLabel.setText(Html.fromHtml(getString(R.string.old_password)+" <span style='color: red;'>*</span>"));
            newPasswordLabel.setText(Html.fromHtml(getString(R.string.new_password)+" <span style='color: red;'>*</span>"));
            confirmLabelText = Html.fromHtml(getString(R.string.confirm_password)+" <span style='color: red;'>*</span>");
        }
        confirmPasswordLabel.setText(confirmLabelText);

        // tfLight loads the Regular file. It goes on the two buttons, and tfBold goes on the three
        // layouts.
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");

        Button submitButton = findViewById(R.id.btnSubmit);
        submitButton.setTypeface(tfLight);
        Button cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setTypeface(tfLight);

        oldPasswordLayout.setTypeface(tfBold);
        newPasswordLayout.setTypeface(tfBold);
        confirmPasswordLayout.setTypeface(tfBold);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // When redirectedToSplash is set, setupToolbar is skipped, and every view field is left
        // null.
        if(redirectedToSplash) return;
        setupToolbar();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen name is reported on every resume, not just the first.
        setAnalyticsScreen("Member Change Password");
    }

    public void submitAction(View view) {
        // Errors from the last attempt are cleared first, so only the problems found in this
        // attempt stay shown.
        oldPasswordLayout.setErrorEnabled(false);
        newPasswordLayout.setErrorEnabled(false);
        confirmPasswordLayout.setErrorEnabled(false);

        // Any empty field stops the submit. The nested checks then flag every empty field at once,
        // so with old and confirm both empty, both show the required message.
        if (TextUtils.isEmpty(oldPasswordInput.getText().toString()) || TextUtils.isEmpty(newPasswordInput.getText().toString()) || TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
            if(TextUtils.isEmpty(oldPasswordInput.getText().toString())){
                oldPasswordLayout.setErrorEnabled(true);
                oldPasswordLayout.setError(getString(R.string.form_field_fillin_required));
            }
            if(TextUtils.isEmpty(newPasswordInput.getText().toString())){
                newPasswordLayout.setErrorEnabled(true);
                newPasswordLayout.setError(getString(R.string.form_field_fillin_required));
            }
            if(TextUtils.isEmpty(confirmPasswordInput.getText().toString())){
                confirmPasswordLayout.setErrorEnabled(true);
                confirmPasswordLayout.setError(getString(R.string.form_field_fillin_required));
            }
        } else if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
            // Reached only when all three fields are filled. The comparison is exact, so "abc"
            // against "abc " fails, and the error goes on the confirm field alone.
            confirmPasswordLayout.setErrorEnabled(true);
            confirmPasswordLayout.setError(getString(R.string.error_password_mismatch_confirm_password));
        } else {
            // passwords are salted and encoded before they are sent
            UserApi.changePassword(this,
                    RandomUtil.sha1(oldPasswordInput.getText().toString().concat(app.saltKey)),
                    RandomUtil.sha1(newPasswordInput.getText().toString().concat(app.saltKey)),
                    RandomUtil.sha1(confirmPasswordInput.getText().toString().concat(app.saltKey)),
                    tag, new UserApi.ChangePasswordCallback() {
                        @Override
                        public void onResult(UserApi u, ApiError err) {
                            // A null err means the change was accepted.
                            if(err == null){
                                // The inputs are cleared before the dialog, so the typed passwords
                                // are no longer on screen while it shows.
                                oldPasswordInput.setText("");
                                newPasswordInput.setText("");
                                confirmPasswordInput.setText("");
                                // finish runs from the dialog's click listener, so the screen
                                // stays open until that listener fires.
                                showMessage(getString(R.string.password_was_changed), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try{
                                            // Hiding the keyboard is wrapped so that an exception
                                            // here still lets the screen close.
                                            KeyboardHelper.hideKeyboard(ChangePasswordActivity.this);
                                        }catch (Exception e){e.printStackTrace();}
                                        // Runs after the keyboard is hidden, so the screen closes
                                        // whether or not that step threw.
                                        finish();
                                    }
                                });
                            }else{
                                // The go-home code is checked before the member code. A code equal
                                // to neither falls through to showInfo with err.message.
                                if(err.code.equals(app.goHomeErrorCode)){
                                    showMessageAndGoHome(err.message);
                                }else if(err.code.equals(app.memberErrorCode)){
                                    showMemberPrompt(err.message);
                                }else{
                                    showInfo(err.message);
                                }
                            }
                        }
                    });
        }
    }
}
