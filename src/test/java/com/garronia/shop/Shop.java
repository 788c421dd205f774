package com.garronia.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.application.MyApplication;
import com.garronia.stub.StubServer;

import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the shop screens the tests take as a user would (find, tap, answer a dialog, follow to the next screen). */
final class Shop {
    private Shop() {
    }

    /** A new process starts without the cart state an earlier test left in MyApplication's statics. */
    static void newProcess() {
        MyApplication.cart = null;
        MyApplication.cartItems = null;
        MyApplication.promotions = null;
        MyApplication.shippingCountries = null;
        MyApplication.pointSetting = null;
    }

    /** How many times the app asked the stand-in for its cart so far. */
    static int cartLoads(StubServer server) {
        return server.hits.getOrDefault("/shopping/getCart", 0);
    }

    /** Waits until a screen's own cart load (asked after "before" loads) has come back, so that it cannot overwrite a later answer. */
    static void cartLoaded(StubServer server, int before) throws Exception {
        AppFlow.idleUntil(() -> cartLoads(server) > before, 10000);
        long until = System.currentTimeMillis() + 300;
        AppFlow.idleUntil(() -> System.currentTimeMillis() > until, 2000);
    }

    /** The first view of the type under v (with the text among its visible texts, when given). */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || AppFlow.visibleTexts(v).contains(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type, text);
            if (f != null) return f;
        }
        return null;
    }

    static <T extends View> T find(Activity a, Class<T> type, String text) {
        return find(a.getWindow().getDecorView(), type, text);
    }

    static String texts(Activity a) {
        return AppFlow.visibleTexts(a.getWindow().getDecorView()).toString();
    }

    /** Taps a row of a list or grid. */
    static void tap(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, 0);
    }

    /** Taps what shows the text as a user would: the row or tile that holds it. */
    static void tapText(Activity a, String text) {
        View v = find(a, TextView.class, text);
        assertNotNull(text + " is not on screen", v);
        for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError(text + " cannot be tapped");
    }

    /** The row view of a child of an expandable list (as the list draws it). */
    static View child(ExpandableListView list, int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    /** Taps a child row of an expandable list. */
    static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(child(list, group, child), flat, 0);
    }

    /** The group whose first child row holds a view with that id (-1 when none). */
    static int group(ExpandableListView list, int id) {
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (list.getExpandableListAdapter().getChildrenCount(g) > 0 && child(list, g, 0).findViewById(id) != null) return g;
        }
        return -1;
    }

    /** The dialog on screen, once it is there. */
    static AlertDialog dialog() throws Exception {
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() throws Exception {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Answers the dialog on screen with its positive button (Yes / OK). */
    static void yes() throws Exception {
        AlertDialog d = dialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
    }

    /** Follows the app to the next screen it opens. */
    static <T extends Activity> T next() throws Exception {
        Intent next = AppFlow.awaitNextActivity(10000);
        assertNotNull("the app opened no screen", next);
        return AppFlow.open(next);
    }

    /** Hands the result a screen opened for result finished with back to the screen that opened it. */
    static void returnResult(Activity from, Activity to, Intent opened) {
        shadowOf(to).receiveResult(opened, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
