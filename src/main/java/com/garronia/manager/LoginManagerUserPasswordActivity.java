/*
 * Opens a shop app by one of three routes: a preview code typed on an on-screen keypad, an email
 * and password sign-in, or a Facebook login. Each route passes its input to an AppConfig2 lookup
 * with a callback. On success the callback saves identifying values to the default
 * SharedPreferences, copies the returned config's shopInfo, shopId and apiKey into the shared
 * MyApplication object, and calls goToNextScreen. That method compares cached shop data with the
 * fresh result and relaunches SplashActivity as a new task. onCreate must create callbackManager
 * before bindViews registers the Facebook callback, and onActivityResult feeds that manager so the
 * login outcome reaches the callback.
 */
package com.garronia.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.app.common.util.EmailValidator;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.AppConfig2;
import com.garronia.model.PaymentSettings;
import com.garronia.model.db.LoginDao;
import com.garronia.model.db.ShopDao;
import com.garronia.model.db.ShopDetailRepository;
import com.garronia.modules.ModuleResolver;
import com.garronia.single_theme.SplashActivity;

import java.util.Arrays;
import java.util.List;

/**
 * Every failure is shown as an AlertDialog. Its message and buttons are given the bundled Noto
 * Sans Thai fonts and the text_medium size only after show(), so the same restyling block appears
 * after each dialog.
 */
public class LoginManagerUserPasswordActivity extends AppCompatActivity {

    /**
     * Holds the preview code. numberClickAction builds it one key at a time and delAction trims
     * it. submitAction sends it, and the success callback reads it again to save it as
     * preview_code.
     */
    private EditText previewCodeField;
    /**
     * Read by signInAction for validation and for the request. The success callback reads it again
     * to save it, and lastestOpenSignInAction refills it from preferences.
     */
    private EditText emailField;
    /**
     * Same life cycle as emailField. Its text is saved under preview_password when a sign-in
     * succeeds.
     */
    private EditText passwordField;
    /**
     * Built in onCreate. If the user cancels it, the activity finishes. toggleProgress is the only
     * code here that shows or hides it, and it checks for null first.
     */
    protected KProgressHUD progressHud;

    /**
     * The application object, which holds state shared beyond this activity. The login callbacks
     * write shopInfo, shopId and apiKey here, and goToNextScreen reads shopId and shopInfo and
     * replaces themeConfig.
     */
    private MyApplication app;

    private Button loginButton;
    /**
     * Created in onCreate before bindViews runs, because registerCallback needs it.
     * onActivityResult passes results into it, and that is the only way the registered
     * FacebookCallback is ever invoked.
     */
    CallbackManager callbackManager;

    /**
     * Launches SplashActivity and passes isOpenMenu as the boolean extra "force_open_app".
     * goToNextScreen decides this value, so SplashActivity receives true only when the cached and
     * fresh shop data agree.
     */
    private void openSplashScreen(boolean isOpenMenu) {
        Intent i = new Intent(this, SplashActivity.class);
        i.putExtra("force_open_app", isOpenMenu);
        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11. On those devices it is combined with
        // NEW_TASK so that the splash screen becomes the root of a new task and this login screen
        // is removed from the back stack. Older devices get only NEW_TASK plus CLEAR_TOP.
        i.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK :
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        startActivity(i);
    }

