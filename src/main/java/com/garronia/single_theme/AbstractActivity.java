/*
 * Base activity that the app's screens extend, holding the locale, theming, loading indicator,
 * dialogs and analytics they share. attachBaseContext runs first and picks a locale from stored
 * preferences or the shop config. onCreate then binds the application object, builds the progress
 * HUD, starts shake detection in preview mode, and either redirects to the splash screen when shop
 * or theme config is missing or applies the initial language. setupToolbar works through
 * findViewById, so it only finds the toolbar, flag and root views once a layout has been set.
 * Network requests are cancelled for the whole app in onPause, and by this screen's tag in
 * onDestroy.
 */
package com.garronia.single_theme;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.app.common.util.ScreenUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.adapter.IconTextAdapter;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.model.db.LoginDao;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.modules.ModuleResolver;
import com.garronia.module.login.LoginFirstPageActivity;
import com.garronia.module.member.Member01Activity;

import java.util.Locale;

public class AbstractActivity extends AppCompatActivity {

    /**
     * Assigned at the start of onCreate; it is still null in attachBaseContext, which reads
     * MyApplication.getInstance() instead.
     */
    protected MyApplication app;
    /**
     * Request tag for this screen: onDestroy cancels the requests under this tag, or all requests
     * when it is null or empty, and logout passes it to UserApi.
     */
    protected String tag;
    /**
     * Built in onCreate; setLoading does nothing while this is null.
     */
    protected KProgressHUD progressHud;
    /**
     * When true, onDestroy leaves pending requests alone.
     */
    protected boolean skipCleanup = false;
    /**
     * Found by setupToolbar from R.id.rootLayout and given the tiled banner background.
     */
    protected ViewGroup rootLayout;

    /**
     * Not assigned here; hideFooter only acts once a subclass sets it.
     */
    protected LinearLayout footerLayout;

    protected ApiError user;

    protected String layoutName;
    protected String layoutCode;

    protected boolean isLoading = false;
    protected boolean isInitialized = false;


    /**
     * Must already be true when onCreate reaches the splash check, for example set before calling
     * super.onCreate, to bypass the missing-config redirect.
     */
    protected boolean skipSplash = false;
    /**
     * Only obtained in preview mode; onPause and onResume use it under the same isPreview check.
     */
    private SensorManager sensorManager;

    /**
     * Running filtered sum of changes in acceleration magnitude; it is reset to zero each time the
     * action dialog opens.
     */
    private float shakeLevel;
    /**
     * Magnitudes of the latest and previous accelerometer readings, both seeded with standard
     * gravity in onCreate so a device at rest starts with a delta near zero.
     */
    private float currentGForce;
    private float previousGForce;

    /**
     * The custom toolbar_title view found by setupToolbar; setToolbarTitle writes to it and only
     * logs while it is null.
     */
    private TextView titleView;

    /**
     * Set when onCreate has launched the splash screen; onCreate then skips applyInitialLanguage.
     */
    protected boolean redirectedToSplash = false;

    /**
     * Untitled message with a single OK button whose press runs listener.
     */
    public void showMessage(String message, DialogInterface.OnClickListener listener) {
        showAlertDialog(null, message, listener);
    }

    /**
     * Titled message with no OK callback, so pressing OK just closes it.
     */
    public void showMessage(String title, String message) {
        showAlertDialog(title, message, (DialogInterface.OnClickListener) null);
    }

    /**
     * Hook that the Retry button of showRetryDialog calls with a null view.
     */
    public void refresh(View v) {
        /*  Default : do nothing.
            You can override this method to get the new data  */
    }

