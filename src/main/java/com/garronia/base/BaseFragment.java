/*
 * Shared base for the app's fragments. onCreate caches the application object and builds a loading
 * overlay. Subclasses then get modal dialogs, Firebase analytics calls, a tiled background and a
 * log-out-then-login path. Each helper that builds a dialog creates an AlertDialog on the host
 * activity and shows it. Only after that does it restyle the message and button text with fonts
 * loaded from assets and a shared text size. onCreate must run before any helper that reads app,
 * and the retry dialog calls back into refresh, which subclasses override.
 */
package com.garronia.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.modules.ModuleResolver;
import com.garronia.model.db.LoginDao;
import com.garronia.module.member.Member01Activity;

public class BaseFragment extends Fragment {

    protected String tag = BaseFragment.class.getSimpleName();

    /**
     * Assigned in onCreate and null before it. applyTiledBackground, logEvent, trackScreen and
     * showMessageAndLogin all read it and would throw if called earlier.
     */
    protected MyApplication app;

    protected boolean isRefreshing = false;

    /**
     * Set by subclasses to their inflated layout. applyTiledBackground searches this view for
     * rootLayout, so it must be assigned before that call.
     */
    protected View rootView;
    protected LinearLayout contentLayout;

    /**
     * Built in onCreate but not shown there. showProgress ignores calls while this is still null.
     */
    protected KProgressHUD progressHud;

    protected boolean isStarted = false;
    protected boolean isPaused = false;
    protected boolean isDestroyed = false;

    /**
     * Hook that does nothing here. The retry dialog calls it with a null view, so overrides must
     * accept null.
     */
    public void refresh(View view) {
    }

    /**
     * Paints app.bannerBitmap repeated in both directions behind the rootLayout view. A layout
     * without that id is left untouched.
     */
    protected void applyTiledBackground() {
        View rootLayout = rootView.findViewById(R.id.rootLayout);
        if (rootLayout != null) {
            BitmapDrawable background = new BitmapDrawable(getResources(), app.bannerBitmap);
            background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // If setBackground throws, the catch applies the same drawable through the older
            // setBackgroundDrawable.
            try {
                rootLayout.setBackground(background);
            }
            catch (Exception ex) {
                rootLayout.setBackgroundDrawable(background);
            }
        }
    }

    /**
     * The OK button finishes the host activity and then launches the home screen, so the app
     * leaves the foreground instead of showing another screen.
     */
    public void showErrorAndExit(String msg) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();

                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory( Intent.CATEGORY_HOME );
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeIntent);
            }
        };

        showMessage(msg, listener);
    }

    /**
     * A null title makes the dialog show no title. The listener runs when OK is pressed.
     */
    public void showMessage(String message, DialogInterface.OnClickListener listener) {
        String title = null;

        showAlertDialog(title, message, listener);
    }

    public void showAlert(String title, String message) {
        showAlertDialog(title, message, null);
    }

    /**
     * setCancelable(false) stops back presses and outside touches from closing it, so only OK
     * closes it. The listener, which may be null, runs then.
     */
    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setCancelable(false)
                .create();

        // Must come before the lookups below, because the dialog's message and button views are
        // created when it is shown. Looked up earlier they would be null and the styling would be
        // skipped.
        alertDialog.show();

        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (messageView != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
            // getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX to
            // avoid scaling it a second time.
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            messageView.setTypeface(font);
        }

        // button1 is the framework id of the dialog's positive button.
        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        if (btn1 != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            btn1.setTypeface(font);
        }
    }

    /**
     * Sends a Firebase event only for shops whose shopInfo.version is 8 or higher. contentId goes
     * into the bundle under the key "value".
     */
    protected void logEvent(String contentType, String eventName, String contentId) {

        // Example: version 7 returns here and logs nothing; version 8 goes on to log.
        if (app.shopInfo.version < 8) {
            return;
        }

        Bundle params;
        if (app.shopInfo.hasAnalyticConfig == 1) {
            params = new Bundle();
        }
        else {
            params = new Bundle();
        }
        params.putString("value", contentId);

        // Obtain the Firebase Analytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        firebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Avoids double calls by showing only when hidden and dismissing only when showing. Any
     * exception from the overlay is printed and swallowed, so callers never see it.
     */
    public void showProgress(boolean isRefreshing) {
        if (progressHud == null) {
            return;
        }
        try {
            if (isRefreshing) {
                if (!progressHud.isShowing()) {
                    progressHud.show();
                }
            } else {
                if (progressHud.isShowing()) {
                    progressHud.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A variant with no title and no listener, so OK only closes the dialog.
     */
    public void showMessage(String message) {
        String title = null;
        DialogInterface.OnClickListener listener = null;
        showAlertDialog(title, message, listener);
    }


    public void showConfirmDialog(String message, final DialogInterface.OnClickListener listener) {
        String title = null;
        showConfirmDialog(title, message, listener);
    }

    /**
     * Retry calls refresh(null) and cancel just closes the dialog. Unlike the other dialogs this
     * one stays cancelable, so back dismisses it without a refresh.
     */
    public void showRetryDialog(String title, String message) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                refresh(null);
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.retry, listener)
                .setNegativeButton(R.string.cancel, null)
                .create();

        alertDialog.show();

        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (messageView != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            messageView.setTypeface(font);
        }

        // button2 is the framework id of the negative button.
        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);

        if (btn1 != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            btn1.setTypeface(font);
        }

        if (btn2 != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
            btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            btn2.setTypeface(font);
        }
    }

    /**
     * Yes runs the listener and no closes without a callback. The dialog is not cancelable, so one
     * of the two buttons must be pressed.
     */
    public void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, null)
                .setCancelable(false)
                .create();

        alertDialog.show();

        TextView messageView = (TextView) alertDialog.findViewById(android.R.id.message);
        if (messageView != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Regular.ttf");
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            messageView.setTypeface(font);
        }

        Button btn1 = (Button) alertDialog.findViewById(android.R.id.button1);
        Button btn2 = (Button) alertDialog.findViewById(android.R.id.button2);

        if (btn1 != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
            btn1.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            btn1.setTypeface(font);
        }

        if (btn2 != null) {
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "NotoSansThai-Bold.ttf");
            btn2.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.text_medium));
            btn2.setTypeface(font);
        }
    }

    public void showRetryMessage(String message) {
        showRetryDialog(null, message);
    }

    /**
     * Uses the same version 8 gate as logEvent, then reports screenName as the current screen for
     * the host activity.
     */
    protected void trackScreen(String screenName) {

        if (app.shopInfo.version < 8) {
            return;
        }

        int shopType = app.shopInfo.hasAnalyticConfig;

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setCurrentScreen(getActivity(), screenName, null);
    }

    /**
     * The in-memory member and the stored login for app.shopId are cleared before the message
     * appears. The session is therefore gone whatever the user does next; pressing OK opens
     * Member01Activity.
     */
    protected void showMessageAndLogin(String message) {
        ModuleResolver.currentMember = null;
        LoginDao.deleteLogin(getContext(), app.shopId);

        showMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getContext(), Member01Activity.class);
                startActivity(i);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first because the overlay below and every later helper rely on the application
        // object.
        app = (MyApplication) getActivity().getApplication();

        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setDetailsLabel(getString(R.string.wait_a_sec))
                .setCancellable(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showProgress(false);
                        getActivity().finish();
                    }
                })
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        MyApplication.getInstance().applyLanguage();
    }
}
