/*
 * Tests three scanner screens. The barcode scanner turns a code into a WebsiteActivity Intent,
 * either as the address itself or as a form field sent to a configured URL. The info scanner opens
 * the product linked to a code, or shows a dialog and stays open when the code is unknown. The
 * barcode reader asks for the camera and then finishes with the first code it reads. Each test
 * reloads the server and opens the first screen; Scan supplies the codes, and nextOpened checks
 * the started Intents without opening them.
 */
package com.garronia.orders;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.AbsListView;

import com.garronia.AppFlow;
import com.garronia.BackendTest;
import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.module.barcode_scanner.BarcodeScanner01Activity;
import com.garronia.module.info_scanner.InfoScanner01Activity;
import com.garronia.module.moremenu.MoreMenu01Activity;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.BarcodeReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Barcode to website, info scanner to product, the barcode reader that returns its first code. */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest extends BackendTest {
    private Activity menu;

    @Before
    public void begin() throws Exception {
        server.reload();
        menu = AppFlow.startApp();
        // Granted here so that every scanner screen starts its camera view. The reader test takes
        // the permission away again to test the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private BarcodeScanner01Activity barcodeScanner(String param) throws Exception {
        // The layout param is a JSON string that decides what a scan does with its code.
        return AppFlow.open(new Intent(menu, BarcodeScanner01Activity.class).putExtra("layout_code", "")
                .putExtra("layout_name", "Scan").putExtra("layout_param", param));
    }

    /**
     * Waits up to 10000 ms and only checks the class name. The Intent is returned unopened so its
     * extras can be asserted.
     */
    private static Intent nextOpened(String expected) throws Exception {
        Intent next = AppFlow.awaitNextActivity(10000);
        assertNotNull("nothing opened", next);
        assertEquals(expected, next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aScannedCodeOpensTheWebsiteItNamesOrSendsItToTheConfiguredPage() throws Exception {
        Scan.qrCode(barcodeScanner("{\"is_website_scan\":1}"), "127.0.0.1:18080/website");
        Intent site = nextOpened(WebsiteActivity.class.getName());
        assertEquals("http://127.0.0.1:18080/website", site.getStringExtra("website_url"));
        // The default is true, so this passes only when the Intent sets is_post to false.
        assertFalse(site.getBooleanExtra("is_post", true));

        // With a configured url, the code is sent under field_name using method POST, giving param
        // "code=M0001".
        Scan.qrCode(barcodeScanner("{\"url\":\"http://127.0.0.1:18080/website\",\"field_name\":\"code\",\"method\":\"POST\"}"), "M0001");
        Intent form = nextOpened(WebsiteActivity.class.getName());
        assertEquals("http://127.0.0.1:18080/website", form.getStringExtra("website_url"));
        assertEquals("code=M0001", form.getStringExtra("param"));
        assertTrue(form.getBooleanExtra("is_post", false));
    }

    @Test
    public void theInfoScannerOpensTheProductOfACodeAndKeepsScanningAfterAnUnknownOne() throws Exception {
        MoreMenu01Activity more = AppFlow.open(new Intent(menu, MoreMenu01Activity.class)
                .putExtra("layout_code", "").putExtra("layout_name", "More").putExtra("layout_param", ""));
        shadowOf((AbsListView) more.findViewById(R.id.gridView)).performItemClick(13); // "Info scanner"
        InfoScanner01Activity scanner = AppFlow.open(nextOpened(InfoScanner01Activity.class.getName()));

        Scan.qrCode(scanner, "NO-SUCH-CODE");
        AppFlow.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nothing is linked to this code.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After an unknown code and OK, no screen was started, so the scanner is still in use.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Scan.qrCode(scanner, "MUG-BLUE");
        Intent product = nextOpened(Detail01Activity.class.getName());
        // A code that is known opens the product detail with the linked product parcelled in.
        assertEquals("Blue mug", ((Product) product.getParcelableExtra("product")).name);
    }

    @Test
    public void theBarcodeReaderAsksForTheCameraThenReturnsTheFirstCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BarcodeReaderActivity reader = AppFlow.open(new Intent(menu, BarcodeReaderActivity.class)
                .putExtra("layout_name", "Scan QR code"));
        // With the camera denied, the reader asks for it with request code 9002.
        assertEquals(9002, shadowOf(reader).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with the same request code, after the grant,
        // so the reader goes on to scan.
        reader.onRequestPermissionsResult(9002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Scan.qrCode(reader, "1234");
        // The reader finishes after its first code, with RESULT_OK and the text under "content".
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("1234", shadowOf(reader).getResultIntent().getStringExtra("content"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
