/*
 * Tests the start-up path when the shop sets enable_login_page_as_first_page. Each test launches
 * the app from scratch and expects the login page first, then checks one way to the dashboard
 * menu: skip, the email login dialog, or Facebook. ModuleResolver.currentMember is cleared before
 * each test and read afterwards to see who is logged in.
 */
package com.garronia.member;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.facebook.FacebookStandIn;
import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.login.LoginDialog;
import com.garronia.menulayout.DashboardMenuLayoutActivity;
import com.garronia.model.db.LoginDao;
import com.garronia.module.login.LoginFirstPageActivity;
import com.garronia.modules.ModuleResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The login page that the start opens first when the shop asks for it. */
@RunWith(RobolectricTestRunner.class)
public class LoginFirstPageTest extends BackendTest {
    @Before
    public void askForLoginFirst() throws Exception {
        server.reload();
        server.setShopValue("enable_login_page_as_first_page", 1);
        // currentMember is static, so a login from an earlier test would otherwise carry over.
        ModuleResolver.currentMember = null;
    }

    private LoginFirstPageActivity startToLoginPage() throws Exception {
        // launch rather than startApp, so the start screen itself decides which screen comes
        // first; the wait allows up to 30000 ms.
        AppFlow.launch();
        Intent next = AppFlow.awaitNextActivity(30000);
        assertEquals(LoginFirstPageActivity.class.getName(), next.getComponent().getClassName());
        return AppFlow.open(next);
    }

    @Test
    public void skipOpensTheMenuWhenAllowed() throws Exception {
        LoginFirstPageActivity page = startToLoginPage();
        // By default the page offers skip; enable_login_page_skip 0 hides it.
        assertTrue(page.findViewById(R.id.lblSkip).isShown());
        page.findViewById(R.id.lblSkip).performClick();

        Intent next = AppFlow.awaitNextActivity(5000);
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
        // Skipping opens the menu with no member logged in.
        assertNull(ModuleResolver.currentMember);
    }

    @Test
    public void withoutSkipTheLoginDialogLogsInAndOpensTheMenu() throws Exception {
        server.setShopValue("enable_login_page_skip", 0);
        LoginFirstPageActivity page = startToLoginPage();
        assertFalse(page.findViewById(R.id.lblSkip).isShown());

        page.findViewById(R.id.btnLogin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LoginDialog);
        EditText email = dialog.findViewById(R.id.txtEmail);
        // "demo@" fails the email check: the field shows the error and the dialog stays open.
        email.setText("demo@");
        ((EditText) dialog.findViewById(R.id.txtPassword)).setText("demo1234");
        dialog.findViewById(R.id.btnLogin).performClick();
        assertEquals("Invalid email address", email.getError().toString());
        assertTrue(dialog.isShowing());

        email.setText("demo@example.com");
        dialog.findViewById(R.id.btnLogin).performClick();
        Intent next = AppFlow.awaitNextActivity(20000);
        assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("user-1", ModuleResolver.currentMember.uuid);
        // The login is also saved for shop 101, so it can be loaded again later.
        assertEquals("user-1", LoginDao.loadLogin(page, 101).uuid);
    }

    @Test
    public void facebookLoginOfAKnownMemberOpensTheMenu() throws Exception {
        // A static set for this test only; the finally block clears it even when an assertion
        // fails.
        FacebookStandIn.userId = "10001";
        try {
            LoginFirstPageActivity page = startToLoginPage();
            page.findViewById(R.id.btnFacebook).performClick();
            Intent next = AppFlow.awaitNextActivity(20000);
            assertEquals(DashboardMenuLayoutActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("user-1", ModuleResolver.currentMember.uuid);
        } finally {
            FacebookStandIn.userId = null;
        }
    }
}
