/*
 * Landing screen shown before the main menu, offering email/password login, member registration,
 * Facebook login and, when allowed, skipping ahead. Shop settings on MyApplication decide which
 * buttons appear and whether the Facebook callback is wired. Each success path (password login,
 * Facebook login of a known member, a registration returning RESULT_OK, or skip) ends in
 * skipAction. skipAction maps the theme's channel alias to a menu activity and finishes this
 * screen. Errors carrying app.goHomeErrorCode go to showMessageAndGoHome, and others are shown to
 * the user. On create the screen also starts the push registration service when Google Play
 * services are available, and it listens for that service's local broadcast while resumed.
 */
package com.garronia.module.login;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.graphics.image.util.BitmapLoader;
import co.graphics.image.util.BitmapUtils;
import co.app.common.util.EmailValidator;
import co.app.common.util.KeyboardHelper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.login.LoginDialog;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.modules.ModuleResolver;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.menulayout.BGBottomColumnScrollActivity;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.menulayout.DashboardPortalMenuLayoutActivity;
import com.garronia.menulayout.DashboardSingleLineMenuLayoutActivity;
import com.garronia.menulayout.LineMenuLayoutActivity;
import com.garronia.menulayout.LineRightMenuLayoutActivity;
import com.garronia.menulayout.MainTabActivity;
import com.garronia.menulayout.MultipleColumnListMenuActivity;
import com.garronia.menulayout.SmartListCenterMenuActivity;
import com.garronia.menulayout.SmartListMenuActivity;
import com.garronia.menulayout.SmartListRightMenuActivity;
import com.garronia.menulayout.SportListMenuActivity;
import com.garronia.menulayout.TextListMenuLayoutActivity;
import com.garronia.module.member.RegisterCustomFieldActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Login landing activity. Views are bound in setupToolbar, and results from Facebook and from
 * registration both come back through onActivityResult.
 */
public class LoginFirstPageActivity extends AbstractActivity {

    private Button loginButton;
    private Button registerButton;
    private Button facebookButton;
    private TextView skipLabel;
    private ImageView backgroundImage;

    /**
     * Created only when Facebook login is enabled in the shop settings, so it stays null otherwise
     * and onActivityResult must check it before use.
     */
    private CallbackManager callbackManager;

    /**
     * Listens for the "registrationComplete" local broadcast, registered in onResume and
     * unregistered in onPause so it is only active while the screen is in front.
     */
    private BroadcastReceiver registrationReceiver;

    /**
     * Email from the most recent login attempt, passed back into LoginDialog so a retry after an
     * error starts with the same address filled in.
     */
    private String lastEmail;

