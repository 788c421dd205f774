/*
 * Finds a visible label, walks up from it to the view that can take a tap, and fires the click
 * that view expects. For a list row that is the list's item click; for any other view it is its
 * own click listener.
 */
package com.garronia.menulayout;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/** Finds and taps the menu item that shows a label, as a finger would: the list row or the clickable tile around it. */
final class MenuTap {
    private MenuTap() {
    }

    static void tap(Activity screen, String label) {
        View item = item(screen, label);
        // Rows in a list usually have no listener of their own, so the click goes through the
        // AdapterView and its item listener gets the row's position and id.
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            item.performClick();
        }
    }

    /** The list row or the clickable view that holds the label. */
    static View item(Activity screen, String label) {
        View view = find(screen.getWindow().getDecorView(), label);
        if (view == null) {
            throw new AssertionError("no item " + label + " on " + screen.getClass().getSimpleName());
        }
        // Stops at the first ancestor that is a list row or has a click listener. A label that is
        // itself clickable is returned as it is.
        while (!(view.getParent() instanceof AdapterView) && !view.hasOnClickListeners()) {
            // Reaching the top of the view tree without a tappable view fails the test.
            if (!(view.getParent() instanceof View)) {
                throw new AssertionError(label + " cannot be tapped");
            }
            view = (View) view.getParent();
        }
        return view;
    }

    static View find(View view, String label) {
        // Invisible subtrees are skipped, so a hidden copy of a label never counts.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the whole text exactly, with no trimming or case folding.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first: the first matching TextView in child order is the one returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
