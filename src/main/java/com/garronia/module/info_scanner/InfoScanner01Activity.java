/*
 * Scans barcodes with the camera and opens the product detail screen for each newly read code.
 * Once camera permission is held, the scanner view is found and given barcodeCallback. The
 * callback skips any code equal to lastBarcode, logs a ui_action event and hands the code to
 * lookupProduct. lookupProduct loads the product and starts Detail01Activity with it. lastBarcode
 * is the shared state that filters repeats; it is cleared in onResume and when an error dialog is
 * dismissed, so the same code can be read again. barcodeView stays null until permission handling
 * has run, so the lifecycle and key methods check it first.
 */
package com.garronia.module.info_scanner;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;
import com.garronia.model.ApiError;
import com.garronia.model.Product;
import com.garronia.module.product_feed.Detail01Activity;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class InfoScanner01Activity extends AbstractActivity {

    /**
     * Null until startScanner runs, which happens only from the permission path, so every
     * other use guards against null.
     */
    private DecoratedBarcodeView barcodeView;

    /**
     * Most recent code acted on; a callback carrying the same value is ignored, so a code kept in
     * front of the camera leads to a single lookup.
     */
    private String lastBarcode;

    // Only looks up a code when it differs from the last one scanned
    private com.journeyapps.barcodescanner.BarcodeCallback barcodeCallback = new com.journeyapps.barcodescanner.BarcodeCallback() {
        @Override
        public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
            if(result.getText() != null && !result.getText().equals(lastBarcode)) {
                // Recorded before the lookup starts, so further reads of the same code while the
                // request is pending are already filtered out.
                lastBarcode = result.getText();

                logFirebaseEvent("ui_action", "product_barcode_scanner", lastBarcode);
                lookupProduct(lastBarcode);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    private void lookupProduct(String code) {
        Product.loadByQrCode(this, code, tag, new Product.ProductCallback() {
            @Override
            public void onResult(Product model, ApiError error) {
                if(error == null) {
                    Intent intent = new Intent(InfoScanner01Activity.this, Detail01Activity.class);
                    intent.putExtra("product", model);
                    startActivity(intent);
                } else {
                    // A result equal to app.goHomeErrorCode leaves the screen through
                    // showMessageAndGoHome; any other error only shows its message.
                    if(error.code.equals(app.goHomeErrorCode)) {
                        showMessageAndGoHome(error.message);
                    } else {
                        showMessage(error.message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing on dismiss lets the user scan the code that just failed
                                // and try it again.
                                lastBarcode = "";
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Finds the scanner view, passes barcodeCallback to its decodeContinuous and then calls its resume, the same call
     * onResume repeats after a pause.
     */
    private void startScanner() {
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.resume();
    }

    private void checkCameraPermission() {
        // Asks for the camera only when it is not already granted; 9002 is the request code that
        // onRequestPermissionsResult matches to continue setup.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9002);
        } else {
            startScanner();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_scanner01);

        tag = InfoScanner01Activity.class.getSimpleName();
        layoutCode = getIntent().getExtras().getString("layout_code");
        layoutName = getIntent().getExtras().getString("layout_name");

        // When redirected to the splash screen, setup stops here and barcodeView remains null.
        if (redirectedToSplash) return;

        setupToolbar();
        setToolbarTitle(layoutName);

        checkCameraPermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(barcodeView != null) {
            // The scanner view gets key events first; the base handling runs only when it returns
            // false.
            return (barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(barcodeView != null) {
            // Only a view already set up by startScanner is touched; onResume pairs this
            // with resume.
            barcodeView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 9002:
                startScanner();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every resume so that, after coming back from the detail screen, scanning the
        // same code again opens it again.
        lastBarcode = "";

        if(barcodeView != null) {
            barcodeView.resume();
        }

        setAnalyticsScreen("Menu - " + layoutName);
    }
}
