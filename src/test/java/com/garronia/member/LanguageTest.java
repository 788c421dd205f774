/*
 * Tests the language flag of the member screen for a shop whose app_lang offers English and Thai.
 * Choosing Thai in the flag's dialog must store "th" under a per-shop key in shared preferences,
 * finish the screen and start it again. The reopened screen must use the Thai locale, flag and
 * strings. flagOf reads which drawable resource the flag image was created from.
 */
package com.garronia.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The language flag of the base activities (shop app_lang "en,th"): the choice is stored per shop. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest extends BackendTest {
    private static int flagOf(Activity screen) {
        // The shadow drawable keeps the resource id it was inflated from, so the flag can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.imgLang)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void choosingThaiIsStoredForTheShopAndReopensTheScreenInThai() throws Exception {
        Activity member = MemberSteps.openMember(AppFlow.startApp());
        assertEquals(R.drawable.en_us_flag, flagOf(member));
        member.findViewById(R.id.viewFlag).performClick();

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The second item of the chooser (index 1) must read "Thailand".
        assertEquals("Thailand", ((TextView) chooser.getListView().getAdapter().getView(1, null, chooser.getListView())
                .findViewById(android.R.id.text1)).getText().toString());
        shadowOf(chooser).clickOnItem(1);

        SharedPreferences prefs = member.getSharedPreferences("language_garronia", 0);
        // The key carries the shop number 101, so another shop keeps its own choice.
        assertEquals("th", prefs.getString("lang_101", ""));
        // The screen finishes itself, and the next activity intent reopens it in the new language.
        assertTrue(member.isFinishing());
        Intent again = AppFlow.awaitNextActivity(5000);
        Activity reopened = AppFlow.open(again);
        assertEquals("th", reopened.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(R.drawable.th_flag, flagOf(reopened));
        assertEquals("เข้าสู่ระบบ", ((TextView) reopened.findViewById(R.id.btnLogin)).getText().toString()); // label_login in values-th
    }
}
