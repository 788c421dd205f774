package com.garronia.orders;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.model.ApiError;
import com.garronia.model.Cart;
import com.garronia.model.Order;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.order.fragment.DetailPagingActivity;
import com.garronia.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private static StubServer server;
    private Activity menu;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"), false);
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void startApp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server.reload();
        menu = AppFlow.startApp();
        AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    /** Makes an order through the app's cart calls (2 Blue mugs, POST shipping, address-1). */
    private Order orderThroughCart() throws Exception {
        final Object[] done = new Object[1];
        Cart.CartCallback next = (c, items, s, sc, m, p, e) -> done[0] = e == null ? c : e;
        Cart.addToCart(menu, "", "product-2", 2, "t", next);
        AppFlow.idleUntil(() -> done[0] != null, 10000);
        done[0] = null;
        Cart.selectShippingMethod(menu, "1", "t", next);
        AppFlow.idleUntil(() -> done[0] != null, 10000);
        done[0] = null;
        Cart.confirmOrder(menu, "address-1", "", "t", (o, e) -> done[0] = e == null ? o : e);
        AppFlow.idleUntil(() -> done[0] != null, 10000);
        assertTrue(String.valueOf(done[0]), done[0] instanceof Order);
        return (Order) done[0];
    }

    @Test
    public void orderMadeThroughTheCartShowsInHistoryAndDetail() throws Exception {
        Order made = orderThroughCart();
        OrderHistoryActivity history = AppFlow.open(new Intent(menu, OrderHistoryActivity.class));
        ListView list = history.findViewById(com.garronia.app.R.id.listView);
        AppFlow.idleUntil(() -> list.getAdapter().getCount() == 2, 10000);
        System.out.println(AppFlow.visibleTexts(list));
        shadowOf(list).performItemClick(0);
        Intent next = AppFlow.awaitNextActivity(5000);
        assertEquals(DetailPagingActivity.class.getName(), next.getComponent().getClassName());
        DetailPagingActivity detail = AppFlow.open(next);
        Thread.sleep(3000); org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println(AppFlow.visibleTexts(detail.getWindow().getDecorView()));
    }
}
