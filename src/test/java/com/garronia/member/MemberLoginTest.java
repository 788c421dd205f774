/*
 * Drives the member screen (Member01Activity) through login, logout, session expiry and Facebook
 * login under Robolectric, against the backend held in the inherited server field. Each test
 * starts the app, opens Member01 the way the menus do through MemberSteps, acts on its views and
 * then checks three places: dialog text, on-screen labels and state outside the screen (the static
 * ModuleResolver.currentMember, the login stored through LoginDao, server sessions).
 * FacebookStandIn.userId picks which Facebook user a login reports, and it is cleared after every
 * test.
 */
package com.garronia.member;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookStandIn;
import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.model.db.LoginDao;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.member.RegisterCustomFieldActivity;
import com.garronia.modules.ModuleResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garronia.member.MemberSteps.awaitMessage;
import static com.garronia.member.MemberSteps.confirm;
import static com.garronia.member.MemberSteps.openMember;
import static com.garronia.member.MemberSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Member01: log in, profile header, logout, Facebook login. */
@RunWith(RobolectricTestRunner.class)
public class MemberLoginTest extends BackendTest {
    private Activity menu;

    @Before
    public void start() throws Exception {
        // Tests below change server data and the static currentMember, so both are reset before
        // each test or one test's login would leak into the next.
        server.reload();
        ModuleResolver.currentMember = null;
        menu = AppFlow.startApp();
    }

    @After
    public void resetFacebook() {
        // userId is static and two tests set it; clearing it keeps a later test from logging in
        // through Facebook by accident.
        FacebookStandIn.userId = null;
    }

    /**
     * Casts the view to TextView, so an id of any other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void loginShowsTheProfileHeaderAndStoresTheLogin() throws Exception {
        Member01Activity member = openMember(menu);
        // The spaces around the address are deliberate: the test still expects the login to
        // succeed and the stored login to be user-1.
        type(member, R.id.txtEmail, " demo@example.com ");
        type(member, R.id.txtPassword, "demo1234");
        member.findViewById(R.id.btnLogin).performClick();

        assertEquals("Login success!", awaitMessage());
        assertEquals("Demo", text(member, R.id.lblName));
        assertEquals("120", text(member, R.id.lblPoint));
        assertTrue(member.findViewById(R.id.viewMember).isShown());
        // Key 101 is the same one the logout and expiry tests read back to check that the stored
        // login is gone.
        assertEquals("user-1", LoginDao.loadLogin(member, 101).uuid);
    }

    @Test
    public void wrongPasswordOrEmptyEmailIsRefused() throws Exception {
        Member01Activity member = openMember(menu);
        // Both fields are empty here, so the first refusal must come from the missing email.
        member.findViewById(R.id.btnLogin).performClick();
        assertEquals("Please enter your email address.", awaitMessage());
        // Dismisses the dialog; otherwise awaitMessage would still find it showing and return the
        // old message instead of the next one.
        confirm();

        type(member, R.id.txtEmail, "demo@example.com");
        type(member, R.id.txtPassword, "wrong");
        member.findViewById(R.id.btnLogin).performClick();
        assertEquals("Invalid e-mail or password.", awaitMessage());
        assertNull(ModuleResolver.currentMember);
        assertFalse(member.findViewById(R.id.viewMember).isShown());
    }

    @Test
    public void openingWhenLoggedInLoadsPointsAndOrderCount() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // Points are raised on the server after login (the login test saw 120), so the screen can
        // only show 1,500 if it reloads the member data when it opens.
        server.data.arr("users").get(0).getAsJsonObject().addProperty("point", 1500);

        Member01Activity member = openMember(menu);
        // The label is expected with a grouping separator: 1500 is shown as "1,500".
        AppFlow.idleUntil(() -> text(member, R.id.lblPoint).equals("1,500"), 20000);
        assertEquals("1", text(member, R.id.lblOrder));
        assertEquals("Member", text(member, R.id.lblLastname));
    }

    @Test
    public void logoutEndsTheSessionAndRemovesTheStoredLogin() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // The token is read now because currentMember becomes null after logout, and it is needed
        // to check the server session.
        String token = ModuleResolver.currentMember.sessionToken;
        Member01Activity member = openMember(menu);
        assertNotNull(LoginDao.loadLogin(member, 101));

        // The last menu row is the built-in Logout; its confirmation dialog is accepted on the
        // next line.
        MemberSteps.tapLastMenuItem(member);
        confirm();
        AppFlow.idleUntil(() -> ModuleResolver.currentMember == null, 20000);

        assertNull(LoginDao.loadLogin(member, 101));
        assertFalse(server.sessions.containsKey(token));
        assertTrue(member.findViewById(R.id.viewLogin).isShown());
    }

    @Test
    public void anExpiredSessionDropsTheLoginAndPromptsForTheMemberScreen() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // Removing every server session makes the token stored at login invalid when Member01 next
        // uses it.
        server.sessions.clear();
        Member01Activity member = openMember(menu);

        assertEquals("Your session has expired. Please log in again", awaitMessage());
        assertNull(ModuleResolver.currentMember);
        assertNull(LoginDao.loadLogin(member, 101));
        confirm();
        // After the expiry message is confirmed, the app is expected to send the user to the
        // member screen again.
        assertEquals(Member01Activity.class.getName(), AppFlow.awaitNextActivity(2000).getComponent().getClassName());
    }

    @Test
    public void facebookLoginOfAKnownUserLogsIn() throws Exception {
        // This Facebook id belongs to the seeded user-1, so the login goes straight through.
        FacebookStandIn.userId = "10001";
        Member01Activity member = openMember(menu);
        member.findViewById(R.id.btnFacebook).performClick();

        assertEquals("Login success!", awaitMessage());
        assertEquals("user-1", ModuleResolver.currentMember.uuid);
        assertEquals("Demo", text(member, R.id.lblName));
    }

    @Test
    public void facebookLoginOfAnUnknownUserOpensRegisterPrefilled() throws Exception {
        // An id the server does not know leads to registration rather than login, with the
        // Facebook profile copied into the form.
        FacebookStandIn.userId = "777";
        Member01Activity member = openMember(menu);
        member.findViewById(R.id.btnFacebook).performClick();

        Intent next = AppFlow.awaitNextActivity(20000);
        assertEquals(RegisterCustomFieldActivity.class.getName(), next.getComponent().getClassName());
        RegisterCustomFieldActivity register = AppFlow.open(next);
        assertEquals("Demo", text(register, R.id.txtName));
        assertEquals("Facebook", text(register, R.id.txtLastname));
        EditText email = register.findViewById(R.id.txtEmail);
        assertEquals("fb.user@example.com", email.getText().toString());
        // The email from Facebook is shown but locked, and the Facebook id travels in the fb_id
        // extra.
        assertFalse(email.isEnabled());
        assertEquals("777", next.getStringExtra("fb_id"));
        assertNull(ModuleResolver.currentMember);
    }
}
