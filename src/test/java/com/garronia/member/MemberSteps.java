package com.garronia.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.app.R;
import com.garronia.component.FormField;
import com.garronia.module.member.Member01Activity;
import com.garronia.modules.ModuleResolver;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps the member tests share: the member screen as the menus open it, and the app's dialogs. */
final class MemberSteps {
    private MemberSteps() {
    }

    /** Member01 opened with the Intent the menus send when a member screen is needed. */
    static Member01Activity openMember(Activity from) throws Exception {
        Intent intent = new Intent().setClassName(from, ModuleResolver.findModuleClass("Member01Activity"));
        intent.putExtra("layout_name", "Member");
        return AppFlow.open(intent);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the newest dialog, once one with a message is showing. */
    static String awaitMessage() throws Exception {
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null, 20000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses the positive button of the newest dialog. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the last item of the member menu (the built-in Logout). */
    static void tapLastMenuItem(Member01Activity member) {
        ListView list = member.findViewById(R.id.listView);
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
    }

    /** The input of a custom member field built by FormField. */
    static EditText input(FormField field) {
        return (EditText) ((ViewGroup) field.findViewById(R.id.contentView)).getChildAt(0);
    }
}
