/*
 * Robolectric tests of the LetzQ queue flow: the branch list leads to the queue types of a branch,
 * and those lead to the ticket screen `LetzQDetailActivity`, which stays connected to the
 * `StubServer` over a socket. Before each test the server is reloaded and the app is started. The
 * demo user is logged in unless the test method's name starts with "guest", which the `TestName`
 * rule supplies. `twoCustomersAhead` seeds the server's queue data. `openPickupQueue` and
 * `takeTicket` walk the UI to a ticket, and `server.letzqCallNext` advances the queue while the
 * tests wait on the screen's labels. After a ticket ends, the tests check that the connection
 * listener on `MyApplication` is cleared.
 */
package com.garronia.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.garronia.AppFlow;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.module.letzq.LetzQDashboard01Activity;
import com.garronia.module.letzq.LetzQDetailActivity;
import com.garronia.stub.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** LetzQ branches -> queue types -> a live ticket over the LetzQ socket. */
@RunWith(RobolectricTestRunner.class)
public class LetzqTest {
    /**
     * The menu item's parameter names two branches, so the branch list is shown; a single branch
     * ("branch-2") makes the list open that branch's queue types directly.
     */
    static final String MENU_PARAM = "{\"branch\":\"branch-1,branch-2\"}";
    private static StubServer server;
    /**
     * The ticket screen's controller; `close` tears it down after each test that built it.
     */
    private ActivityController<LetzQDetailActivity> detail;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"));
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        server.reload();
        Activity menu = AppFlow.startApp();
        // JUnit fills the `name` rule before `@Before` runs, even though the field is declared
        // below.
        if (!name.getMethodName().startsWith("guest")) AppFlow.login(menu, "demo@example.com", "demo1234");
    }

    @org.junit.Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();

    @After
    public void close() {
        if (detail != null) detail.pause().stop().destroy();
    }

    /** Two other customers hold tickets 1 and 2 of the Siam branch's pick-up queue. */
    static void twoCustomersAhead() {
        // Locks `server.data` while replacing its queue data, as the other tests do when they read
        // it.
        synchronized (server.data) {
            JsonObject letzq = server.data.root.getAsJsonObject("letzq");
            JsonObject sum = new JsonObject();
            // The summary records two issued tickets ("maximum" 2) and none called yet ("current"
            // 0).
            sum.addProperty("_id", "summary-bqt-1-pickup");
            sum.addProperty("current", 0);
            sum.addProperty("maximum", 2);
            sum.addProperty("cancelled", 0);
            sum.addProperty("finished", 0);
            JsonObject sums = new JsonObject();
            // `JsonObject.add` replaces any existing `summaries` and `tickets`, so only this
            // seeded state is used.
            sums.add("bqt-1-pickup", sum);
            letzq.add("summaries", sums);
            JsonArray tickets = new JsonArray();
            // Two other users wait with numbers 1 and 2, so the test's own ticket gets number 3,
            // shown as "A3".
            for (int n = 1; n <= 2; n++) {
                JsonObject t = new JsonObject();
                t.addProperty("_id", "ticket-other-" + n);
                t.addProperty("branch_queue_type", "bqt-1-pickup");
                t.addProperty("number", n);
                t.addProperty("user", "user-other-" + n);
                t.addProperty("status", "waiting");
                tickets.add(t);
            }
            letzq.add("tickets", tickets);
        }
    }

    /** The menu item -> the branch list -> the Siam branch -> its pick-up queue: the ticket screen, connected. */
    Activity openPickupQueue() throws Exception {
        Activity branches = AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", MENU_PARAM));
        Intent dashboard = VideoTest.tapTitle(branches, "Siam branch");
        // The extra defaults to true, so the assertion passes only if the screen sends false for a
        // list of several branches.
        assertFalse(dashboard.getBooleanExtra("only_one_branch", true));
        Activity types = AppFlow.open(dashboard);
        assertTrue(VideoTest.texts(types), VideoTest.texts(types).contains("Siam branch"));
        Intent ticket = VideoTest.tapTitle(types, "Pick-up");
        detail = Robolectric.buildActivity(LetzQDetailActivity.class, ticket).setup();
        // Either view may appear, depending on whether the user already holds a ticket; the wait
        // lasts up to 20000 ms.
        AppFlow.idleUntil(() -> detail.get().findViewById(R.id.viewGetQueue).isShown()
                || detail.get().findViewById(R.id.viewCancelQueue).isShown(), 20000);
        return detail.get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the confirmed action is handled before the caller continues.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Activity takeTicket() throws Exception {
        Activity screen = openPickupQueue();
        screen.findViewById(R.id.viewGetButton).performClick();
        confirm();
        // The cancel view shows once the ticket has been issued.
        AppFlow.idleUntil(() -> screen.findViewById(R.id.viewCancelQueue).isShown(), 10000);
        return screen;
    }

    static String waiting(Activity a, int n) {
        // Builds the waiting label as the two string resources joined by spaces around the count,
        // for example `waiting(screen, 3)`.
        return a.getString(R.string.waiting_queue) + " " + n + " " + a.getString(R.string.unit_queue);
    }

    @Test
    public void ticketWaitsWhileNumbersAreCalledUntilItsTurn() throws Exception {
        twoCustomersAhead();
        Activity screen = takeTicket();
        // With two tickets ahead, the ticket is number 3 and the waiting count is 3.
        assertEquals("A3", text(screen, R.id.lblYourQueue));
        assertEquals("3", text(screen, R.id.lblWaitingQueue));
        assertEquals(waiting(screen, 3), text(screen, R.id.lblCancelTitle));
        // Each call serves the next number. After the first call the current number is 1 and 2 are
        // left waiting.
        server.letzqCallNext("bqt-1-pickup");
        AppFlow.idleUntil(() -> text(screen, R.id.lblCancelTitle).equals(waiting(screen, 2)), 10000);
        assertEquals("1", text(screen, R.id.lblCurrentQueue));
        server.letzqCallNext("bqt-1-pickup");
        AppFlow.idleUntil(() -> text(screen, R.id.lblCancelTitle).equals(waiting(screen, 1)), 10000);
        server.letzqCallNext("bqt-1-pickup");
        // The third call reaches ticket 3, and the screen shows that it is the user's turn.
        AppFlow.idleUntil(() -> text(screen, R.id.lblCancelTitle).equals(screen.getString(R.string.now_is_your_queue)), 10000);
        // Once it is the user's turn the ticket can no longer be cancelled.
        assertFalse(screen.findViewById(R.id.viewCancelButton).isEnabled());
        // served: the shop finishes the ticket, the screen offers a new one
        server.letzqCallNext("bqt-1-pickup");
        // The fourth call finishes the ticket and the screen offers a new one.
        AppFlow.idleUntil(() -> screen.findViewById(R.id.viewGetQueue).isShown(), 10000);
        // Ending the ticket also clears the application's connection listener.
        assertNull(MyApplication.getInstance().getConnectionListener());
    }

    @Test
    public void cancelConfirmedAfterTheTicketWasServedDoesNothing() throws Exception {
        twoCustomersAhead();
        Activity screen = takeTicket();
        // The cancel dialog is kept open while four calls serve and finish the ticket, and only
        // then confirmed.
        screen.findViewById(R.id.viewCancelButton).performClick();
        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) server.letzqCallNext("bqt-1-pickup");
        AppFlow.idleUntil(() -> screen.findViewById(R.id.viewGetQueue).isShown(), 10000);
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming late leaves no connection listener behind.
        assertNull(MyApplication.getInstance().getConnectionListener());
    }

    @Test
    public void cancelledTicketGivesTheQueueBack() throws Exception {
        twoCustomersAhead();
        Activity screen = takeTicket();
        screen.findViewById(R.id.viewCancelButton).performClick();
        confirm();
        AppFlow.idleUntil(() -> screen.findViewById(R.id.viewGetQueue).isShown(), 10000);
        // After a cancel the ticket label resets to "A0".
        assertEquals("A0", text(screen, R.id.lblYourQueue));
        assertNull(MyApplication.getInstance().getConnectionListener());
        synchronized (server.data) {
            // Index 2 is the test's own ticket, after the two seeded ones.
            assertEquals("cancelled", server.data.root.getAsJsonObject("letzq").getAsJsonArray("tickets").get(2)
                    .getAsJsonObject().get("status").getAsString());
        }
    }

    @Test
    public void reopeningWithAnActiveTicketGoesStraightToIt() throws Exception {
        // No tickets are seeded here, so this ticket gets number 1.
        takeTicket();
        detail.pause().stop().destroy();
        detail = null;
        // Clears the listener left by the first screen, so the listener checked below comes from
        // reopening.
        MyApplication.getInstance().setConnectionListener(null);
        Activity branches = AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", MENU_PARAM));
        Intent next = AppFlow.awaitNextActivity(10000);
        assertEquals(LetzQDetailActivity.class.getName(), next.getComponent().getClassName());
        // With an active ticket the branch list finishes itself and opens the ticket screen.
        assertTrue(branches.isFinishing());
        assertEquals(1, MyApplication.getInstance().getConnectionListener().yourQueueNumber);
        detail = Robolectric.buildActivity(LetzQDetailActivity.class, next).setup();
        AppFlow.idleUntil(() -> detail.get().findViewById(R.id.viewCancelQueue).isShown(), 20000);
        assertEquals("A1", text(detail.get(), R.id.lblYourQueue));
    }

    @Test
    public void guestFromAQueueTypeMenuItemIsSentToLoginToTakeATicket() throws Exception {
        // As a guest, a queue-types item with one branch opens that branch's queue types directly.
        Activity types = AppFlow.open(VideoTest.menuItem("LetzQDashboard01", "", "LetzQ", "{\"branch\":\"branch-1\"}"));
        AppFlow.idleUntil(() -> VideoTest.texts(types).contains("Service"), 10000);
        assertTrue(VideoTest.texts(types).toString(), VideoTest.texts(types).contains("Siam branch"));
        detail = Robolectric.buildActivity(LetzQDetailActivity.class, VideoTest.tapTitle(types, "Pick-up")).setup();
        AppFlow.idleUntil(() -> detail.get().findViewById(R.id.viewGetQueue).isShown(), 20000);
        detail.get().findViewById(R.id.viewGetButton).performClick();
        // Taking a ticket as a guest starts the member login screen.
        assertEquals("com.garronia.module.member.Member01Activity", AppFlow.awaitNextActivity(5000).getComponent().getClassName());
    }

    @Test
    public void backFromTheQueueTypesReopensTheBranchListOnlyWhenThereAreSeveral() throws Exception {
        Activity branches = AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", MENU_PARAM));
        // Opens the Silom branch from the two-branch list.
        Activity types = AppFlow.open(VideoTest.tapTitle(branches, "Silom branch"));
        // Back from the queue types reopens the branch list with the same `layout_param`.
        types.onBackPressed();
        Intent back = AppFlow.awaitNextActivity(5000);
        assertEquals("com.garronia.module.letzq.LetzQBranch01Activity", back.getComponent().getClassName());
        assertEquals(MENU_PARAM, back.getStringExtra("layout_param"));
        AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", "{\"branch\":\"branch-2\"}"));
        // With only one branch, the list opens the queue types by itself.
        Activity only = AppFlow.open(AppFlow.awaitNextActivity(10000));
        only.onBackPressed();
        // Here back starts nothing within 500 ms, so the helper returns null.
        assertNull(AppFlow.awaitNextActivity(500));
    }

    @Test
    public void refusedSocketKeyShowsAuthenticationFailedAndClosesTheTicketScreen() throws Exception {
        Activity branches = AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", MENU_PARAM));
        Activity types = AppFlow.open(VideoTest.tapTitle(branches, "Siam branch"));
        Intent ticket = VideoTest.tapTitle(types, "Pick-up");
        // A different `letzq_api_key` on the shop makes the socket refuse the app's key.
        server.setShopValue("letzq_api_key", "another-key");
        detail = Robolectric.buildActivity(LetzQDetailActivity.class, ticket).setup();
        AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        confirm();
        // Confirming the authentication failure dialog closes the ticket screen.
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void oneBranchOpensItsQueueTypesDirectly() throws Exception {
        Activity branches = AppFlow.open(VideoTest.menuItem("LetzQBranch01", "LetzQDashboard01", "LetzQ", "{\"branch\":\"branch-2\"}"));
        Intent next = AppFlow.awaitNextActivity(10000);
        assertEquals(LetzQDashboard01Activity.class.getName(), next.getComponent().getClassName());
        // The queue types screen is told that it is the only branch, and the branch list finishes
        // itself.
        assertTrue(next.getBooleanExtra("only_one_branch", false));
        assertTrue(branches.isFinishing());
        Activity types = AppFlow.open(next);
        AppFlow.idleUntil(() -> VideoTest.texts(types).contains("Pick-up"), 10000);
        assertTrue(VideoTest.texts(types).contains("Silom branch"));
    }
}
