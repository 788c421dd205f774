/*
 * Serves as a base activity for other screens. It applies the shop's stored or default language
 * before the activity's context is attached, and shows alert, confirm, retry and exit dialogs
 * restyled with bundled fonts. It sets up a toolbar and a tiled banner background from branding
 * held on the MyApplication object. onCreate caches that object in app and builds the loading HUD;
 * when shop or theme data is missing and splashSkipped is false it sends the user to
 * SplashActivity, otherwise it checks the initial language. In preview mode an accelerometer
 * listener turns a strong shake into a dialog for reloading the theme or going back to login.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import com.garronia.modules.ModuleResolver;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.module.login.LoginFirstPageActivity;
import com.garronia.module.member.Member01Activity;

import java.util.Locale;

public class AbstractFragmentActivity extends AppCompatActivity {
  /**
   * When true, onDestroy leaves this screen's network requests running instead of cancelling them.
   */
  protected boolean keepCache = false;
  protected boolean languageChecked = false;
  protected boolean loginRequired = false;
  /**
   * When true, onCreate does not redirect to SplashActivity even if shop or theme data is missing.
   */
  protected boolean splashSkipped = false;
  /**
   * Set by onCreate once it has started SplashActivity; it stops the initial-language check later
   * in the same call.
   */
  protected boolean splashRedirected = false;
  private SensorManager sensorManager;
  /**
   * Shake detection state: the last two accelerometer magnitudes in m/s² and a decaying sum of
   * their differences, compared against a trigger level.
   */
  private float lastAcceleration, currentAcceleration, shakeScore;
  /**
   * While this dialog is showing, sensor events are ignored, so a continuing shake does not stack
   * more dialogs.
   */
  AlertDialog shakeDialog;
  /**
   * Passed to the logout call and used by onDestroy to cancel only this screen's requests; null or
   * empty cancels all of the application's requests.
   */
  protected String screenTag;
  /**
   * Created in onCreate; setLoadingVisible does nothing while it is null.
   */
  protected KProgressHUD progressHud;
  protected MyApplication app;
  /**
   * Found in setupLayout and stays null on layouts without a toolbar, in which case
   * setToolbarTitle only logs.
   */
  private TextView titleView;
  /**
   * Not assigned here; hideOverlay hides it only once something has set it.
   */
  protected LinearLayout overlayLayout;
  protected String title;
  /**
   * Shows the flag only when the layout has viewFlag and the comma-separated appLang holds more
   * than one code: "th,en" splits to 2 and shows it, "en" hides it. The image is th_flag when the
   * current locale's language is th and en_us_flag for any other language.
   */
  private void updateFlagVisibility() {
    View viewFlag = findViewById(R.id.viewFlag);
    if (viewFlag != null) {
      if (app.shopInfo.appLang.split(",").length > 1) {
        viewFlag.setVisibility(View.VISIBLE);
        ImageView imgLang = ((ImageView) findViewById(R.id.imgLang));
        Configuration configuration = getResources().getConfiguration();
        Locale locale = configuration.locale;
        String currentLanguageCode = locale.getLanguage().toLowerCase();
        if(currentLanguageCode.equals("th")) {imgLang.setImageResource(R.drawable.th_flag);} else {imgLang.setImageResource(R.drawable.en_us_flag);}
      } else {
        viewFlag.setVisibility(View.GONE);
      }
    }
  }
  /**
   * Untitled message whose OK button runs select, so the caller can act after the user
   * acknowledges it.
   */
  public void showMessageWithListener(String content, android.content.DialogInterface.OnClickListener select) {
    this.showMessageDialog(null, content, select);
  }
  public void showMessage(String title, String content) {
    this.showMessageDialog(title, content, null);
  }
  /**
   * Builds a dialog with a single OK button that back cannot dismiss; a null listener just closes
   * it. The message and button views are looked up only after show(), because the dialog creates
   * its views then, and each is given a bundled font and the text_medium size in pixels.
   */
  public void showMessageDialog(String title, String content, android.content.DialogInterface.OnClickListener select) {
    AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(content).setPositiveButton(R.string.ok, select).setCancelable(false).create();
    alertDialog.show();
    TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
    if(msgView != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
      msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      msgView.setTypeface(face);
    }
    Button btnOK = (Button) alertDialog.findViewById(android.R.id.button1);
    if(btnOK != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
      btnOK.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      btnOK.setTypeface(face);
    }
  }

  protected void logAnalyticsEvent(String itemId,String name,String value) {
    // Analytics are sent only at package level 8 or above. Both hasAnalyticConfig branches produce the
    // same bundle.
    if(app.shopInfo.version < 8) {return;}
    Bundle bundle = null;
    if(app.shopInfo.hasAnalyticConfig == 1) {
      bundle = new Bundle();
    } else {
      bundle = new Bundle();
    }
    // Only value goes into the bundle; name becomes the Firebase event name.
    bundle.putString("value", value);
    FirebaseAnalytics.getInstance(this).logEvent(name, bundle);
  }

  /**
   * Shows or hides the HUD only when its state differs, so repeated calls are harmless; any
   * exception from show or dismiss is printed and swallowed so the caller carries on.
   */
  public void setLoadingVisible(final boolean visible) {
    if (progressHud == null) {return;}
    try {
      if(visible) {
        if(!progressHud.isShowing()) {
          progressHud.show();
        }
      } else {
        if(progressHud.isShowing()) {
          progressHud.dismiss();
        }
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Picks the locale before this activity's resources exist. It uses en when shop info is not
   * loaded yet, the first appLang code when no lang_<shopId> preference is stored, and otherwise
   * the stored code. For example, with no stored key and appLang "th,en" the locale becomes th.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    Resources res = newBase.getResources();
    Configuration conf = res.getConfiguration();
    // newConfig is the same object as conf, not a copy, so setting its locale changes conf too.
    Configuration newConfig = conf;
    Locale locale = null;
    SharedPreferences pref = newBase.getSharedPreferences("language_garronia", Context.MODE_PRIVATE);
    String defaultLang = "en";
    if(MyApplication.getInstance().shopInfo == null) {
      locale = new Locale(defaultLang);
    } else if(!pref.contains("lang_"+String.valueOf(MyApplication.getInstance().shopInfo.shopId))){
      String[] defaultLangs = MyApplication.getInstance().shopInfo.appLang.split(",");
      if(defaultLangs.length > 0) {
        defaultLang = defaultLangs[0];
      }
      locale = new Locale(defaultLang);
    }else{
      locale = new Locale(pref.getString("lang_"+String.valueOf(MyApplication.getInstance().shopInfo.shopId),defaultLang));
    }
    // API 24 and up sets a one-entry LocaleList on the configuration and as the process default,
    // then wraps the context. Below 17, createConfigurationContext does not exist, so the
    // resources are updated in place and the original base context is kept.
    if (Build.VERSION.SDK_INT >= 24 ) {
      newConfig.setLocale(locale);
      LocaleList localeList = new LocaleList(locale);
      LocaleList.setDefault(localeList);
      newConfig.setLocales(localeList);

      newBase = newBase.createConfigurationContext(newConfig);

    } else if (Build.VERSION.SDK_INT < 17) {
      newConfig.locale = locale;
      res.updateConfiguration(newConfig, res.getDisplayMetrics());
    } else {
      newConfig.setLocale(locale);
      newBase = newBase.createConfigurationContext(newConfig);
    }
    super.attachBaseContext(newBase);
  }

  /**
   * Sets the title on both the support action bar and the custom toolbar_title view. setupLayout
   * turns off the action bar's own title, so when a toolbar is present users see the custom view.
   */
  public void setToolbarTitle(String title) {
    if(getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
    if(titleView != null) {
      Log.i("TAG_DEBUG", "TITLE IS NOT NULL, SO SET TITLE TO: "+title);
      titleView.setText(title);
    } else {
      Log.i("TAG_DEBUG", "TITLE IS NULL");
    }
  }

  public void showYesNoDialogWithListener(String content, android.content.DialogInterface.OnClickListener select) {
    showConfirmDialog(null, content, select);
  }

  /**
   * Retry calls refresh(null), which is empty here, so a subclass's override of refresh decides
   * what a retry does; Cancel only closes. Unlike the other dialogs, this one can be dismissed
   * with back.
   */
  public void showRetryDialog(String title, String content) {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                refresh(null);
              }
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
    alertDialog.show();

    TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
    if(msgView != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
      msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      msgView.setTypeface(face);
    }

    // button1 and button2 are the platform ids of the positive and negative buttons.
    Button btnOK = (Button) alertDialog.findViewById(android.R.id.button1);
    Button btnCancel = (Button) alertDialog.findViewById(android.R.id.button2);
    if(btnOK != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
      btnOK.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      btnOK.setTypeface(face);
    }
    if(btnCancel != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
      btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      btnCancel.setTypeface(face);
    }
  }

  /**
   * Yes runs select and No only closes; the dialog cannot be dismissed with back, so the user must
   * pick one.
   */
  public void showConfirmDialog(String title, String content, android.content.DialogInterface.OnClickListener select) {
    AlertDialog alertDialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(R.string.yes, select)
            .setNegativeButton(R.string.no, null)
            .setCancelable(false)
            .create();
    alertDialog.show();

    TextView msgView = (TextView) alertDialog.findViewById(android.R.id.message);
    if(msgView != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
      msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      msgView.setTypeface(face);
    }

    Button btnOK = (Button) alertDialog.findViewById(android.R.id.button1);
    Button btnCancel = (Button) alertDialog.findViewById(android.R.id.button2);
    if(btnOK != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
      btnOK.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      btnOK.setTypeface(face);
    }
    if(btnCancel != null) {
      Typeface face = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
      btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_medium));
      btnCancel.setTypeface(face);
    }
  }

  /**
   * After OK, finishes this activity and opens the home screen, which leaves the app in the
   * background.
   */
  public void showExitDialog(String content) {
    this.showMessageWithListener(content, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        finish();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
      }
    });
  }

  /**
   * Opens a picker only when appLang has two or more comma-separated codes; otherwise nothing
   * happens. Codes th and en get a label and a flag. The three arrays stay index-aligned, so the
   * tapped row's index picks the code to store.
   */
  public void chooseLanguage() {
    if(app.shopInfo != null) {
      if(!app.shopInfo.appLang.equals("") && app.shopInfo.appLang.split(",").length > 1) {
        String shopLangs[] = app.shopInfo.appLang.split(",");
        String langLabels[] = new String[shopLangs.length];
        Integer langIconIds[] = new Integer[shopLangs.length];
        final String langCodes[] = new String[shopLangs.length];
        for(int i = 0; i < shopLangs.length; i++) {
          langCodes[i] = shopLangs[i];
          if(shopLangs[i].toLowerCase().equals("th")) {
            langLabels[i] = "Thailand";
            langIconIds[i] = R.drawable.th_flag;
          } else if(shopLangs[i].toLowerCase().equals("en")) {
            langLabels[i] = "English (US)";
            langIconIds[i] = R.drawable.en_us_flag;
          }
        }
        IconTextAdapter langAdapter = new IconTextAdapter(this, langLabels, langIconIds);
        TextView headerView = new TextView(this);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerView.setPadding(20, 20, 20, 20);
        headerView.setLayoutParams(headerParams);
        headerView.setTypeface(Typeface.createFromAsset(this.getAssets(),"NotoSansThai-Bold.ttf"));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX,this.getResources().getDimension(R.dimen.text_medium));
        headerView.setText(R.string.choose_language);
        android.app.AlertDialog.Builder selectLanguageDialog = new android.app.AlertDialog.Builder(this);
        selectLanguageDialog.setCustomTitle(headerView);
        // Stores the choice through MyApplication, then restarts this activity with its original
        // intent, because the locale is only applied in attachBaseContext when an activity is
        // created.
        selectLanguageDialog.setAdapter(langAdapter, new android.content.DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            MyApplication.getInstance().setLanguage(langCodes[arg1]);
            updateFlagVisibility();
            finish();
            startActivity(getIntent());
          }
        });
        // The picker cannot be dismissed; a language must be chosen.
        selectLanguageDialog.setCancelable(false);
        selectLanguageDialog.show();
      }
    }
  }

  /**
   * Matches the View-argument signature that XML onClick attributes require.
   */
  public void chooseLanguage(View v) {
    chooseLanguage();
  }

  public void showAlert(String content) {
    this.showMessageDialog(null, content, null);
  }
  public void showRetryMessage(String content) {
    this.showRetryDialog(null, content);
  }

  /**
   * Needs the content view already set, since each step looks up a view by id and skips it when
   * missing. The toolbar becomes the support action bar with a back arrow tinted in buttonColor
   * and the shop logo as its icon. The custom title is shown only when
   * themeConfig.channel.isShowTitle is 1.
   */
  @TargetApi(16)
  protected void setupLayout() {
    updateFlagVisibility();
    Toolbar toolbar = (Toolbar)findViewById(R.id.my_toolbar);
    if(toolbar != null) {
      titleView = (TextView)findViewById(R.id.toolbar_title);
      if(toolbar != null) {
        setSupportActionBar(toolbar);  //from AppCompatActivity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //from AppCompatActivity
        Drawable arrow = android.support.v4.content.ContextCompat.getDrawable(AbstractFragmentActivity.this, R.drawable.ab_back_meterial);
        arrow.setColorFilter(app.buttonColor, PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(arrow);
        BitmapDrawable logo = new BitmapDrawable(getResources(), app.logoBitmap);
        logo.setGravity(Gravity.CENTER);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(logo);
        titleView.setTypeface(Typeface.createFromAsset(getAssets(),"NotoSansThai-Bold.ttf"));
        titleView.setTextColor(app.buttonColor);
        toolbar.setTitleTextColor(app.buttonColor);
        if(app.themeConfig.channel.isShowTitle == 1) {
          titleView.setVisibility(View.VISIBLE);
        } else {
          titleView.setVisibility(View.GONE);
        }
      }
    }
    View view = findViewById(R.id.rootLayout);
    if(view != null) {
      // The banner is scaled by screen density and tiled in both directions as the root
      // background; for example, a 100x40 bitmap on a density 2.0 screen becomes 200x80.
      Bitmap bitmap = Bitmap.createScaledBitmap(app.bannerBitmap, (int) (app.bannerBitmap.getWidth() * getResources().getDisplayMetrics().density), (int) (app.bannerBitmap.getHeight() * getResources().getDisplayMetrics().density), true);
      BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
      drawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
      try {
        view.setBackground(drawable);
      }catch (Exception e){
        view.setBackgroundDrawable(drawable);
      }
    }

  }

  /**
   * Reports this activity under screenName as the current Firebase screen, and only when the shop
   * version is 8 or above.
   */
  protected void trackScreen(String screenName) {
    if(app.shopInfo.version < 8) {return;}
    String name = null;
    if(app.shopInfo.hasAnalyticConfig == 1) {
      name =screenName;
    } else {
      name = screenName;
    }
    FirebaseAnalytics.getInstance(this).setCurrentScreen(this, name, null);
  }

  /**
   * Forgets the current member and deletes the stored login for app.shopId before the message
   * appears; OK then opens Member01Activity.
   */
  protected void showMemberPrompt(String content) {
    ModuleResolver.currentMember = null;
    LoginDao.deleteLogin(this, app.shopId);

    showMessageWithListener(content, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        Intent intent = new Intent(AbstractFragmentActivity.this, Member01Activity.class);
        startActivity(intent);
      }
    });
  }

  /**
   * Runs from onCreate. Until the initial_language_<shopId> flag is true, it opens the language
   * picker and stops there. After that, if the current language is not among the appLang codes, it
   * switches to the first listed code: locale fr with appLang "th,en" becomes th. Entries are
   * compared as written against the lowercased current code.
   */
  public void selectInitialLanguage() {
    Resources res = getResources();
    Configuration conf = res.getConfiguration();
    SharedPreferences pref = this.getSharedPreferences("language_garronia", Context.MODE_PRIVATE);
    // Check selected initial language
    if (!pref.contains("initial_language_"+String.valueOf(app.shopInfo.shopId)) || pref.getBoolean("initial_language_"+String.valueOf(app.shopInfo.shopId), false) == false) {
      chooseLanguage();
      return;
    }
    // Check if current shop has the locale or not
    String supportedLangs[] = app.shopInfo.appLang.split(",");
    Locale locale = conf.locale;
    String currentLanguageCode = locale.getLanguage().toLowerCase();
    boolean currentLanguageSupported = false;
    for(int i = 0; i < supportedLangs.length; i++) {
      if(supportedLangs[i].equals(currentLanguageCode)) {
        currentLanguageSupported = true;
        break;
      }
    }
    // Shop doesn't have current locale, so set to first locale
    if(!currentLanguageSupported) {
      Configuration newConfig = conf;
      String defaultLang = "en";
      if(supportedLangs.length > 0) {
        defaultLang = supportedLangs[0];
      }
      if (Build.VERSION.SDK_INT >= 17 ) {
        newConfig.setLocale(new Locale(defaultLang));
      } else {
        newConfig.locale = new Locale(defaultLang);
      }
      // Changes the already-created resources in place instead of rebuilding the context, then
      // refreshes the flag to match.
      res.updateConfiguration(newConfig, null);
      updateFlagVisibility();
    }
  }

  /**
   * Acts only when the shop makes the login page the first page and does not allow skipping it. It
   * then starts LoginFirstPageActivity and finishes every activity of this task with
   * finishAffinity, so back cannot return to the screens left behind.
   */
  protected void redirectToLogin() {
    if(MyApplication.getInstance().shopInfo.enableLoginPageAsFirstPage == 1 && MyApplication.getInstance().shopInfo.enableLoginPageSkip == 0) {
      Intent intent = new Intent(this, LoginFirstPageActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finishAffinity();
    }
  }

  /**
   * The redirect runs whatever error the callback receives, so a failed logout request still leads
   * to the login check.
   */
  protected void logout() {
      UserApi.logout(this, screenTag, new UserApi.LogoutCallback(){
          @Override
          public void onResult(ApiError error){

              redirectToLogin();
          }
      });
  }

  protected void hideOverlay() {
    if(overlayLayout != null) {overlayLayout.setVisibility(View.GONE);}
  }

  /**
   * Empty here; the retry dialog calls it with a null view.
   */
  public void refresh(View view) {

  }

  /**
   * Asks for confirmation before logging out.
   */
  public void logoutAction(View view) {
    showYesNoDialogWithListener(getString(R.string.logout_ask), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        logout();
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come first: every later step and most helpers read shop and theme data from app.
    app = (MyApplication) getApplication();
    if(Build.VERSION.SDK_INT >= 21) {
      if(app.highlightColor != -1) {
        Window w = getWindow();
        w.setStatusBarColor(app.highlightColor);
      }
    }
    // In preview mode the shop id and API key are read from the MyApplication.TAG preferences, and
    // the config is reloaded before anything below reads it.
    if(app.isPreview) {
      SharedPreferences sharedPreferences= getSharedPreferences(MyApplication.TAG,
              Context.MODE_PRIVATE);
      app.shopId = sharedPreferences.getInt("shop_id",0);
      app.apiKey = sharedPreferences.getString("api_key","");
      app.reloadConfig();
    }
    progressHud = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setLabel(getString(R.string.loading))
            .setDetailsLabel(getString(R.string.wait_a_sec))
            .setCancellable(new DialogInterface.OnCancelListener() {
              // Cancelling the HUD, for example with back, hides it and closes this screen.
              @Override public void onCancel(DialogInterface dialog) {
                setLoadingVisible(false);
                finish();
              }
            })
            .setAnimationSpeed(2)
            .setDimAmount(0.5f);
    if(app.isPreview) {
      // Both magnitudes start at standard gravity, so a device at rest gives a delta near zero
      // from the first reading.
      sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
      sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
      shakeScore = 0.00f;
      currentAcceleration = 9.80665f;
      lastAcceleration = 9.80665f;
    }
    // Check redirect to SplashActivity
    if(!splashSkipped && (app.shopInfo == null || app.themeConfig == null || app.themeConfig.channel == null)) {
      Intent intent = new Intent(this, SplashActivity.class);
      // FLAG_ACTIVITY_CLEAR_TASK needs Honeycomb or later, so older versions only clear the top.
      intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      splashRedirected = true;
    }
    // This is skipped after a splash redirect, because the shop info may not be loaded yet.
    if(!splashRedirected) {selectInitialLanguage();}
  }

  /**
   * Cancellation happens only when keepCache is false; a null or empty screenTag cancels every
   * pending request of the application.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if(!keepCache) {
      Log.i("TAG_DEBUG_DESTROY", "LOCAL TAG: "+this.getClass().getName()+", TAG: "+screenTag);
      if(screenTag == null || screenTag.isEmpty()) {
        MyApplication.getInstance().cancelAllRequests();
      } else {
        MyApplication.getInstance().cancelRequests(screenTag);
      }
    }
  }

  /**
   * Up/home finishes this screen; true is returned for every item, marking each as handled even
   * when nothing was done.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
    }
    return true;
  }
  @Override
  protected void onPause() {
    // Unregisters only in preview mode, matching the two places where the listener is registered.
    if(app.isPreview) {sensorManager.unregisterListener(shakeListener);}
    super.onPause();
  }
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * If shopId is still 0, the shop id and API key are reloaded from preferences. In preview mode
   * the shake listener is registered again, and a shopId still 0 after that reload opens the login
   * manager screen in a cleared task.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if(app.shopId == 0) {
      SharedPreferences sharedPreferences= getSharedPreferences(MyApplication.TAG,
              Context.MODE_PRIVATE);
      app.shopId = sharedPreferences.getInt("shop_id",0);
      app.apiKey = sharedPreferences.getString("api_key","");
      app.reloadConfig();
    }
    if(app.isPreview) {
      sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
      if(app.shopId == 0) {
        Intent intent = new Intent(this, LoginManagerUserPasswordActivity.class);
        intent.putExtra("finish", true);
        intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }
  /**
   * Compares each reading's magnitude with the previous one; shakeScore keeps 90% of its old value
   * plus the new difference, so only a quick run of rises crosses the trigger. Starting from 0, a
   * rise from 9.8 to 16 gives 6.2; a next rise to 24 gives 6.2*0.9+8=13.58, above 12 on phones.
   * Tablets trigger at 6.
   */
  private final SensorEventListener shakeListener = new SensorEventListener() {
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    @Override
    public void onSensorChanged(SensorEvent event) {
      if(shakeDialog != null && shakeDialog.isShowing()) {return;}
      float ax = event.values[0], ay = event.values[1], az = event.values[2];
      lastAcceleration = currentAcceleration;
      currentAcceleration = (float) Math.sqrt(ax * ax + ay * ay + az * az);
      float delta = currentAcceleration - lastAcceleration;
      shakeScore = shakeScore * 0.9f + delta;
      int triggerLevel = 12;
      if(ScreenUtils.isTablet(AbstractFragmentActivity.this)) {
        triggerLevel = 6;
      }
      if (shakeScore > triggerLevel) {
        // Resets the score so the same shake cannot reopen the dialog at once.
        shakeScore = 0.00f;
        AlertDialog.Builder adb = new AlertDialog.Builder(AbstractFragmentActivity.this);
        adb.setTitle("Choose Action!");
        adb.setNegativeButton("Update look and feel!",new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which){                  Intent intent = new Intent(AbstractFragmentActivity.this, SplashActivity.class);
            intent.putExtra("finish", true);
            intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
          }});
        adb.setNeutralButton("Logout", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Frees the cached logo, banner and background bitmaps with recycle and clears the
            // references, so nothing draws a recycled bitmap.
            if(app.logoBitmap != null) {app.logoBitmap.recycle(); app.logoBitmap = null;}
            if(app.bannerBitmap != null) {app.bannerBitmap.recycle(); app.bannerBitmap = null;}
            if(app.backgroundBitmap != null) {app.backgroundBitmap.recycle(); app.backgroundBitmap = null;}
            if(app.isPreview) {
              Intent intent = new Intent(AbstractFragmentActivity.this, LoginManagerUserPasswordActivity.class);
              intent.putExtra("finish", true);
              intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
                      : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(intent);
              finish();
            }
          }
        });
        // Cancel only closes the dialog; shakeDialog stays assigned but isShowing turns false, so
        // detection resumes.
        adb.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        shakeDialog = adb.create();
        shakeDialog.show();
      }
    }
  };
}
