/*
 * Covers what a logged-in member sees on Member01 (the menu list, the QR code, a new avatar) plus
 * the forgot-password dialog. Dialogs are driven through ShadowAlertDialog and
 * MemberSteps.confirm, and started activities are read back from the Robolectric shadows.
 * Asynchronous work is waited on with AppFlow.idleUntil, which polls a condition up to a time
 * limit in milliseconds. Results are then checked on the server side too: hits on its request log,
 * its stored user record.
 */
package com.garronia.member;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.module.member.Member01Activity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.modules.ModuleResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.garronia.member.MemberSteps.awaitMessage;
import static com.garronia.member.MemberSteps.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Member01 for a logged-in member: menu items, QR code, avatar change; forgot password. */
@RunWith(RobolectricTestRunner.class)
public class MemberMenuTest extends BackendTest {
    private Activity menu;

    @Before
    public void start() throws Exception {
        server.reload();
        ModuleResolver.currentMember = null;
        menu = AppFlow.startApp();
    }

    @Test
    public void forgotPasswordSendsTheEmailOrRefusesABadOne() throws Exception {
        Member01Activity member = MemberSteps.openMember(menu);
        member.findViewById(R.id.btnForgotPassword).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's only input is the first child of its custom view; a change to that layout
        // order breaks this lookup.
        EditText email = (EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0);
        email.setText("nobody");
        // "nobody" has no domain, so the app rejects it with its own invalid-email string before
        // any request is sent.
        confirm();
        assertEquals(member.getString(R.string.error_invalid_email_address_desc), awaitMessage());
        // The error dialog must be dismissed before the forgot-password dialog is opened again.
        confirm();

        member.findViewById(R.id.btnForgotPassword).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("demo@example.com");
        confirm();
        // The success dialog joins two string resources with a newline, so both halves are
        // compared at once.
        assertEquals(member.getString(R.string.forgot_password_success) + "\n"
                + member.getString(R.string.forgot_password_success_desc), awaitMessage());
    }

    @Test
    public void memberMenuListsShopItemsAndBuiltInsAndOpensMyOrders() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        Member01Activity member = MemberSteps.openMember(menu);
        ListView list = member.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // The adapter count includes the list's header views, so the loop starts after them; each
        // row is built fresh through getView to read its lblName.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblName)).getText().toString());
        }
        // The order matters: three plain-text items first, then the built-in entries from string
        // resources, with Logout last, which MemberSteps.tapLastMenuItem relies on.
        assertEquals("[Get points, Chat with us, Notifications, " + member.getString(R.string.my_coupon) + ", "
                + member.getString(R.string.point_history) + ", " + member.getString(R.string.shopping_cart) + ", "
                + member.getString(R.string.my_order) + ", " + member.getString(R.string.quotation_cart) + ", "
                + member.getString(R.string.my_quotations) + ", " + member.getString(R.string.logout) + "]", names.toString());

        // The item position must add the header count back, because names holds only rows after
        // the headers.
        list.performItemClick(null, list.getHeaderViewsCount() + names.indexOf(member.getString(R.string.my_order)), 0);
        assertEquals(OrderHistoryActivity.class.getName(), AppFlow.awaitNextActivity(2000).getComponent().getClassName());
    }

    @Test
    public void qrCodeShowsTheMemberCodeImageOfTheSession() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        Member01Activity member = MemberSteps.openMember(menu);
        member.findViewById(R.id.imgOpenQRCode).performClick();
        assertTrue(member.findViewById(R.id.viewMyQRCode).isShown());
        NetworkImageView qr = member.findViewById(R.id.imgQRCode);
        // Volley's ImageLoader hands its answers over 100 ms later: the paused looper's clock is moved on
        AppFlow.idleUntil(() -> {
            // Each poll advances the paused main looper by 100 ms so the delayed image delivery
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return qr.getDrawable() instanceof BitmapDrawable;
        }, 20000);
        assertEquals(240, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth()); // the stand-in's QR size
        // The request path ends in the current session token, so the check proves the image was
        // asked for this member's session.
        assertTrue(server.hits.containsKey("/api/getUserQRCode/garronia-demo-key/" + ModuleResolver.currentMember.sessionToken));
    }

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        AppFlow.login(menu, "demo@example.com", "demo1234");
        Member01Activity member = MemberSteps.openMember(menu);
        member.findViewById(R.id.imgMember).performClick();
        // No system dialog answers the permission request under Robolectric, so the camera
        // permission is granted on the shadow and the result is passed straight to
        // onRequestPermissionsResult.
        shadowOf(member.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        member.onRequestPermissionsResult(9002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity shadow = shadowOf(member);
        // The first activity started for a result is the image chooser.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(member.getCacheDir(), "picked.jpg");
        // A real 40x40 JPEG is written to the cache directory so the picked Uri points at a file
        // that can be read.
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // After the pick a crop request follows; its EXTRA_OUTPUT Uri is where the cropped image
        // is expected, so the picked file is copied there before the crop result is delivered.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        // The upload is done once the server user's image field takes the "@profile-1-" prefix;
        // the member held in memory is checked after that for the matching image URL.
        AppFlow.idleUntil(() -> server.data.findBy("users", "email", "demo@example.com").get("image").getAsString()
                .startsWith("@profile-1-"), 20000);
        AppFlow.idleUntil(() -> ModuleResolver.currentMember.image.url.contains("/images/profile-1-"), 5000);
    }
}
