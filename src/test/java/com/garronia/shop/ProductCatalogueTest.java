package com.garronia.shop;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.component.DashboardMenuView;
import com.garronia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogueTest {
    private static StubServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || AppFlow.visibleTexts(v).contains(text))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type, text);
            if (f != null) return f;
        }
        return null;
    }

    static void click(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void categoryListDetailAddToCart() throws Exception {
        Activity menu = AppFlow.startApp();
        View item = find(menu.getWindow().getDecorView(), DashboardMenuView.class, "Products");
        assertNotNull(item);
        item.performClick();
        Intent next = AppFlow.awaitNextActivity(5000);
        System.out.println("NEXT " + next + " " + next.getExtras());
        Activity cats = AppFlow.open(next);
        final AdapterView<?> grid = (AdapterView<?>) find(cats.getWindow().getDecorView(), AdapterView.class, null);
        AppFlow.idleUntil(() -> grid.getCount() > 0, 10000);
        System.out.println(AppFlow.visibleTexts(cats.getWindow().getDecorView()));
        click(grid, 0);
        next = AppFlow.awaitNextActivity(5000);
        System.out.println("NEXT " + next + " " + next.getExtras());
        Activity feed = AppFlow.open(next);
        final AdapterView<?> list = (AdapterView<?>) find(feed.getWindow().getDecorView(), AdapterView.class, null);
        AppFlow.idleUntil(() -> list.getCount() > 0, 10000);
        System.out.println(AppFlow.visibleTexts(feed.getWindow().getDecorView()));
        click(list, 1);
        next = AppFlow.awaitNextActivity(5000);
        System.out.println("NEXT " + next + " " + next.getExtras());
        Activity detail = AppFlow.open(next);
        System.out.println(AppFlow.visibleTexts(detail.getWindow().getDecorView()));
        detail.findViewById(R.id.btnAddToCart).performClick();
        final TextView badge = detail.findViewById(R.id.lblTotalQuantity);
        AppFlow.idleUntil(() -> badge.getText().toString().equals("1"), 10000);
        System.out.println(AppFlow.visibleTexts(detail.getWindow().getDecorView()));
    }
}
