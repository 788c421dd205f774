/*
 * Runs a continuous camera barcode scanner and opens WebsiteActivity for each newly decoded text.
 * The JSON from the "layout_param" extra decides how that text is used: it becomes the page
 * address itself, or it is sent as a field to a configured URL, by GET or POST. onCreate checks
 * the camera permission and starts the scanner at once, or waits for the permission result with
 * request code 9002. The scan callback and onResume share lastScanned, so the same code fires only
 * once until the screen is resumed again.
 */
package com.garronia.module.barcode_scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner01Activity extends AbstractActivity implements DecoratedBarcodeView.TorchListener
{
    private DecoratedBarcodeView barcodeView;
    /**
     * Parsed in onCreate from the "layout_param" extra; the scan callback reads is_website_scan,
     * url, field_name and method from it.
     */
    private JSONObject params;
    /**
     * Text of the last scan that was acted on; reset to "" in onResume so a code scanned before
     * leaving can open again after returning.
     */
    private String lastScanned;
    /**
     * Passed to decodeContinuous, so it is called for every decode while the view runs, not just
     * the first.
     */
    private BarcodeCallback scanCallback = new BarcodeCallback()
    {
        @Override
        public void barcodeResult(BarcodeResult result)
        {
            // Ignore repeated scans of the same code
            if(result.getText() != null && !result.getText().equals(lastScanned)) {
                lastScanned = result.getText();

                logFirebaseEvent("ui_action", "scanned_barcode", lastScanned);

                Intent intent = new Intent(BarcodeScanner01Activity.this, WebsiteActivity.class);
                StringBuilder param;
                if(params.has("is_website_scan") && params.optInt("is_website_scan") == 1 ) {
                    if (lastScanned.startsWith("http")) {
                        intent.putExtra("website_url", lastScanned);
                    } else {
                        intent.putExtra("website_url", "http://" + lastScanned);
                    }

                } else {
                    intent.putExtra("website_url", params.optString("url", ""));
                    param = new StringBuilder();
                    // For example, field_name "code" and a scan of "123" give the param
                    // "code=123", sent to the configured url.
                    param.append(params.optString("field_name")).append("=").append(lastScanned);
                    intent.putExtra("param", param.toString());
                }
                // True only when method equals "post" in any letter case; a missing method gives
                // "", which means false.
                intent.putExtra("is_post", params.optString("method").toLowerCase().equals("post") );
                startActivity(intent);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    /**
     * Called only once the camera permission check has run; this is the only place barcodeView is
     * assigned.
     */
    private void startScanner() {
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setTorchListener(this);

        // Registers the callback before resume() so no result arrives without a handler.
        barcodeView.decodeContinuous(scanCallback);
        barcodeView.resume();
    }

    private void checkCameraPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9002);
        } else {
            startScanner();
        }
    }

    @Override
    protected void setupToolbar()
    {
        super.setupToolbar();

        TextView lblScanLabel = (TextView) findViewById(R.id.lblScanLabel);
        Button btnScanner = (Button) findViewById(R.id.btnScanner);
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "NotoSansThai-Bold.ttf");
        lblScanLabel.setText(getString(R.string.barcode_qrcode_scanner));
        lblScanLabel.setTypeface(boldTypeface);
        btnScanner.setTypeface(boldTypeface);
    }

    @Override
    public void onTorchOn() {

    }

    @Override
    public void onTorchOff() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_scanner01);

        tag = BarcodeScanner01Activity.class.getSimpleName();
        // Assumes the launching intent always carries extras.
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        try {
            params = new JSONObject( getIntent().getExtras().getString("layout_param") );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When the base class has flagged a redirect to the splash screen, nothing else is set up,
        // so barcodeView stays null.
        if (redirectedToSplash)
            return;
        
        setupToolbar();

        checkCameraPermission();
        setToolbarTitle(layoutName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key events go to the scanner view first and reach the default handling only if it does
        // not consume them.
        if (barcodeView != null) {
            return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
        // barcodeView is null until startScanner runs, for example while the permission prompt is
        // still open.
        if (barcodeView != null)
            barcodeView.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts the scanner whatever grantResults hold.
        if (requestCode == 9002) {
            startScanner();
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
        lastScanned = "";
        if (barcodeView != null)
            barcodeView.resume();

        // The analytics screen name is "Menu - " followed by the layout name.
        setAnalyticsScreen("Menu - " + layoutName);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }
}
