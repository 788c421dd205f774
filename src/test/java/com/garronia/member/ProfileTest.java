/*
 * Tests the two screens opened from the header buttons of a logged-in Member01: edit profile and
 * change password. The setup logs in the demo member and opens Member01, and openFromHeader then
 * clicks a header button and opens whichever activity that click started. Each test checks the
 * app's dialog and then the server's user record, and the password tests also log in again.
 */
package com.garronia.member;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.component.FormField;
import com.garronia.model.ApiError;
import com.garronia.model.UserApi;
import com.garronia.module.member.ChangePasswordActivity;
import com.garronia.module.member.EditProfileCustomFieldActivity;
import com.garronia.module.member.Member01Activity;
import com.garronia.modules.ModuleResolver;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garronia.member.MemberSteps.awaitMessage;
import static com.garronia.member.MemberSteps.confirm;
import static com.garronia.member.MemberSteps.input;
import static com.garronia.member.MemberSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edit profile and change password, both opened from the logged-in member screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends BackendTest {
    private Member01Activity member;

    @Before
    public void start() throws Exception {
        server.reload();
        Activity menu = AppFlow.startApp();
        AppFlow.login(menu, "demo@example.com", "demo1234");
        // The member screen is opened only after the login, so the header with its profile buttons
        // is showing.
        member = MemberSteps.openMember(menu);
    }

    /**
     * T is inferred from the assignment, so opening a different activity than the caller expects
     * fails with a ClassCastException; the click has 5000 ms to start one.
     */
    private <T extends Activity> T openFromHeader(int button) throws Exception {
        member.findViewById(button).performClick();
        Intent next = AppFlow.awaitNextActivity(5000);
        return AppFlow.open(next);
    }

    @Test
    public void editProfileSavesFixedAndCustomFields() throws Exception {
        EditProfileCustomFieldActivity edit = openFromHeader(R.id.btnEditProfile);
        // The first child of viewCustomField is the company field, filled in from the member's
        // saved value.
        FormField company = (FormField) ((ViewGroup) edit.findViewById(R.id.viewCustomField)).getChildAt(0);
        assertEquals("Demo Co", input(company).getText().toString());

        // The name is typed with spaces, and the test expects "Dana" both in memory and on the
        // server.
        type(edit, R.id.txtName, " Dana ");
        input(company).setText("New Co");
        edit.findViewById(R.id.btnSubmit).performClick();

        assertEquals("Your profile was updated", awaitMessage());
        assertEquals("Dana", ModuleResolver.currentMember.name);
        JsonObject user = server.data.findBy("users", "email", "demo@example.com");
        assertEquals("Dana", user.get("name").getAsString());
        // Custom fields are stored on the server as one JSON string, so the new value is matched
        // as a substring of it.
        assertTrue(user.get("fields").getAsString().contains("\"company\":\"New Co\""));
        confirm();
        // Confirming the success dialog has to leave RESULT_OK for the member screen.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        ChangePasswordActivity change = openFromHeader(R.id.btnChangePwd);
        type(change, R.id.txtOldPassword, "demo1234");
        type(change, R.id.txtNewPassword, "fresh9999");
        type(change, R.id.txtConfPassword, "fresh9999");
        change.findViewById(R.id.btnSubmit).performClick();

        assertEquals("Password was changed", awaitMessage());
        confirm();
        assertTrue(change.isFinishing());

        // currentMember is cleared so that AppFlow.login performs a fresh login with the new
        // password.
        ModuleResolver.currentMember = null;
        assertEquals("user-1", AppFlow.login(member, "demo@example.com", "fresh9999").uuid);
        // A one-element array lets the lambda store its result. A success is recorded as
        // ApiError("accepted"), so the wait also ends if the old password were still accepted, and
        // the assertion then fails.
        final ApiError[] refused = new ApiError[1];
        UserApi.login(member, "demo@example.com", "demo1234", "test",
                (user, error) -> refused[0] = error != null ? error : new ApiError("accepted"));
        AppFlow.idleUntil(() -> refused[0] != null, 20000);
        assertEquals("Invalid e-mail or password.", refused[0].message);
    }

    @Test
    public void mismatchOrWrongOldPasswordIsRefused() throws Exception {
        ChangePasswordActivity change = openFromHeader(R.id.btnChangePwd);
        type(change, R.id.txtOldPassword, "demo1234");
        type(change, R.id.txtNewPassword, "fresh9999");
        type(change, R.id.txtConfPassword, "fresh0000");
        change.findViewById(R.id.btnSubmit).performClick();
        // The mismatch shows as an error on the confirm field's TextInputLayout, not as a dialog.
        assertEquals("Password and confirm password do not match",
                ((TextInputLayout) change.findViewById(R.id.inputLayoutConfPwd)).getError().toString());

        type(change, R.id.txtOldPassword, "nope");
        type(change, R.id.txtConfPassword, "fresh9999");
        change.findViewById(R.id.btnSubmit).performClick();
        assertEquals("The old password is wrong.", awaitMessage());
        // The stored password still begins with the prefix the test expects, so a refused change
        // must leave it alone.
        assertTrue(server.data.findBy("users", "email", "demo@example.com").get("password").getAsString()
                .startsWith("19f99de8"));
    }
}