    /**
     * The dialog is not cancelable, so back presses and outside touches do not close it and OK is
     * the only way out.
     */
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false)
                .create();

        dialog.show();

        // The message view and buttons are looked up after show(), once the dialog's content is
        // installed, and each lookup is null-checked before styling.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        if(textView != null) {
            // The regular font is loaded from assets on every call; getDimension already returns
            // pixels, which is why the size unit is COMPLEX_UNIT_PX.
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(type);
        }

        // android.R.id.button1 is the positive button, here the OK button.
        Button buttonOK = (Button) dialog.findViewById(android.R.id.button1);

        if(buttonOK != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonOK.setTypeface(type);
        }
    }

    /**
     * The action becomes the event name and the label is sent as the "value" parameter.
     */
    protected void logFirebaseEvent(String category, String action, String label) {

        // Analytics is skipped for shop config versions below 8. Both hasAnalyticConfig branches
        // currently build the same empty Bundle.
        if(app.shopInfo.version < 8) {
            return;
        }

        Bundle params;
        FirebaseAnalytics mFirebaseAnalytics;

        if(app.shopInfo.hasAnalyticConfig == 1) {
            params = new Bundle();

        } else {
            params = new Bundle();
        }

        params.putString("value", label);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent(action, params);
    }

    /**
     * Safe to call repeatedly: it shows only when hidden and dismisses only when showing, so calls
     * never stack, and any exception from the HUD is printed and ignored.
     */
    public void setLoading(boolean loading) {
        if(progressHud == null) return;

        try {
            if(loading) {
                if(!progressHud.isShowing()) {
                    progressHud.show();
                }
            } else {
                if(progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flag is shown only when appLang lists more than one comma-separated code, e.g. "th,en"
     * gives two entries and a visible flag, while "en" gives one entry and hides it; a Thai locale
     * shows the Thai flag and every other language shows the US flag.
     */
    private void updateLanguageFlag() {
        View viewFlag = findViewById(R.id.viewFlag);

        if(viewFlag != null) {
            boolean shouldShowFlag = app.shopInfo.appLang.split(",").length > 1;

            if(shouldShowFlag) {
                viewFlag.setVisibility(View.VISIBLE);
                ImageView imgLang = (ImageView) findViewById(R.id.imgLang);
                Configuration config = getResources().getConfiguration();
                // Reads the primary locale of the current resources, which attachBaseContext or
                // applyInitialLanguage set.
                String lang = config.locale.getLanguage().toLowerCase();

                if(lang.equals("th")) {
                    imgLang.setImageResource(R.drawable.th_flag);
                } else {
                    imgLang.setImageResource(R.drawable.en_us_flag);
                }

            } else {
                viewFlag.setVisibility(View.GONE);
            }

        }

    }

    // Shake gesture (preview mode only) opens a developer action dialog
    private final SensorEventListener shakeListener = new SensorEventListener() {
        // Each reading updates the filtered level and opens the action dialog once it passes the
        // threshold.
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Readings are dropped while the dialog is up, so the level neither grows nor decays
            // until it closes.
            if (shakeDialog != null && shakeDialog.isShowing()) {
                return;
            }

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            previousGForce = currentGForce;
            // Magnitude of the acceleration vector, including gravity, so a device lying still
            // reads about 9.81.
            currentGForce = (float) Math.sqrt((x*x + y*y + z*z));
            float delta = currentGForce - previousGForce;
            // Low-pass filtered acceleration change
            shakeLevel = shakeLevel * 0.9f + delta;

            // The level decays by 10% per reading, so it only rises with sustained jolts; e.g. a
            // level of 5 followed by a delta of 8 gives 4.5 + 8 = 12.5, which exceeds 12 on a
            // phone, while tablets trigger above 6.
            int shakeThreshold = 12;
            if(ScreenUtils.isTablet(AbstractActivity.this)) {
                shakeThreshold = 6;
            }

            if(shakeLevel > shakeThreshold) {
                // Reset so the next detection after this dialog starts again from zero.
                shakeLevel = 0.0f;
                AlertDialog.Builder builder = new AlertDialog.Builder(AbstractActivity.this);
                builder.setTitle("Choose Action!");

                // Relaunches the splash screen with "finish" set and the task cleared, so the
                // theme and config load again from scratch; CLEAR_TASK needs API 11, hence the
                // version check.
                builder.setNegativeButton("Update look and feel!", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AbstractActivity.this, SplashActivity.class);
                        intent.putExtra("finish", true);
                        intent.setFlags(android.os.Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                });

                // Recycles and clears the logo, banner and background bitmaps held by the
                // application object before it returns to the manager login screen with the task
                // cleared.
                builder.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(app.logoBitmap != null) {
                            app.logoBitmap.recycle();
                            app.logoBitmap = null;
                        }

                        if(app.bannerBitmap != null) {
                            app.bannerBitmap.recycle();
                            app.bannerBitmap = null;
                        }

                        if(app.backgroundBitmap != null) {
                            app.backgroundBitmap.recycle();
                            app.backgroundBitmap = null;
                        }

                        // The shake listener is registered only in preview mode, so this branch is
                        // normally taken when the dialog is shown.
                        if(app.isPreview) {
                            Intent intent = new Intent(AbstractActivity.this, LoginManagerUserPasswordActivity.class);
                            intent.putExtra("finish", true);
                            intent.setFlags(android.os.Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        }

                    }
                });

                // Cancel closes the dialog, so detection resumes on the next reading.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Kept in a field so onSensorChanged can tell whether the dialog is still showing.
                shakeDialog = builder.create();
                shakeDialog.show();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    AlertDialog shakeDialog;

    /**
     * Untitled yes/no dialog; Yes runs listener and No just closes.
     */
    public void showConfirm(String message, DialogInterface.OnClickListener listener) {
        showYesNoDialog(null, message, listener);
    }

    /**
     * Retry calls refresh(null) and Cancel closes; unlike the other dialogs this one stays
     * cancelable by back press.
     */
    public void showRetryDialog(String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refresh(null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();

        dialog.show();

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        if(textView != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(type);
        }

        Button buttonOK = (Button) dialog.findViewById(android.R.id.button1);
        // button2 is the negative button, here Cancel.
        Button buttonCancel = (Button) dialog.findViewById(android.R.id.button2);

        if(buttonOK != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonOK.setTypeface(type);
        }

        if(buttonCancel != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonCancel.setTypeface(type);
        }
    }


    /**
     * Not cancelable: the dialog closes only through Yes, which runs listener, or No, which has no
     * callback.
     */
    public void showYesNoDialog(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .create();

        dialog.show();

        TextView textView = (TextView) dialog.findViewById(android.R.id.message);

        if(textView != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(type);
        }

        Button buttonOK = (Button) dialog.findViewById(android.R.id.button1);
        Button buttonCancel = (Button) dialog.findViewById(android.R.id.button2);

        if(buttonOK != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            buttonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonOK.setTypeface(type);
        }

        if(buttonCancel != null) {
            Typeface type = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            buttonCancel.setTypeface(type);
        }
    }

    /**
     * After OK, this activity finishes and the launcher home screen is brought up.
     */
    public void showMessageAndGoHome(String message) {
        showMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startMain);
            }
        });

    }

    /**
     * Needs app, so it is only usable from onCreate onward; it builds parallel arrays indexed by
     * position in appLang, and only "th" and "en" (any case) get a display name and flag, leaving
     * other slots null.
     */
    public void chooseLanguage() {
        // Nothing is shown when shop info is missing, appLang is empty, or only one language is
        // offered.
        final boolean isEnableLocale = app.shopInfo != null && !app.shopInfo.appLang.equals("") && app.shopInfo.appLang.split(",").length > 1;

        if(isEnableLocale) {

            final String[] locale = app.shopInfo.appLang.split(",");
            String[] localeName = new String[locale.length];
            Integer[] imageId = new Integer[locale.length];
            final String[] languageCodes = new String[locale.length];

            for(int i=0; i<locale.length; i++) {
                // The code is kept exactly as configured and is what gets passed to setLanguage.
                languageCodes[i] = locale[i];

                if(locale[i].toLowerCase().equals("th")) {
                    localeName[i] = "Thailand";
                    imageId[i] = R.drawable.th_flag;

                } else if(locale[i].toLowerCase().equals("en")) {
                    localeName[i] = "English (US)";
                    imageId[i] = R.drawable.en_us_flag;
                }

            }

            IconTextAdapter adapter = new IconTextAdapter(this, localeName, imageId);

            // A custom title view lets the bundled bold font and the medium text size apply to the
            // heading.
            TextView customTitle = new TextView(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            customTitle.setPadding(20,20,20,20);
            customTitle.setLayoutParams(layoutParams);
            customTitle.setTypeface(Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf"));
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            customTitle.setText(R.string.choose_language);

            new AlertDialog.Builder(this)
                    .setCustomTitle(customTitle)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row, i.e. the index into appLang; with "th,en",
                            // tapping the second row selects "en".
                            MyApplication.getInstance().setLanguage(languageCodes[which]);

                            updateLanguageFlag();

                            // Finishing and restarting with the same intent sends the new instance
                            // through attachBaseContext again, which reads the language from
                            // preferences.
                            finish();
                            startActivity(getIntent());
                        }

                    })
                    .setCancelable(false)
                    .show();

        }

    }

    /**
     * View overload so layouts can bind chooseLanguage as an onClick handler.
     */
    public void chooseLanguage(View view) {
        chooseLanguage();
    }

    /**
     * OK-only message with no title and no callback.
     */
    public void showInfo(String message) {
        showAlertDialog((String) null, message, (DialogInterface.OnClickListener) null);
    }

    /**
     * Yes/no dialog with no listener, so either button only closes it.
     */
    public void showAlert(String message) {
        showYesNoDialog(null, message, null);
    }

    public void showRetry(String message) {
        showRetryDialog(null, message);
    }

    /**
     * Both titles are set because setupToolbar hides the action bar's own title in favour of
     * titleView; the custom title is cut to one line with a trailing ellipsis.
     */
    public void setToolbarTitle(String title) {
        // getSupportActionBar() is the support action bar. It is null until setupToolbar installs the toolbar.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        if(titleView != null) {
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            Log.i("TAG_DEBUG","TITLE IS NOT NULL, SO SET TITLE TO: " + title);
            titleView.setText(title);
        } else {
            Log.i("TAG_DEBUG","TITLE IS NULL");
        }
    }
    /**
     * Expects app.bannerBitmap to be non-null whenever the layout has a rootLayout view, because
     * the banner is scaled without a check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setupToolbar() {
        updateLanguageFlag();

        Toolbar toolbar= (Toolbar) findViewById(R.id.my_toolbar);

        if(toolbar != null) {
            titleView = (TextView) findViewById(R.id.toolbar_title);

            if(toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar() is non-null here because setSupportActionBar was just
                // called.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ab_back_meterial);
                // Tints the back arrow with the shop's button color; SRC_ATOP keeps the arrow's
                // shape and replaces its color.
                upArrow.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(upArrow);

                // The shop logo becomes the centered action bar icon, and the built-in title is
                // hidden so only titleView shows text.
                BitmapDrawable icon = new BitmapDrawable(getResources(), app.logoBitmap);
                icon.setGravity(Gravity.CENTER);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setIcon(icon);

                titleView.setTypeface(Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf"));
                titleView.setTextColor(app.buttonColor);
                toolbar.setTitleTextColor(app.buttonColor);

                // Shows the custom title only when the channel config's isShowTitle is 1.
                if(app.themeConfig.channel.isShowTitle == 1) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            }
        }

        rootLayout = (ViewGroup) findViewById(R.id.rootLayout);

        if(rootLayout != null) {
            // Scales the banner by screen density before tiling, e.g. a 100x50 bitmap at density 2
            // becomes a 200x100 tile repeated on both axes.
            float density = getResources().getDisplayMetrics().density;
            Bitmap newBitmap = Bitmap.createScaledBitmap(app.bannerBitmap, (int) (app.bannerBitmap.getWidth() * density), (int) (app.bannerBitmap.getHeight() * density), true);
            BitmapDrawable background = new BitmapDrawable(getResources(), newBitmap);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

            // If setBackground throws, the older setBackgroundDrawable is used with the same
            // drawable.
            try {
                rootLayout.setBackground(background);
            } catch (Exception ex) {
                rootLayout.setBackgroundDrawable(background);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Resources resources = newBase.getResources();
        Configuration config = resources.getConfiguration();

        SharedPreferences prefs = newBase.getSharedPreferences("language_garronia", Context.MODE_PRIVATE);
        Locale locale;

        // This runs before onCreate, so app is not yet assigned and the singleton is used instead.
        // Without shop info (the splash redirect follows in onCreate) English is used.
        if(MyApplication.getInstance().shopInfo == null) {
            locale = new Locale("en");
        } else if(!prefs.contains("lang_" + String.valueOf(MyApplication.getInstance().shopInfo.shopId))) {
            String[] locales = MyApplication.getInstance().shopInfo.appLang.split(",");
            if(locales.length > 0) {
                locale = new Locale(locales[0]);
            } else {
                locale = new Locale("en");
            }

        } else {
            String language = prefs.getString("lang_" + String.valueOf(MyApplication.getInstance().shopInfo.shopId), "en");
            locale = new Locale(language);
        }

        // API 24 and above set a LocaleList and wrap the context; below 17 there is no
        // createConfigurationContext, so the resources are updated in place; 17 to 23 set the
        // single locale and wrap the context.
        if (Build.VERSION.SDK_INT >= 24) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            newBase = newBase.createConfigurationContext(config);

        } else if (Build.VERSION.SDK_INT < 17) {
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        } else {
            config.setLocale(locale);
            newBase = newBase.createConfigurationContext(config);
        }

        // The base activity is attached to the possibly wrapped context, so every resource lookup
        // of this screen uses the chosen locale.
        super.attachBaseContext(newBase);
    }

    protected void checkLoginRedirect() {
        // The user is redirected only when the shop requires login and does not allow skipping it
        // (this runs after logout, so nobody is logged in).
        // finishAffinity closes the rest of this task's stack.
        if(MyApplication.getInstance().shopInfo.enableLoginPageAsFirstPage == 1 && MyApplication.getInstance().shopInfo.enableLoginPageSkip == 0) {
            Intent i = new Intent(this, LoginFirstPageActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);

            finishAffinity();
        }
    }

    /**
     * Reports screenName as this activity's current screen, skipped below shop config version 8
     * just like logFirebaseEvent.
     */
    protected void setAnalyticsScreen(String screenName) {
        if(app.shopInfo.version < 8) {
            return;
        }

        FirebaseAnalytics mFirebaseAnalytics;

        int mode = app.shopInfo.hasAnalyticConfig;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, screenName, null);
    }

    /**
     * Clears the cached member and deletes the stored login for this shop before showing the
     * message; OK then opens the member screen on top of this one, which stays open.
     */
    protected void showMemberPrompt(String message) {
        ModuleResolver.currentMember = null;
        LoginDao.deleteLogin(this, app.shopId);

        showMessage(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(AbstractActivity.this, Member01Activity.class);
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Does nothing when no footer has been assigned.
     */
    protected void hideFooter() {
        if(footerLayout != null) {
            footerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onClick handler: asks for confirmation and only logs out after Yes.
     */
    public void logoutAction(View view) {
        showConfirm(getString(R.string.logout_ask),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                });
    }

    /**
     * Until the "initial_language_<shopId>" flag is stored as true, the picker is offered (and
     * chooseLanguage shows it only when more than one language exists); after that, the current
     * locale is only checked against the offered codes.
     */
    public void applyInitialLanguage() {
        SharedPreferences prefs = getSharedPreferences("language_garronia", Context.MODE_PRIVATE);

        if(!prefs.contains("initial_language_" + String.valueOf(app.shopInfo.shopId)) || !prefs.getBoolean("initial_language_" + String.valueOf(app.shopInfo.shopId), false)) {
            chooseLanguage();

        } else {
            String[] locale = app.shopInfo.appLang.split(",");
            boolean found = false;

            Resources resources = getResources();
            String currentLanguage = resources.getConfiguration().locale.getLanguage().toLowerCase();

            // Compares the lowercased current language with the codes exactly as configured in
            // appLang.
            for(int i=0; i<locale.length; i++) {
                if(locale[i].equals(currentLanguage)) {
                    found = true;
                    break;
                }
            }

            // Fall back to the first supported language when the current one is not offered
            if(!found) {
                Configuration config = resources.getConfiguration();
                // E.g. appLang "th,en" with a French device locale matches nothing, so Thai is
                // applied.
                String lang = locale.length > 0 ? locale[0] : "en";

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    config.setLocale(new Locale(lang));
                } else {
                    config.locale = new Locale(lang);
                }

                // Updates the resources in place, so the new locale reaches text loaded after this
                // point, and the flag is refreshed to match.
                resources.updateConfiguration(config, null);
                updateLanguageFlag();

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MyApplication) getApplication();

        // The status bar color needs Lollipop and is skipped when highlightColor is -1.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(app.highlightColor != -1) {
                getWindow().setStatusBarColor(app.highlightColor);
            }
        }

        // In preview mode the shop id and API key are read from preferences and the config
        // reloaded before the config checks below use it.
        if(app.isPreview) {
            SharedPreferences shared = getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE);
            app.shopId = shared.getInt("shop_id", 0);
            app.apiKey = shared.getString("api_key", "");
            app.reloadConfig();
        }

        // The HUD is cancellable: cancelling it hides it and finishes this activity.
        progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setLoading(false);
                        finish();
                    }
                })
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // The listener registered here is removed in onPause and registered again in onResume.
        if(app.isPreview) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            shakeLevel = 0.0f;
            currentGForce = SensorManager.GRAVITY_EARTH;
            previousGForce = SensorManager.GRAVITY_EARTH;
        }

        if(!skipSplash) {
            // Any missing piece of shop or theme config sends the user to the splash screen with
            // the task cleared, which also removes this activity.
            if(app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.setFlags(android.os.Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                redirectedToSplash = true;
            }
        }

        // This is skipped after a splash redirect, because the shop info may not be loaded yet.
        if(!redirectedToSplash) {
            applyInitialLanguage();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this activity, and every menu item is reported as
        // handled.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The shake listener is removed on pause so the accelerometer is not read while the screen
        // is hidden.
        if(app.isPreview) {
            sensorManager.unregisterListener(shakeListener);
        }

        super.onPause();
        // Cancels the pending requests of the whole app, not only this screen's tag.
        app.cancelAllRequests();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A shop id of 0 means no shop is loaded, so the id, API key and config are reloaded from
        // preferences.
        if(app.shopId == 0) {
            SharedPreferences shared = getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE);
            app.shopId = shared.getInt("shop_id", 0);
            app.apiKey = shared.getString("api_key", "");
            app.reloadConfig();
        }

        if(app.isPreview) {
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

            // In preview mode, if the shop id is still 0 after reloading, the manager login screen
            // opens with the task cleared.
            if(app.shopId == 0) {
                Intent intent = new Intent(this, LoginManagerUserPasswordActivity.class);
                intent.putExtra("finish", true);
                intent.setFlags(android.os.Build.VERSION.SDK_INT >= 11 ? Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    protected void logout() {
        // The callback runs checkLoginRedirect whatever error comes back.
        UserApi.logout(this, tag, new UserApi.LogoutCallback() {
            @Override
            public void onResult(ApiError error) {
                checkLoginRedirect();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending requests are cancelled under this screen's tag, or all requests when no tag is
        // set, unless skipCleanup is true.
        if(!skipCleanup) {
            Log.i("TAG_DEBUG_DESTROY", "LOCAL TAG: " + this.getClass().getName() + ", TAG: " + tag);

            if(tag == null || tag.isEmpty()) {
                MyApplication.getInstance().cancelAllRequests();
            } else {
                MyApplication.getInstance().cancelRequests(tag);
            }

        }

    }

}
