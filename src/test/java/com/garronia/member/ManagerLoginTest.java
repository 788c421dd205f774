/*
 * Tests the preview-app manager login, opened directly with an explicit intent after the app
 * starts. The three ways in are a preview code, owner email and password, and Facebook; each is
 * tried first with a refused value, whose message is confirmed, then with a valid one. A valid
 * login must hand over to the splash with force_open_app, which must open the dashboard menu. The
 * shake test turns on isPreview and an accelerometer to check that a shake offers logout back to
 * this screen.
 */
package com.garronia.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.FacebookStandIn;
import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.single_theme.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static com.garronia.member.MemberSteps.awaitMessage;
import static com.garronia.member.MemberSteps.confirm;
import static com.garronia.member.MemberSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview-app manager login (a preview build starts it from the splash when no shop is chosen; the
 * test build keeps is_app_preview false and starts it with the Intent the splash sends).
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerLoginTest extends BackendTest {
    private LoginManagerUserPasswordActivity manager;

    @Before
    public void open() throws Exception {
        Activity menu = AppFlow.startApp();
        // A fresh manager screen per test, started from the menu activity that startApp returns.
        manager = AppFlow.open(new Intent(menu, LoginManagerUserPasswordActivity.class));
    }

    @After
    public void resetFacebook() {
        // The static Facebook user id is cleared after each test so a later test does not log in
        // by accident.
        FacebookStandIn.userId = null;
    }

    /** The manager hands over to the splash, which opens the stored shop. */
    private void assertShopOpens() throws Exception {
        Intent splash = AppFlow.awaitNextActivity(20000);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("force_open_app", false));
        AppFlow.open(splash);
        Intent next = AppFlow.awaitNextActivity(10000);
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void previewCodeOpensTheShopAndAWrongCodeIsRefused() throws Exception {
        manager.findViewById(R.id.btnSubmit).performClick();
        // Submitting with no code gives a prompt for one; "99" is then refused.
        assertEquals("Enter preview code", awaitMessage());
        confirm();
        type(manager, R.id.txtCode, "99");
        manager.findViewById(R.id.btnSubmit).performClick();
        assertEquals("No app has this preview code.", awaitMessage());
        confirm();

        type(manager, R.id.txtCode, "DEMO101");
        manager.findViewById(R.id.btnSubmit).performClick();
        assertShopOpens();
    }

    @Test
    public void ownerEmailAndPasswordOpenTheShopAndAWrongPasswordIsRefused() throws Exception {
        type(manager, R.id.txtEmail, "owner@example.com");
        type(manager, R.id.txtPassword, "wrong");
        manager.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Invalid e-mail or password.", awaitMessage());
        confirm();

        type(manager, R.id.txtPassword, "owner1234");
        manager.findViewById(R.id.btnSignIn).performClick();
        assertShopOpens();
    }

    @Test
    public void facebookOfAnUnknownOwnerOffersSignUpAndOfTheOwnerOpensTheShop() throws Exception {
        FacebookStandIn.userId = "777";
        manager.findViewById(R.id.login_button).performClick();
        assertEquals(manager.getString(R.string.error_fb_login_failed_desc), awaitMessage());
        confirm();
        // After the message for an unknown Facebook owner is confirmed, an ACTION_VIEW intent
        // follows, which is how sign-up is offered.
        assertEquals(Intent.ACTION_VIEW, AppFlow.awaitNextActivity(2000).getAction());

        FacebookStandIn.userId = "20001";
        manager.findViewById(R.id.login_button).performClick();
        assertShopOpens();
    }

    @Test
    public void shakeInAPreviewBuildOffersLogoutToTheManagerLogin() throws Exception {
        MyApplication app = (MyApplication) manager.getApplication();
        app.isPreview = true; // what a preview build (is_app_preview true) runs with
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering an accelerometer lets the app's shake listener receive the event sent below.
        shadowOf(sensors).addSensor(accelerometer);
        Activity member = MemberSteps.openMember(manager);

        // 30 on each axis is far above gravity's 9.81, enough to count as a shake.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{30, 30, 30}).build());
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Action!", shadowOf(actions).getTitle().toString());
        // The neutral button must open the manager login and finish the member screen.
        actions.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertEquals(LoginManagerUserPasswordActivity.class.getName(), AppFlow.awaitNextActivity(2000).getComponent().getClassName());
        assertTrue(member.isFinishing());
    }
}
