/*
 * Robolectric tests of the chat screen `Chat01Activity`, run against a `StubServer` that is
 * started once per class from a JSON data file and reloaded before each test. Most tests call
 * `openChat`, which logs in, builds the chat activity from a Chat01 menu item and waits for the
 * shop's welcome in the history. Results are then checked from two sides. `stored` and
 * `storedOfType` search the 50 newest messages in the local store through
 * `AppStateReset.getLatest`. `onServer` searches the server's `chat_messages` JSON array while
 * holding the lock on `server.data`. The UI is driven with clicks, list dialogs and faked activity
 * results. The `chat` controller a test builds is torn down in `close`.
 */
package com.garronia.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.garronia.AppFlow;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ChatMessage;
import com.garronia.model.db.AppStateReset;
import com.garronia.module.chat.Chat01Activity;
import com.garronia.module.chat.LocationSharingActivity;
import com.garronia.module.member.Member01Activity;
import com.garronia.stub.StubServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat with the shop over the chat socket; messages kept in the local store. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Shared by all tests in the class; started in `startBackend` and stopped in `stopBackend`.
     */
    private static StubServer server;
    /**
     * Set only by tests that build the chat activity. JUnit makes a new instance for each test, so
     * it is null for the others and `close` skips it.
     */
    private ActivityController<Chat01Activity> chat;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The data path is relative to the working directory the tests run in.
        server = StubServer.start(Paths.get("stubs/server/data/shop.json"));
    }

    @AfterClass
    public static void stopBackend() {
        server.stop();
    }

    @Before
    public void start() throws Exception {
        server.reload();
    }

    @After
    public void close() {
        // Takes the activity down through pause, stop and destroy, in lifecycle order.
        if (chat != null) chat.pause().stop().destroy();
    }

    /** Logs in and opens Chat01 as the menu item does; waits for the history (the shop's welcome). */
    Activity openChat() throws Exception {
        AppFlow.login(AppFlow.startApp(), "demo@example.com", "demo1234");
        // The chat is built from the intent `VideoTest.menuItem` makes for a Chat01 item, as a
        // menu tap would be.
        chat = Robolectric.buildActivity(Chat01Activity.class, VideoTest.menuItem("Chat01", "", "Chat", "")).setup();
        // The shop's welcome message shows that the history has loaded; the wait lasts up to 20000
        // ms.
        AppFlow.idleUntil(() -> VideoTest.texts(chat.get()).contains("Welcome to the Garronia demo shop. Ask us anything!"), 20000);
        return chat.get();
    }

    /**
     * Returns the first of the 50 newest stored messages whose content equals `content` exactly,
     * or null. A message older than those 50 is not found, and a null argument would throw.
     */
    static ChatMessage stored(String content) {
        for (ChatMessage m : AppStateReset.getLatest(RuntimeEnvironment.getApplication(), 50)) {
            if (content.equals(m.getContent())) return m;
        }
        return null;
    }

    /**
     * Same search by message type. The tests use 2 for photo messages and 3 for shared locations,
     * and take the first match among the 50 newest.
     */
    static ChatMessage storedOfType(int type) {
        for (ChatMessage m : AppStateReset.getLatest(RuntimeEnvironment.getApplication(), 50)) {
            if (m.getMessageType() == type) return m;
        }
        return null;
    }

    static JsonObject onServer(String msgId) {
        // Holds the lock on `server.data` while walking the array, as the other helpers here do
        // when they read or change that data. An entry without `msg_id` would throw a
        // `NullPointerException`.
        synchronized (server.data) {
            for (com.google.gson.JsonElement e : server.data.root.getAsJsonArray("chat_messages")) {
                if (msgId.equals(e.getAsJsonObject().get("msg_id").getAsString())) return e.getAsJsonObject();
            }
        }
        return null;
    }

    void sendText(Activity activity, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.message_input)).setText(text);
        // Clicking send after setting the input text sends exactly that text.
        activity.findViewById(R.id.send_button).performClick();
        // A send status of 1 is what the tests treat as acknowledged; the wait lasts up to 30000
        // ms and calls `stored` twice on each poll.
        AppFlow.idleUntil(() -> stored(text) != null && stored(text).getSendStatus() == 1, 30000);
    }

    @Test
    public void sentTextIsAcknowledgedAndStored() throws Exception {
        Activity activity = openChat();
        sendText(activity, "Do you sell filters?");
        ChatMessage sent = stored("Do you sell filters?");
        // Sender 1 marks the user's own message.
        assertEquals(1, sent.getSender());
        // The assertion message is the id itself, so a failure shows the id that lacked the "m-"
        // prefix.
        assertTrue(sent.getId(), sent.getId().startsWith("m-"));
        // The server keeps the text under `user_message`, keyed by the message's `msg_id`.
        assertEquals("Do you sell filters?", onServer(sent.getMsgId()).get("user_message").getAsString());
        assertTrue(VideoTest.texts(activity).contains("Do you sell filters?"));
    }

    @Test
    public void shopMessageArrivesIsMarkedReadAndTheShopsReadMarkIsStored() throws Exception {
        Activity activity = openChat();
        sendText(activity, "Hello?");
        // The stub pushes a shop message to "user-1", the user the demo login is expected to map
        // to.
        server.sendShopMessage("user-1", "Yes, we do.");
        AppFlow.idleUntil(() -> VideoTest.texts(activity).contains("Yes, we do.") && stored("Yes, we do.") != null, 10000);
        // Once the app has shown and stored the shop message, the server's `is_read` for it turns
        // to 1.
        AppFlow.idleUntil(() -> onServer(stored("Yes, we do.").getMsgId()).get("is_read").getAsInt() == 1, 10000);
        // The user's own message stays unread locally until the shop reads the chat.
        assertEquals(0, stored("Hello?").getIsRead());
        server.shopReadsChat("user-1");
        // The shop's read mark reaches the store and sets `isRead` to 1 on the user's message.
        AppFlow.idleUntil(() -> stored("Hello?").getIsRead() == 1, 10000);
    }

    @Test
    public void photoIsScaledUploadedAndSentAsImageMessage() throws Exception {
        Activity activity = openChat();
        takePhoto(activity);
        // The photo message is type 2; status 1 means its upload and send both finished.
        AppFlow.idleUntil(() -> storedOfType(2) != null && storedOfType(2).getSendStatus() == 1, 20000);
        ChatMessage image = storedOfType(2);
        // The stored large path points at an image the stub server received.
        assertTrue(image.getLargePath(), image.getLargePath().startsWith("http://127.0.0.1:18080/images/chat-"));
        // The 2048 by 1536 photo from `takePhoto` is stored as 1024 by 768: both sides are halved
        // and the 4:3 ratio is kept.
        assertEquals(1024, image.getImageWidth());
        assertEquals(768, image.getImageHeight());
    }

    /** The gallery button, the chooser, the camera: it writes its photo to the app's cache image path and answers without data. */
    static void takePhoto(Activity activity) throws Exception {
        // Granting both permissions first lets the gallery button go straight to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnGallery).performClick();
        // The chooser intent is needed later so the result can be delivered against it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result carries no data, so the photo must already sit at the cache image path before
        // `receiveResult`; the app then reads it from there.
        File photo = new File(MyApplication.getInstance().getCacheImagePath());
        // Creates the cache directory if it does not exist yet, so the stream can be opened.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A blank 2048 by 1536 JPEG at quality 90, big enough for the app to scale it down.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data intent is how this result says the camera was used rather than a picked
        // file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
    }

    /** The row of the newest message, laid out. */
    static android.view.View lastRow(Activity activity) throws Exception {
        RecyclerView list = activity.findViewById(R.id.messages);
        // Waits until the last adapter position has a bound view holder. With an empty list the
        // position is -1, no holder is found, and the wait times out after 5000 ms.
        AppFlow.idleUntil(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null, 5000);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    static void chooseOption(String option) {
        // Expects the latest dialog to be an `AlertDialog` with a list, as the long-press options
        // menu is.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Matches each adapter item to the option label by `equals`.
            if (option.equals(options.getAdapter().getItem(i))) {
                // Clicks the row by position; no row view is needed for the click listener.
                options.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails the test if the dialog lists no such option.
        throw new AssertionError("no option " + option);
    }

    @Test
    public void failedUploadIsResentThenTheImageIsViewedAndDeletedWithItsFile() throws Exception {
        Activity activity = openChat();
        // With the shop inactive the upload fails and the newest row shows "Failed".
        server.setShopActive(false);
        takePhoto(activity);
        AppFlow.idleUntil(() -> AppFlow.visibleTexts(lastRow(activity)).contains("Failed"), 20000);
        server.setShopActive(true);
        // A long press on the image opens the options menu, and "Resend message" retries the
        // upload once the shop is active again.
        lastRow(activity).findViewById(R.id.image).performLongClick();
        chooseOption("Resend message");
        AppFlow.idleUntil(() -> storedOfType(2) != null && storedOfType(2).getSendStatus() == 1, 30000);
        // Takes the file name after the last slash of the large path, which is the key the stub's
        // `uploads` map uses.
        String file = storedOfType(2).getLargePath().substring(storedOfType(2).getLargePath().lastIndexOf('/') + 1);
        assertTrue(file, com.garronia.stub.ApiRoutes.uploads.containsKey(file));

        // Tapping a sent image opens a dialog that shows it.
        lastRow(activity).findViewById(R.id.image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        lastRow(activity).findViewById(R.id.image).performLongClick();
        chooseOption("Delete message");
        // Deleting removes the message from the local store and its file from the stub's uploads.
        AppFlow.idleUntil(() -> storedOfType(2) == null, 10000);
        assertFalse(com.garronia.stub.ApiRoutes.uploads.containsKey(file));
    }

    @Test
    public void aPickedImageWithoutAFileIsNotSent() throws Exception {
        Activity activity = openChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnGallery).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://no.such.provider/images/1")));
        // Runs the main looper so the result is handled before checking that no image message was
        // stored.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, storedOfType(2));
    }

    @Test
    public void locationFromTheLocationScreenIsSent() throws Exception {
        Activity activity = openChat();
        activity.findViewById(R.id.btnLocation).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LocationSharingActivity.class.getName(), picker.getComponent().getClassName());
        // The extras the location screen returns: address, latitude and longitude.
        Intent picked = new Intent().putExtra("address", "Siam Square").putExtra("latitude", 13.745).putExtra("longitude", 100.534);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        AppFlow.idleUntil(() -> stored("Siam Square") != null && stored("Siam Square").getSendStatus() == 1, 10000);
        // A shared location is stored as type 3, with the address as its content.
        assertEquals(3, stored("Siam Square").getMessageType());
        assertEquals(13.745, stored("Siam Square").getLatitude(), 1e-9);
        // Tapping the row's location view starts an activity whose map URL carries the stored
        // latitude and longitude, 13.745 and 100.534 here.
        lastRow(activity).findViewById(R.id.viewLocation).performClick();
        assertEquals("http://maps.google.com/maps?f=d&daddr=13.745,100.534",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void longPressDeletesASentMessage() throws Exception {
        Activity activity = openChat();
        sendText(activity, "Never mind");
        // The id is read before deletion, since `stored` returns null afterwards.
        String msgId = stored("Never mind").getMsgId();
        lastRow(activity).findViewById(R.id.message).performLongClick();
        chooseOption("Delete message");
        AppFlow.idleUntil(() -> stored("Never mind") == null && !VideoTest.texts(activity).contains("Never mind"), 10000);
        // Deleting also removes the message from the server's `chat_messages`.
        assertEquals(null, onServer(msgId));
    }

    @Test
    public void chatPushOpensTheChatRoomAndClearsTheBadge() throws Exception {
        AppFlow.login(AppFlow.startApp(), "demo@example.com", "demo1234");
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds an unread count of 3 so the test can see that opening the chat clears it.
        prefs.edit().putInt("badge_notification", 3).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Type 100 with a message id is the intent a chat notification tap carries.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), com.garronia.single_theme.SplashActivity.class)
                .putExtra("notification_type", 100).putExtra("notification_item_id", "m-1");
        Robolectric.buildActivity(com.garronia.single_theme.SplashActivity.class, push).setup();
        Intent next = AppFlow.awaitNextActivity(30000);
        assertEquals(Chat01Activity.class.getName(), next.getComponent().getClassName());
        chat = Robolectric.buildActivity(Chat01Activity.class, next).setup();
        // The chat screen is opened with the layout name "Chat Room".
        assertEquals("Chat Room", next.getStringExtra("layout_name"));
        // The default -1 tells a missing key apart from a cleared count of 0.
        assertEquals(0, prefs.getInt("badge_notification", -1));
        AppFlow.idleUntil(() -> VideoTest.texts(chat.get()).contains("Welcome to the Garronia demo shop. Ask us anything!"), 20000);
    }

    @Test
    public void guestIsSentToLoginFirst() throws Exception {
        AppFlow.startApp();
        // No login, so opening the chat item sends the guest to the member screen instead.
        Activity activity = AppFlow.open(VideoTest.menuItem("Chat01", "", "Chat", ""));
        Intent login = AppFlow.awaitNextActivity(5000);
        assertEquals(Member01Activity.class.getName(), login.getComponent().getClassName());
        // The login screen is told which class to open after login, by canonical name.
        assertEquals(Chat01Activity.class.getCanonicalName(), login.getStringExtra("after_login_class"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closedShopFailsTheSocketAuthenticationAndTheChatCloses() throws Exception {
        AppFlow.login(AppFlow.startApp(), "demo@example.com", "demo1234");
        // The shop is deactivated before the chat is built, so the socket authentication fails
        // from the start.
        server.setShopActive(false);
        chat = Robolectric.buildActivity(Chat01Activity.class, VideoTest.menuItem("Chat01", "", "Chat", "")).setup();
        // The failure shows as an `AlertDialog`; the test waits up to 20000 ms for it.
        AppFlow.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(chat.get().isFinishing());
        assertFalse(VideoTest.texts(chat.get()).contains("Welcome to the Garronia demo shop. Ask us anything!"));
    }
}
