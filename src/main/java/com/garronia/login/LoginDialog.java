/*
 * Login dialog without a title bar. It prefills the email, checks the fields when login is
 * pressed, and reports the outcome through LoginListener. The views are looked up and wired in
 * bindViews, which onCreate calls after setting the content view. Login and forgot-password both
 * notify the listener, when one is set, before dismissing; the close icon only dismisses.
 */
package com.garronia.login;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.app.common.util.EmailValidator;

import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;

public class LoginDialog extends Dialog {

    private ImageView closeImage;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private TextView forgotPasswordLabel;

    private LoginListener listener;
    private Context context;
    private String email;

    public LoginDialog(Context context, String email, LoginListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.email = email;
    }

    private void bindViews() {
        closeImage = (ImageView) findViewById(R.id.imgClose);
        emailField = (EditText) findViewById(R.id.txtEmail);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        loginButton = (Button) findViewById(R.id.btnLogin);
        forgotPasswordLabel = (TextView) findViewById(R.id.lblForgotPassword);

        // A null email leaves the field empty.
        emailField.setText(email);

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed email is written back into the field, so the user sees it and the
                // checks below use the cleaned value.
                emailField.setText(emailField.getText().toString().trim());

                if (TextUtils.isEmpty(emailField.getText())) {
                    emailField.setError(context.getString(R.string.error_required_email));
                } else if (!EmailValidator.isValid(emailField.getText().toString())) {
                    emailField.setError(context.getString(R.string.error_invalid_email_address));
                } else if (TextUtils.isEmpty(passwordField.getText())) {
                    passwordField.setError(context.getString(R.string.error_required_password));
                } else {
                    if (listener != null) {
                        listener.onLogin(emailField.getText().toString(),
                                passwordField.getText().toString());
                    }
                    dismiss();
                }
            }
        });

        forgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onForgotPassword();
                }
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since requesting a window feature after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_login);
        bindViews();
    }

    public interface LoginListener {
        void onLogin(String email, String password);
        void onForgotPassword();
    }
}