    /**
     * Must run after setContentView, because every lookup here uses findViewById. It must also run
     * after callbackManager exists, because the Facebook callback is registered with it.
     */
    private void bindViews() {
        previewCodeField = (EditText) findViewById(R.id.txtCode);
        emailField = (EditText) findViewById(R.id.txtEmail);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        // The bold font is loaded once here and reused for the six named buttons and, further
        // down, the Facebook login button.
        Typeface fontDefault = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
        ((Button)findViewById(R.id.btnSignIn)).setTypeface(fontDefault);
        ((Button)findViewById(R.id.btnLatestApp)).setTypeface(fontDefault);
        ((Button)findViewById(R.id.btnSubmit)).setTypeface(fontDefault);
        ((Button)findViewById(R.id.btnLatestApp2)).setTypeface(fontDefault);
        ((Button)findViewById(R.id.btnAboutUs)).setTypeface(fontDefault);
        ((Button)findViewById(R.id.btnSignUp)).setTypeface(fontDefault);

        // Registers the handler on the process-wide LoginManager singleton. Results reach it only
        // through callbackManager, which onActivityResult feeds.
        LoginManager.getInstance()
                .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The Facebook user id from the current profile is the only value sent to
                        // the server. No access token or email from loginResult is used.
                        Log.i("TAG", "LOGIN RESULT IS: "+ Profile.getCurrentProfile().getId());
                        // The server reply falls into one of four cases. An error-free reply with
                        // a config is a success. An error-free reply with no config, or an error
                        // with code "9003", opens a dialog that offers registration. Any other
                        // error shows the server's message with just an OK button.
                        AppConfig2.loginWithFacebook(LoginManagerUserPasswordActivity.this, Profile.getCurrentProfile().getId(), new AppConfig2.AppConfigCallback() {
                            @Override
                            public void onResult(AppConfig2 app, ApiError error) {
                                if (error == null) {
                                    if (app != null) {
                                        // Stores the preview code from the returned config, not a
                                        // typed one, so "latest opened" can later reopen this
                                        // shop. shop_id is stored as text: a shopId of 42 is saved
                                        // as "42".
                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginManagerUserPasswordActivity.this).edit();
                                        editor.putString("preview_code", app.previewCode);
                                        editor.putString("shop_id", String.valueOf(app.shopId));
                                        editor.apply();

                                        // These fields must be set before goToNextScreen, which
                                        // reads app.shopId to load cached data and
                                        // app.shopInfo.themeModify to compare with the cache.
                                        LoginManagerUserPasswordActivity.this.app.shopInfo = app;
                                        LoginManagerUserPasswordActivity.this.app.shopId = app.shopId;
                                        LoginManagerUserPasswordActivity.this.app.apiKey = app.apiKey;

                                        goToNextScreen();
                                    }
                                    else {
                                        // No shop came back for this Facebook id. Yes opens the
                                        // registration page in an external browser through
                                        // ACTION_VIEW, and No only dismisses the dialog.
                                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                                .setTitle(R.string.error_login_failed)
                                                .setMessage(R.string.error_fb_login_failed_desc)
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse("http://www.shopbuilder.example/app/index.php/register/PROFESSIONAL"));
                                                        startActivity(i);
                                                    }
                                                })
                                                .setNegativeButton(R.string.no, null)
                                                .create();
                                        // The dialog's message and button views can only be looked
                                        // up after show(). Each lookup is null-checked, so a view
                                        // the dialog did not create is skipped.
                                        a1.show();

                                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                                        if (messageView != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                                            // getDimension already returns a value scaled to
                                            // pixels, so the size is applied in COMPLEX_UNIT_PX to
                                            // avoid scaling it a second time.
                                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            messageView.setTypeface(typeFace);
                                        }
                                        // android.R.id.button1 is the positive (Yes) button and
                                        // button2 the negative (No) button. Both get the bold font
                                        // at the same size as the message.
                                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                                        Button btn2 = (Button) a1.findViewById(android.R.id.button2);
                                        if (btn1 != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            btn1.setTypeface(typeFace);
                                        }
                                        if (btn2 != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                                            btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            btn2.setTypeface(typeFace);
                                        }                                     }
                                } else {
                                    // Only this exact code string leads to the registration
                                    // dialog. Every other error code falls through to the generic
                                    // message below.
                                    if (error.code.equals("9003")) {
                                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                                .setTitle(R.string.error_login_failed)
                                                .setMessage(R.string.error_fb_login_failed_desc)
                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                                        i.setData(Uri.parse("http://www.shopbuilder.example/app/index.php/register/PROFESSIONAL"));
                                                        startActivity(i);
                                                    }
                                                })
                                                .setNegativeButton(R.string.no, null)
                                                .create();

                                        a1.show();

                                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                                        if (messageView != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            messageView.setTypeface(typeFace);
                                        }
                                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                                        Button btn2 = (Button) a1.findViewById(android.R.id.button2);
                                        if (btn1 != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            btn1.setTypeface(typeFace);
                                        }
                                        if (btn2 != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                                            btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            btn2.setTypeface(typeFace);
                                        }
                                    }
                                    else {
                                        // Shows the server's own error text with only an OK
                                        // button, so the user stays on this screen to try again.
                                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                                .setMessage(error.message)
                                                .setPositiveButton(R.string.ok, null)
                                                .create();
                                        a1.show();

                                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                                        if (messageView != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            messageView.setTypeface(typeFace);
                                        }
                                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                                        if (btn1 != null) {
                                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                                            btn1.setTypeface(typeFace);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // The user closed the Facebook dialog. Nothing happens and the login screen
                    // stays as it is.
                    @Override
                    public void onCancel() {
                    }

                    // The title and OK label here are fixed English strings rather than string
                    // resources. The message is the SDK's localized exception text.
                    @Override
                    public void onError(FacebookException exception) {
                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                .setTitle("Login failed!")
                                .setMessage(exception.getLocalizedMessage())
                                .setPositiveButton("OK", null)
                                .create();
                        a1.show();

                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                        if (messageView != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            messageView.setTypeface(typeFace);
                        }
                        // Clears the Facebook session, so the next tap on the login button starts
                        // a new login rather than reusing a failed one.
                        LoginManager.getInstance().logOut();
                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                        if (btn1 != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            btn1.setTypeface(typeFace);
                        }
                    }
                }
        );

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setTypeface(fontDefault);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the "email" read permission is requested, even though the callback itself
                // uses only the profile id.
                List<String> permissionNeeds = Arrays.asList("email");
                // Opens the Facebook login flow for this activity. The result comes back through
                // onActivityResult, then callbackManager, and finally the callback registered
                // above.
                LoginManager.getInstance().logInWithReadPermissions(LoginManagerUserPasswordActivity.this, permissionNeeds);
            }
        });
    }

    /**
     * Picks the splash flag in this order. No cached shop, a missing themeConfig or channel, or
     * PaymentSettings reporting unavailable each give false. Cached themeModify differing from the
     * fresh shopInfo.themeModify gives false. Only when all checks pass is it true. Example: cache
     * holds themeModify "A", the server returns "A", a channel is set and payment is available, so
     * the result is openSplashScreen(true).
     */
    private void goToNextScreen() {
        // Replaces the static current member with the stored login for this shopId, using whatever
        // LoginDao returns for it.
        ModuleResolver.currentMember = LoginDao.loadLogin(LoginManagerUserPasswordActivity.this, app.shopId);
        // app.themeConfig is replaced on every call, and the channel and payment checks below read
        // this new value.
        app.themeConfig = ShopDetailRepository.loadShopDetail(LoginManagerUserPasswordActivity.this, app.shopId);
        // This locally stored shop is used only for the themeModify comparison. If it is absent,
        // the splash screen opens with false and no further checks run.
        AppConfig2 appCache = ShopDao.loadShop(LoginManagerUserPasswordActivity.this, app.shopId);

        if (appCache == null) {
            openSplashScreen(false);
            return;
        }

        if (app.themeConfig != null && app.themeConfig.channel != null) {
            if (!PaymentSettings.isAvailable(LoginManagerUserPasswordActivity.this, app.themeConfig)) {
                openSplashScreen(false);
            } else {
                // Compares the cached value with the one just fetched by the login callback. Any
                // difference sends the user to the splash screen with false.
                if (!appCache.themeModify.equals(app.shopInfo.themeModify)) {
                    openSplashScreen(false);
                } else {
                    openSplashScreen(true);
                }
            }
        } else {
            openSplashScreen(false);
        }
    }

    /**
     * Shows or hides the HUD only when its state actually changes, so calling it twice in a row
     * has no extra effect. Any exception from show or dismiss is printed instead of crashing the
     * activity.
     */
    public void toggleProgress(boolean visible) {
        if (this.progressHud == null) return;
        try {
            if (visible) {
                if (!this.progressHud.isShowing()) {
                    this.progressHud.show();
                }
            } else {
                if (this.progressHud.isShowing()) {
                    this.progressHud.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the shop registered under the fixed preview code "999999" instead of a typed one.
     * Unlike submitAction, it saves nothing to preferences, so the "latest opened" entries stay as
     * they were.
     */
    public void aboutUsAction(View view) {
        AppConfig2.searchByPreviewCode(LoginManagerUserPasswordActivity.this, "999999", new AppConfig2.AppConfigCallback() {
            @Override
            public void onResult(AppConfig2 app, ApiError error) {
                if (error == null) {
                    if (app != null) {
                        // The same shared-state updates as the other success paths, so
                        // goToNextScreen sees the shop that was just fetched.
                        LoginManagerUserPasswordActivity.this.app.shopInfo = app;
                        LoginManagerUserPasswordActivity.this.app.shopId = app.shopId;
                        LoginManagerUserPasswordActivity.this.app.apiKey = app.apiKey;

                        goToNextScreen();
                    }
                    else {
                        // The lookup succeeded but returned no shop. Only a title and an OK button
                        // are shown.
                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                .setTitle(R.string.not_found_app)
                                .setPositiveButton(R.string.ok, null)
                                .create();
                        a1.show();

                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                        if (messageView != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            messageView.setTypeface(typeFace);
                        }
                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                        if (btn1 != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            btn1.setTypeface(typeFace);
                        }
                    }
                } else {
                    // Server-side error. Its message is shown as given.
                    AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                            .setMessage(error.message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    a1.show();

                    TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                    if (messageView != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        messageView.setTypeface(typeFace);
                    }
                    Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                    if (btn1 != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                        btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        btn1.setTypeface(typeFace);
                    }
                }
            }
        });
    }

    /**
     * Deletes the last character of the preview code. The empty check comes first because
     * substring(0, -1) on an empty string would throw.
     */
    public void delAction(View view) {
        if (TextUtils.isEmpty(previewCodeField.getText().toString())) {
            return;
        }

        // Example: "1234" has length 4, so substring(0, 3) leaves "123". A one-character code
        // becomes an empty string.
        previewCodeField.setText(previewCodeField.getText().toString().substring(0, previewCodeField.getText().toString().length() - 1));

    }

    /**
     * Fills in the demo preview code from resources and runs the normal submit path. On success
     * that code is saved as preview_code, just like a typed one.
     */
    public void demoAction(View view) {
        previewCodeField.setText(getString(R.string.demo_preview_code));
        submitAction(view);
    }

    /**
     * Reopens the shop whose preview code was last saved. The Facebook and preview-code paths both
     * write that key, and the email sign-in path does not.
     */
    public void lastestOpenAction(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginManagerUserPasswordActivity.this);
        if (!prefs.contains("preview_code") || !prefs.contains("preview_code")) {
            // No saved preview code, so the user is told there is no recent app and nothing is
            // submitted.
            AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                    .setTitle(R.string.not_found_last_opened_app)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            a1.show();

            TextView messageView = (TextView)a1.findViewById(android.R.id.message);
            if (messageView != null) {
                Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                messageView.setTypeface(typeFace);
            }
            Button btn1 = (Button) a1.findViewById(android.R.id.button1);
            if (btn1 != null) {
                Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                btn1.setTypeface(typeFace);
            }

            return;
        }

        // The key was confirmed present just above, so the stored code, not the fallback, is
        // placed in the field. It is then submitted through submitAction.
        previewCodeField.setText(prefs.getString("preview_code", "123456"));
        submitAction(view);
    }

    /**
     * Prefers the saved email and password. If either is missing, it falls back to
     * lastestOpenAction, which may in turn report that nothing was opened before. Both keys are
     * written together on a successful sign-in.
     */
    public void lastestOpenSignInAction(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginManagerUserPasswordActivity.this);
        if (!prefs.contains("preview_email") || !prefs.contains("preview_password")) {
            lastestOpenAction(view);

            return;
        }

        // The fallbacks are empty strings. They cannot be reached here because both keys were just
        // checked, and signInAction would reject empty values anyway.
        emailField.setText(prefs.getString("preview_email", ""));
        passwordField.setText(prefs.getString("preview_password", ""));
        signInAction(view);
    }

    /**
     * Appends the tapped button's label to the code. For example, field "12" plus a button
     * labelled "3" gives "123". The view must be a Button, or the cast throws.
     */
    public void numberClickAction(View view) {
        Button btn = (Button) view;
        previewCodeField.setText(String.format("%s%s", previewCodeField.getText().toString(), btn.getText().toString()));
    }

    /**
     * Passes each activity result on to the Facebook callback manager. Without this, the
     * FacebookCallback registered in bindViews never receives the login outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Order matters here. The app reference and HUD come first, the Facebook SDK is initialized
     * before the callback manager is created, and setContentView and callbackManager must both
     * exist before bindViews looks up views and registers the callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cast to this app's Application subclass, whose fields the login callbacks fill in.
        app = (MyApplication)getApplicationContext();
        this.progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        toggleProgress(false);
                        finish();
                    }
                })
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_login_manager_user_pass);

        // Must come before bindViews, because registerCallback would otherwise receive a null
        // manager.
        callbackManager = CallbackManager.Factory.create();

        bindViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks in this order: both fields non-empty, then the email format through EmailValidator,
     * and only then the network request. Each failed check shows a dialog and returns before any
     * request is sent.
     */
    public void signInAction(View view) {
        // TextUtils.isEmpty is given the Editable directly, so whitespace-only input counts as
        // non-empty and passes this check.
        if (TextUtils.isEmpty(emailField.getText()) || TextUtils.isEmpty(passwordField.getText())) {
            AlertDialog a1 = new AlertDialog.Builder(this)
                    .setTitle(R.string.blank_email_password)
                    .setMessage(getString(R.string.blank_email_password_desc))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            a1.show();

            TextView messageView = (TextView)a1.findViewById(android.R.id.message);
            if (messageView != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Regular.ttf");
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                messageView.setTypeface(typeFace);
            }
            Button btn1 = (Button) a1.findViewById(android.R.id.button1);
            if (btn1 != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btn1.setTypeface(typeFace);
            }

            return;
        }

        // Whatever EmailValidator.isValid rejects stops here with the invalid-email dialog. The
        // password is not checked beyond being non-empty.
        if (!EmailValidator.isValid(emailField.getText().toString())) {
            AlertDialog a1 = new AlertDialog.Builder(this)
                    .setTitle(R.string.error_invalid_email_address)
                    .setMessage(getString(R.string.error_invalid_email_address_desc))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            a1.show();

            TextView messageView = (TextView)a1.findViewById(android.R.id.message);
            if (messageView != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Regular.ttf");
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                messageView.setTypeface(typeFace);
            }
            Button btn1 = (Button) a1.findViewById(android.R.id.button1);
            if (btn1 != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btn1.setTypeface(typeFace);
            }

            return;
        }

        // Sends the email and password as currently typed. The callback later reads both fields
        // again rather than copies taken at this point.
        AppConfig2.loginToShop(LoginManagerUserPasswordActivity.this, emailField.getText().toString(), passwordField.getText().toString(), new AppConfig2.AppConfigCallback() {
            @Override
            public void onResult(AppConfig2 app, ApiError error) {
                if (error == null) {
                    if (app != null) {
                        // Saves the email, password and shop_id that lastestOpenSignInAction reads
                        // later. Because the fields are read again here, any edit made while the
                        // request was pending is what gets saved. preview_code is not written on
                        // this path.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginManagerUserPasswordActivity.this).edit();
                        editor.putString("preview_email", emailField.getText().toString());
                        editor.putString("preview_password", passwordField.getText().toString());
                        editor.putString("shop_id", String.valueOf(app.shopId));
                        editor.apply();

                        // Updated before goToNextScreen for the same reason as in the other
                        // success paths: it reads shopId and shopInfo.
                        LoginManagerUserPasswordActivity.this.app.shopInfo = app;
                        LoginManagerUserPasswordActivity.this.app.shopId = app.shopId;
                        LoginManagerUserPasswordActivity.this.app.apiKey = app.apiKey;

                        goToNextScreen();
                    }
                    else {
                        // The request succeeded but matched no shop. A not-found title and an OK
                        // button are shown.
                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                .setTitle(R.string.not_found_app)
                                .setPositiveButton(R.string.ok, null)
                                .create();
                        a1.show();

                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                        if (messageView != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            messageView.setTypeface(typeFace);
                        }
                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                        if (btn1 != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            btn1.setTypeface(typeFace);
                        }
                    }
                } else {
                    // Server error. Its message is shown and the fields are left as typed so the
                    // user can retry.
                    AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                            .setMessage(error.message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    a1.show();

                    TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                    if (messageView != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        messageView.setTypeface(typeFace);
                    }
                    Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                    if (btn1 != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                        btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        btn1.setTypeface(typeFace);
                    }
                }
            }
        });
    }

    /**
     * Opens the registration page in an external browser through ACTION_VIEW. It is the same page
     * the Facebook "Yes" button opens.
     */
    public void signUpAction(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.shopbuilder.example/app/index.php/register/PROFESSIONAL"));
        startActivity(i);
    }

    /**
     * Submits the typed preview code. demoAction and lastestOpenAction also end here after filling
     * the field. An empty field stops with a prompt and sends nothing.
     */
    public void submitAction(View view) {
        if (TextUtils.isEmpty(previewCodeField.getText())) {
            AlertDialog a1 = new AlertDialog.Builder(this)
                    .setTitle(R.string.invalid_preview_code)
                    .setMessage(getString(R.string.enter_preview_code))
                    .setPositiveButton(R.string.ok, null)
                    .create();
            a1.show();

            TextView messageView = (TextView)a1.findViewById(android.R.id.message);
            if (messageView != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Regular.ttf");
                messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                messageView.setTypeface(typeFace);
            }
            Button btn1 = (Button) a1.findViewById(android.R.id.button1);
            if (btn1 != null) {
                Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "NotoSansThai-Bold.ttf");
                btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                btn1.setTypeface(typeFace);
            }

            return;
        }
        // Looks up the shop for this code. The result then goes through the same not-found, error
        // and success handling as the other routes.
        AppConfig2.searchByPreviewCode(LoginManagerUserPasswordActivity.this, previewCodeField.getText().toString(), new AppConfig2.AppConfigCallback() {
            @Override
            public void onResult(AppConfig2 app, ApiError error) {
                if (error == null) {
                    if (app != null) {
                        // Saves the code as preview_code and the shop id as text, so
                        // lastestOpenAction can later reopen this shop. The field is read again
                        // here, at callback time.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginManagerUserPasswordActivity.this).edit();
                        editor.putString("preview_code", previewCodeField.getText().toString());
                        editor.putString("shop_id", String.valueOf(app.shopId));
                        editor.apply();

                        // Updates the shared application fields that goToNextScreen reads right
                        // after.
                        LoginManagerUserPasswordActivity.this.app.shopInfo = app;
                        LoginManagerUserPasswordActivity.this.app.shopId = app.shopId;
                        LoginManagerUserPasswordActivity.this.app.apiKey = app.apiKey;

                        goToNextScreen();
                    }
                    else {
                        // No shop exists for this preview code. Only the not-found title and OK
                        // are shown, and the code stays in the field for editing with the keypad
                        // or delAction.
                        AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                                .setTitle(R.string.not_found_app)
                                .setPositiveButton(R.string.ok, null)
                                .create();
                        a1.show();

                        TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                        if (messageView != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            messageView.setTypeface(typeFace);
                        }
                        Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                        if (btn1 != null) {
                            Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                            btn1.setTypeface(typeFace);
                        }
                    }
                } else {
                    // The lookup failed on the server side. Its message is shown unchanged.
                    AlertDialog a1 = new AlertDialog.Builder(LoginManagerUserPasswordActivity.this)
                            .setMessage(error.message)
                            .setPositiveButton(R.string.ok, null)
                            .create();
                    a1.show();

                    TextView messageView = (TextView)a1.findViewById(android.R.id.message);
                    if (messageView != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Regular.ttf");
                        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        messageView.setTypeface(typeFace);
                    }
                    Button btn1 = (Button) a1.findViewById(android.R.id.button1);
                    if (btn1 != null) {
                        Typeface typeFace = Typeface.createFromAsset(LoginManagerUserPasswordActivity.this.getAssets(), "NotoSansThai-Bold.ttf");
                        btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LoginManagerUserPasswordActivity.this.getResources().getDimension(R.dimen.text_medium));
                        btn1.setTypeface(typeFace);
                    }
                }
            }
        });
    }
}