    String appKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_firstpage);

        // Copied from the application's GCM sender id during creation.
        appKey = app.gcmSenderId;
        // The tag is set before the early return below because UserApi calls and other base-class
        // code receive it.
        tag = LoginFirstPageActivity.class.getSimpleName();

        // When the base class has redirected to the splash screen, the Facebook wiring, service
        // start and view binding are all skipped.
        if (redirectedToSplash) return;

        // The Facebook callback is registered only for shops with Facebook login enabled; the
        // button's visibility is decided separately in setupToolbar.
        if (MyApplication.getInstance().shopInfo.enableFacebookLogin == 1) {
            setupFacebookLogin();
        }

        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("sentTokenToServer", false);
            }
        };

        // The registration service is started only when Play services are usable;
        // checkPlayServices may show a resolution dialog or close this screen instead.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Binds the buttons, applies the shop flags to their visibility and loads the themed
        // background; it must run after setContentView, which it does here.
        setupToolbar();
    }

    @Override
    protected void setupToolbar() {
        // Despite the method's name, this binds the landing screen's controls rather than a
        // toolbar.
        loginButton = (Button) findViewById(R.id.btnLogin);
        registerButton = (Button) findViewById(R.id.btnRegister);
        facebookButton = (Button) findViewById(R.id.btnFacebook);

        skipLabel = (TextView) findViewById(R.id.lblSkip);

        backgroundImage = (ImageView) findViewById(R.id.screenImageView);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginAction(view);
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerAction(view);
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginWithFacebookAction(view);
            }
        });

        skipLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipAction(view);
            }
        });

        // The skip label's height is only known after layout, so its rounded background is built
        // in a one-shot global layout listener.
        ViewTreeObserver vto = skipLabel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first callback, because any later layout pass
                // would rebuild the background again. The removal method is chosen by API level,
                // since removeOnGlobalLayoutListener exists only from API 16.
                if (Build.VERSION.SDK_INT < 16) {
                    skipLabel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    skipLabel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                skipLabel.getMeasuredWidth();
                int height = skipLabel.getMeasuredHeight();

                // Rounded white background sized to the label's height
                GradientDrawable shapeDrawable = new GradientDrawable();
                // A corner radius of half the height gives a pill shape; for example, a 48 px tall
                // label gets a 24 px radius. Integer division means an odd height such as 45 gives
                // 22.
                shapeDrawable.setCornerRadius(height/2);
                shapeDrawable.setColor(Color.WHITE);
                skipLabel.setBackground(shapeDrawable);
            }
        });

        {
            // Loads the channel's content image from app storage and keeps it on
            // app.backgroundBitmap so it is shared with the rest of the app.
            app.backgroundBitmap = BitmapLoader.loadBitmap(
                    app.storagePath + "/" + app.themeConfig.channel.contentImage
            );

            // Status bar colouring is available from Lollipop on. It uses the bitmap's dominant
            // colour passed to BitmapUtils.darkenColor with 0.3, and is skipped when the image
            // failed to load.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (app.backgroundBitmap != null) {
                    getWindow().setStatusBarColor(
                            BitmapUtils.darkenColor(BitmapUtils.getDominantColor(app.backgroundBitmap), 0.3f)
                    );
                }
            }

            backgroundImage.setImageBitmap(app.backgroundBitmap);
        }

        // The skip label is shown only when the shop flag equals exactly 1; any other value hides
        // it.
        if (MyApplication.getInstance().shopInfo.enableLoginPageSkip == 1) {
            skipLabel.setVisibility(View.VISIBLE);
        } else {
            skipLabel.setVisibility(View.GONE);
        }

        // The Facebook button needs both member registration and Facebook login enabled, because a
        // first-time Facebook user is sent to the registration screen.
        if (MyApplication.getInstance().shopInfo.enableMemberRegister == 1) {
            registerButton.setVisibility(View.VISIBLE);

            if (MyApplication.getInstance().shopInfo.enableFacebookLogin == 1) {
                facebookButton.setVisibility(View.VISIBLE);
            } else {
                facebookButton.setVisibility(View.GONE);
            }
        } else {
            registerButton.setVisibility(View.GONE);
            facebookButton.setVisibility(View.GONE);

            // With registration off, only the login button is left, so it gets full width, weight
            // 1 and no margins to fill the row alone.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            params.weight = 1f;
            params.setMargins(0, 0, 0, 0);
            loginButton.setLayoutParams(params);
        }

    }

    /**
     * Called on every successful path, not only the skip label. The view argument is ignored, so
     * callers pass null.
     */
    public void skipAction(View view) {
        Intent intent = null;

        // The alias is compared in order against the known menu layouts and must be non-null. An
        // unmatched alias leaves intent null, so nothing starts and this screen stays open.
        if (app.themeConfig.channel.alias.equals("TAB")) {
            intent = new Intent(this, MainTabActivity.class);
        } else if (app.themeConfig.channel.alias.equals("DASHBOARD")) {
            intent = new Intent(this, DashboardMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("LINE")) {
            intent = new Intent(this, LineMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("RIGHT_LINE")) {
            intent = new Intent(this, LineRightMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("MENU_LIST")) {
            intent = new Intent(this, TextListMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("DASHBOARD_PORTAL")) {
            intent = new Intent(this, DashboardPortalMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("SMART_LIST")) {
            intent = new Intent(this, SmartListMenuActivity.class);
        } else if (app.themeConfig.channel.alias.equals("SMART_LIST_RIGHT")) {
            intent = new Intent(this, SmartListRightMenuActivity.class);
        } else if (app.themeConfig.channel.alias.equals("SMART_LIST_CENTER")) {
            intent = new Intent(this, SmartListCenterMenuActivity.class);
        } else if (app.themeConfig.channel.alias.equals("SPORT_LIST")) {
            intent = new Intent(this, SportListMenuActivity.class);
        } else if (app.themeConfig.channel.alias.equals("DASHBOARD_SINGLE_LINE")) {
            intent = new Intent(this, DashboardSingleLineMenuLayoutActivity.class);
        } else if (app.themeConfig.channel.alias.equals("MULTI_COLUMN_LIST")) {
            intent = new Intent(this, MultipleColumnListMenuActivity.class);
        }
        else if (app.themeConfig.channel.alias.equals("BG_BOTTOM_COLUMN_SCROLL")) {
            intent = new Intent(this, BGBottomColumnScrollActivity.class);
        }

        if (intent != null ) {
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so pressing back from the
            // menu does not return here.
            finish();
        }

    }

    public void loginAction(View view) {
        // The dialog is rebuilt on every call and prefilled with lastEmail, which onLogin updates
        // before the request so a retry keeps the address.
        LoginDialog d = new LoginDialog(this, lastEmail, new LoginDialog.LoginListener() {
            @Override
            public void onForgotPassword() {
                forgotPasswordAction();
            }

            @Override
            public void onLogin(String email, String password) {
                lastEmail = email;
                UserApi.login(LoginFirstPageActivity.this, email, password, tag, new UserApi.LoginCallback() {
                    @Override
                    public void onResult(UserApi user, ApiError error) {
                        if ( error == null ) {
                            // The logged-in member is stored globally on ModuleResolver before
                            // navigating, so menu screens can read it.
                            ModuleResolver.currentMember = user;
                            skipAction(null);
                        } else {
                            // The go-home error code is handled before anything else and ends the
                            // flow without reopening the dialog.
                            if ( error.code.equals(app.goHomeErrorCode) ) {
                                showMessageAndGoHome(error.message);
                                return;
                            }
                            // For any other error, dismissing the message reopens the login dialog
                            // for another attempt.
                            showMessage(error.message, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loginAction(null);
                                }
                            });
                        }
                    }
                });
            }
        });
        d.show();
    }

    /**
     * Builds an ad-hoc email prompt dialog and calls UserApi.forgotPassword only after
     * EmailValidator accepts the address.
     */
    private void forgotPasswordAction() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.forgot_password_required_email));

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins are not scaled by screen density.
        parms.setMargins(15, 10, 15, 10);

        final EditText input = new EditText(this);

        input.setHint("yourname@email.com");
        input.setLayoutParams(parms);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(input);

        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Keyboard hiding is wrapped so that a failure there does not stop the submission.
                try {
                    KeyboardHelper.hideKeyboard(LoginFirstPageActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final String email = input.getText().toString();
                // An invalid address shows an error whose OK button reopens this same prompt, so
                // the user can retype without going back through the login dialog.
                if (EmailValidator.isValid(email) == false) {
                    showMessage(getString(R.string.error_invalid_email_address_desc),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    forgotPasswordAction();
                                }
                            });
                    return;
                }

                UserApi.forgotPassword(LoginFirstPageActivity.this, email, tag, new UserApi.ForgotPasswordCallback() {
                    @Override
                    public void onResult(ApiError error) {
                        if (error == null) {
                            // On success the two string resources are joined with a newline into a
                            // single info message.
                            showInfo(getString(R.string.forgot_password_success)
                                    + "\n" + getString(R.string.forgot_password_success_desc));
                        } else {
                            if (error.code.equals(app.goHomeErrorCode)) {
                                showMessageAndGoHome(error.message);
                                return;
                            }
                            showInfo(error.message);
                        }
                    }
                });
            }
        });

        // Cancel closes the dialog and hides the keyboard the input field may have opened.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                try {
                    KeyboardHelper.hideKeyboard(LoginFirstPageActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // The message and button views are looked up after show(), once the dialog's content has
        // been built. Each is null-checked before the font asset and medium text size are applied.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        if ( messageView != null ) {
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            messageView.setTypeface(fontBold);
        }

        // button1 and button2 are the platform ids of the positive and negative buttons.
        Button positive_btn = (Button) alertDialog.findViewById(android.R.id.button1);
        Button negative_btn = (Button) alertDialog.findViewById(android.R.id.button2);
        if ( positive_btn != null ) {
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            positive_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            positive_btn.setTypeface(fontBold);
        }
        if ( negative_btn != null ) {
            Typeface fontBold = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            negative_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            negative_btn.setTypeface(fontBold);
        }

    }

    /**
     * Logging out first clears any cached Facebook session, so each tap starts a fresh login
     * asking for the public_profile and email read permissions. The result comes back through
     * onActivityResult to callbackManager.
     */
    public void loginWithFacebookAction(View view) {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(LoginFirstPageActivity.this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Request code 1000 is shared with the Facebook sign-up path, and onActivityResult treats
     * either one's RESULT_OK as logged in.
     */
    public void registerAction(View view) {
        Intent intent = new Intent(LoginFirstPageActivity.this, RegisterCustomFieldActivity.class);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK consumes its own result first. When it handles the request, processing
        // stops here so the code is not also checked against 1000.
        if (callbackManager != null && callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        // A cancelled or failed registration leaves the user on this screen.
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            skipAction(null);
        }
    }

    /**
     * Registers a login callback on the shared LoginManager. On success it fetches the user's
     * profile with a Graph "me" request, then logs in or registers through UserApi.
     */
    private void setupFacebookLogin() {

        if (MyApplication.getInstance().shopInfo.enableFacebookLogin == 1) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {

                // Helper called from onSuccess with the cast LoginResult; it is not part of the
                // callback interface.
                public void handleResult(final LoginResult result) {
                    GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            // A null profile object stops the flow silently, with no message to
                            // the user.
                            if (object == null) {
                                return;
                            }
                            // optString returns an empty string for a missing field, so email is
                            // empty when the user withheld that permission.
                            final String email = object.optString("email");
                            object.optString("birthday");
                            object.optString("name");

                            final String id = object.optString("id");
                            object.optString("gender");

                            String first_name = object.optString("first_name", "");
                            String last_name = object.optString("last_name", "");

                            final String f_name = first_name;
                            final String l_name = last_name;

                            UserApi.loginWithFacebook(LoginFirstPageActivity.this, id, email, f_name, l_name, tag, new UserApi.LoginCallback() {
                                @Override
                                public void onResult(UserApi user, ApiError error) {
                                    if (error == null) {
                                        // A null user with no error means the Facebook account is
                                        // not yet a member. Registration then opens prefilled with
                                        // the profile data and flagged as via_facebook.
                                        if ( user != null ) {
                                            ModuleResolver.currentMember = user;
                                            skipAction(null);
                                        } else {
                                            Intent intent = new Intent(LoginFirstPageActivity.this, RegisterCustomFieldActivity.class);
                                            intent.putExtra("fb_id", id);
                                            intent.putExtra("name", f_name);
                                            intent.putExtra("lastname", l_name);
                                            intent.putExtra("email", email);
                                            intent.putExtra("via_facebook", true);
                                            startActivityForResult(intent, 1000);
                                        }
                                    } else {

                                        if (error.code.equals(app.goHomeErrorCode)) {
                                            showMessageAndGoHome(error.message);
                                            return;
                                        }

                                        showInfo(error.message);
                                    }
                                }
                            });

                        }
                    });

                    Bundle parameters = new Bundle();
                    // Explicitly lists the fields the profile request should return, including
                    // those read in onCompleted.
                    parameters.putString("fields", "id,name,first_name,last_name,email,gender,birthday");
                    request.setParameters(parameters);
                    // Runs off the UI thread; onCompleted is delivered later, after this method
                    // has returned.
                    request.executeAsync();

                }

                @Override
                public void onCancel() {
                    Toast.makeText(LoginFirstPageActivity.this, R.string.facebook_cancel_login, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.i("TAG_DEBUG", "ON ERROR");
                    Toast.makeText(LoginFirstPageActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(Object o) {
                    handleResult((LoginResult) o);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume is paired with unregistration in onPause, so the receiver is
        // never left registered after the screen leaves the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }


    /**
     * Returns true only when Play services report SUCCESS. For a user-resolvable problem it shows
     * the platform's error dialog with request code 9000; otherwise it finishes this activity. In
     * both failure cases it returns false, so the registration service is not started.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 9000).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }
}
