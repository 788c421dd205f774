/*
 * Tests registration from Member01's Register button with custom member fields that the shop
 * defines in its member_fields value. The setup sets three such fields before the app starts;
 * openFilledForm then opens the form and fills every fixed field with valid data, so each test
 * only has to vary the custom fields or break one input. Results are checked in the dialog text,
 * in currentMember and in the server's users data.
 */
package com.garronia.member;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.component.FormField;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.member.RegisterCustomFieldActivity;
import com.garronia.modules.ModuleResolver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.garronia.member.MemberSteps.awaitMessage;
import static com.garronia.member.MemberSteps.confirm;
import static com.garronia.member.MemberSteps.input;
import static com.garronia.member.MemberSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RegisterCustomFieldActivity from Member01: fixed fields plus the shop's custom member fields. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends BackendTest {
    private Activity menu;

    @Before
    public void start() throws Exception {
        server.reload();
        // Three fields: a required text "company", an optional email "work_email" and a required
        // single choice "size" with values S and M.
        server.setShopValue("member_fields", "[{\"type\":\"text\",\"key\":\"company\",\"label\":\"Company\",\"is_required\":1},"
                + "{\"type\":\"email\",\"key\":\"work_email\",\"label\":\"Work email\",\"is_required\":0},"
                + "{\"type\":\"single_choose\",\"key\":\"size\",\"label\":\"Size\",\"is_required\":1,\"values\":[\"S\",\"M\"]}]");
        // The static member is cleared so that the Register button is reached on a logged-out
        // screen.
        ModuleResolver.currentMember = null;
        menu = AppFlow.startApp();
    }

    /** The register form opened by Member01's Register button, filled with valid fixed fields. */
    private RegisterCustomFieldActivity openFilledForm() throws Exception {
        Member01Activity member = MemberSteps.openMember(menu);
        member.findViewById(R.id.btnRegister).performClick();
        Intent next = AppFlow.awaitNextActivity(5000);
        RegisterCustomFieldActivity form = AppFlow.open(next);
        type(form, R.id.txtName, "Nina");
        type(form, R.id.txtLastname, "New");
        type(form, R.id.txtEmail, "nina@example.com");
        type(form, R.id.txtPassword, "nina5678");
        type(form, R.id.txtConfPassword, "nina5678");
        return form;
    }

    /**
     * Custom fields are the children of viewCustomField in the order they were built, so index 0
     * is the first field the form built.
     */
    private static FormField custom(Activity form, int index) {
        return (FormField) ((ViewGroup) form.findViewById(R.id.viewCustomField)).getChildAt(index);
    }

    @Test
    public void registerWithCustomFieldsThenLogInWithTheNewAccount() throws Exception {
        RegisterCustomFieldActivity form = openFilledForm();
        // Only company is typed; size is not touched, yet the saved fields below hold "S", the
        // first of its values.
        input(custom(form, 0)).setText("Nina Co");
        form.findViewById(R.id.btnRegister).performClick();

        assertEquals("Registration complete", awaitMessage());
        assertEquals("nina@example.com", ModuleResolver.currentMember.email);
        confirm();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(form.isFinishing());

        JsonObject user = server.data.findBy("users", "email", "nina@example.com");
        // The server keeps custom fields as a JSON string, which is parsed here to read single
        // keys.
        JsonObject fields = JsonParser.parseString(user.get("fields").getAsString()).getAsJsonObject();
        assertEquals("Nina Co", fields.get("company").getAsString());
        assertEquals("S", fields.get("size").getAsString());

        ModuleResolver.currentMember = null;
        // Logging in with the new address and password proves the account works, not just that it
        // was stored.
        assertEquals("Nina", AppFlow.login(menu, "nina@example.com", "nina5678").name);
    }

    @Test
    public void fieldsTheAppCannotBuildAreLeftOutAndTheRestRegister() throws Exception {
        // This list replaces the one from the setup; the app is restarted on the next line so that
        // it reads the new value.
        server.setShopValue("member_fields", "[{\"type\":\"number\",\"key\":\"age\",\"label\":\"Age\",\"is_required\":0},"
                + "{\"type\":\"text\",\"key\":\"nickname\",\"label\":\"Nickname\"},"
                + "{\"type\":\"text\",\"key\":\"company\",\"label\":\"Company\",\"is_required\":1}]");
        menu = AppFlow.startApp();
        RegisterCustomFieldActivity form = openFilledForm();
        // Registration can only complete if the required company field gets a value, so index 0
        // must be that field.
        input(custom(form, 0)).setText("Nina Co");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Registration complete", awaitMessage());
    }

    @Test
    public void emptyRequiredFieldOrBadEmailIsRefusedWithTheAppMessage() throws Exception {
        RegisterCustomFieldActivity form = openFilledForm();
        form.findViewById(R.id.btnRegister).performClick();
        // Only Company is listed as missing; size is not, just as it was saved as S without input
        // in the first test.
        assertEquals("Please fill in all required fields\n- Company", awaitMessage());
        confirm();

        input(custom(form, 0)).setText("Nina Co");
        input(custom(form, 1)).setText("not-an-email");
        // Breaking the confirm password adds a second error, so the dialog is expected to list
        // both, one per line after "- ".
        type(form, R.id.txtConfPassword, "other");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please review the information below\n- Password and confirm password do not match"
                + "\n- Invalid email address for Work email", awaitMessage());

        assertNull(ModuleResolver.currentMember);
        // Neither refusal may create a member, either in the app or on the server.
        assertNull(server.data.findBy("users", "email", "nina@example.com"));
    }
}
