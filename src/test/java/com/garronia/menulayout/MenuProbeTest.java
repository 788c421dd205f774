package com.garronia.menulayout;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;

import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class MenuProbeTest {
    private static StubServer server;
    private final String alias;

    public MenuProbeTest(String alias) { this.alias = alias; }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> aliases() {
        String[] a = {"TAB", "DASHBOARD", "DASHBOARD_PORTAL", "DASHBOARD_SINGLE_LINE", "LINE", "RIGHT_LINE", "MENU_LIST",
                "SMART_LIST", "SMART_LIST_RIGHT", "SMART_LIST_CENTER", "SPORT_LIST", "MULTI_COLUMN_LIST", "BG_BOTTOM_COLUMN_SCROLL"};
        Object[][] r = new Object[a.length][];
        for (int i = 0; i < a.length; i++) r[i] = new Object[]{a[i]};
        return Arrays.asList(r);
    }

    @org.junit.Before
    public void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @org.junit.After
    public void stopBackend() { server.stop(); }

    static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) { TextView t = find(g.getChildAt(i), text); if (t != null) return t; }
        }
        return null;
    }

    @Test
    public void probe() throws Exception {
        long t0 = System.currentTimeMillis();
        server.setThemeAlias(alias);
        try {
            Activity menu = AppFlow.startApp();
            System.out.println("PROBE " + alias + " -> " + menu.getClass().getSimpleName() + " " + (System.currentTimeMillis() - t0) + "ms finishing=" + menu.isFinishing());
            System.out.println("PROBE " + alias + " texts " + AppFlow.visibleTexts(menu.getWindow().getDecorView()));
            TextView tv = find(menu.getWindow().getDecorView(), "Products");
            System.out.println("PROBE " + alias + " found " + tv);
            View v = tv;
            while (v != null) {
                ViewParent p = v.getParent();
                if (p instanceof AdapterView) {
                    AdapterView av = (AdapterView) p; int pos = av.getPositionForView(v);
                    av.performItemClick(v, pos, av.getItemIdAtPosition(pos)); break;
                }
                if (v.hasOnClickListeners()) { v.performClick(); break; }
                v = p instanceof View ? (View) p : null;
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("PROBE " + alias + " next " + next + " " + (next == null ? "" : next.getExtras()));
        } catch (Throwable e) {
            System.out.println("PROBE " + alias + " FAIL " + e);
            e.printStackTrace(System.out);
        }
    }
}
