/*
 * A keypad screen where the user types a preview code, loads a demo code or reloads the last code
 * used. submitAction looks the code up through AppConfig2.searchByPreviewCode. On a match it saves
 * the code and shop id in default preferences and copies the shop, id and API key onto the
 * application object. verifyStoredLogin then loads stored data for that shop and opens
 * SplashActivity, whose force_open_app extra depends on those checks. Empty codes, unknown codes
 * and API errors each show an alert dialog styled with the Noto Sans Thai fonts.
 */
package com.garronia.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.modules.ModuleResolver;
import com.garronia.model.AppConfig2;
import com.garronia.model.ApiError;
import com.garronia.model.PaymentSettings;
import com.garronia.model.db.LoginDao;
import com.garronia.model.db.ShopDao;
import com.garronia.model.db.ShopDetailRepository;
import com.garronia.single_theme.SplashActivity;

public class LoginManagerActivity extends Activity {
  private MyApplication app;
  protected KProgressHUD progressDialog;
  /**
   * Set in onCreate after setContentView; every click handler reads it, so none can run before
   * then.
   */
  private TextView codeView;

  private void bindCodeView() {
    codeView = (TextView) findViewById(R.id.txtCode);
  }

  /**
   * Reads the login, the theme and the shop config from local storage, all keyed by app.shopId,
   * which submitAction sets just before calling this.
   */
  private void verifyStoredLogin() {
    ModuleResolver.currentMember = LoginDao.loadLogin(this, app.shopId);
    app.themeConfig = ShopDetailRepository.loadShopDetail(LoginManagerActivity.this, app.shopId);
    AppConfig2 appConfig = ShopDao.loadShop(LoginManagerActivity.this, app.shopId);

    // force_open_app is true only when a shop config is stored, the theme has a channel,
    // PaymentSettings.isAvailable passes and the stored themeModify equals the freshly fetched
    // one; every other case passes false.
    if(appConfig == null){
      openSplashScreen(false);
    } else {
      if(app.themeConfig != null && app.themeConfig.channel != null){
        if(!PaymentSettings.isAvailable(LoginManagerActivity.this, app.themeConfig)){
          openSplashScreen(false);
        } else {
          // app.shopInfo holds the config just returned by the server, so this compares the stored
          // value with the current one.
          if(!appConfig.themeModify.equals(app.shopInfo.themeModify)){
            openSplashScreen(false);
          } else {
            openSplashScreen(true);
          }
        }
      } else {
        openSplashScreen(false);
      }
    }
  }

  private void openSplashScreen(boolean forceOpen){
    Intent splash = new Intent(LoginManagerActivity.this, SplashActivity.class);
    splash.putExtra("force_open_app", forceOpen);
    // From HONEYCOMB on, CLEAR_TASK together with NEW_TASK empties the task so the splash becomes
    // its root; older versions only get NEW_TASK and CLEAR_TOP.
    splash.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(splash);
  }

  public void setProgressVisible(boolean isVisible) {
    // Does nothing before onCreate has built the HUD.
    if (progressDialog == null) return;

    try {
      if (isVisible) {
        // isShowing is checked so that repeated calls do not show or dismiss the HUD twice.
        if (!progressDialog.isShowing())
          progressDialog.show();
      } else {
        if (progressDialog.isShowing())
          progressDialog.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void delAction(View view){
    // The early return on empty text keeps substring from getting an end index of -1; "123"
    // becomes "12".
    if(TextUtils.isEmpty(codeView.getText().toString())){
      return;
    }
    codeView.setText(codeView.getText().toString().substring(0, codeView.getText().toString().length() - 1));
  }
  public void demoAction(View view){
    // Fills in the demo code from resources and submits it straight away.
    codeView.setText(getString(R.string.demo_preview_code));
    submitAction(view);
  }

  public void lastestOpenAction(View view){
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // If no code has been stored, the current text is submitted unchanged, so an empty field leads
    // to the invalid-code dialog.
    if(preferences.contains("preview_code") && preferences.contains("preview_code")) {
      codeView.setText(preferences.getString("preview_code", "123456"));
    }
    submitAction(view);
  }
  public void numberClickAction(View view){
    Button b = (Button)view;
    // Appends the pressed button's label; "12" plus "3" gives "123", with no length limit.
    codeView.setText(String.format("%s%s", codeView.getText().toString(), b.getText().toString()));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (MyApplication) getApplicationContext();
    progressDialog = KProgressHUD.create(this)
      .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
      .setLabel(getString(R.string.loading))
      .setDetailsLabel(getString(R.string.wait_a_sec))
      .setCancellable(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          setProgressVisible(false);
          LoginManagerActivity.this.finish();
        }
      })
      .setAnimationSpeed(2)
      .setDimAmount(0.5f);
    setContentView(R.layout.activity_login_manager);

    bindCodeView();
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }

  public void submitAction(View view){
    // An empty code shows a dialog and returns without making a request.
    if(TextUtils.isEmpty(codeView.getText())){
      AlertDialog alertDialog = new AlertDialog.Builder(LoginManagerActivity.this)
                                  .setTitle(R.string.invalid_preview_code)
                                  .setMessage(getString(R.string.enter_preview_code))
                                  .setPositiveButton(R.string.ok, null)
                                  .create();
      alertDialog.show();

      // The views are looked up after show(); the null checks skip styling when a view is not
      // found.
      TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
      if(textView != null){
        Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        textView.setTypeface(typeface);
      }

      Button btn = (Button) alertDialog.findViewById(android.R.id.button1);
      if (btn != null) {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
        btn.setTypeface(typeface);
      }

      return;
    }
    // The callback separates three cases: an error with its message, no error with no config (not
    // found), and a found config.
    AppConfig2.searchByPreviewCode(this, codeView.getText().toString(), new AppConfig2.AppConfigCallback() {
      @Override
      public void onResult(AppConfig2 appConfig, ApiError apiError) {
        if(apiError == null) {
          if(appConfig == null){
            AlertDialog alertDialog = new AlertDialog.Builder(LoginManagerActivity.this)
                                        .setTitle(R.string.not_found_app)
                                        .setPositiveButton(R.string.ok, null)
                                        .create();
            alertDialog.show();

            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if(textView != null){
              Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
              textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
              textView.setTypeface(typeface);
            }

            Button btn = (Button) alertDialog.findViewById(android.R.id.button1);
            if (btn != null) {
              Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
              btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
              btn.setTypeface(typeface);
            }

            return;
          }

          // do store preview code (shop id)
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LoginManagerActivity.this).edit();
          // Saved so that lastestOpenAction can fill the code back in later.
          editor.putString("preview_code", codeView.getText().toString());
          editor.putString("shop_id", String.valueOf(appConfig.shopId));
          editor.apply();

          // push config into singleton
          app.shopInfo = appConfig;
          app.shopId = appConfig.shopId;
          app.apiKey = appConfig.apiKey;
          verifyStoredLogin();
        } else {
          // Shows the server's error message, with the same font styling as the other two dialogs.
          AlertDialog alertDialog = new AlertDialog.Builder(LoginManagerActivity.this)
                                      .setMessage(apiError.message)
                                      .setPositiveButton(R.string.ok, null)
                                      .create();
          alertDialog.show();

          TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
          if(textView != null){
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Regular.ttf");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            textView.setTypeface(typeface);
          }

          Button btn = (Button) alertDialog.findViewById(android.R.id.button1);
          if (btn != null) {
            Typeface typeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            btn.setTypeface(typeface);
          }
        }
      }
    });
  }
}
