/*
 * Opens a continuous barcode scanner and returns the first text it decodes to the calling activity
 * as the "content" extra with RESULT_OK, then closes. onCreate checks camera permission and starts
 * the scanner either at once or from the permission callback. The scanner view is only assigned
 * inside startScanner, so the key, pause and resume handlers all null-check it first. lastBarcode
 * is shared between the decode callback and onResume to filter repeated reads.
 */
package com.garronia.single_theme;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.garronia.app30f680c63faeca6a0752efc356bd758bd830e164.R;

import java.util.List;

public class BarcodeReaderActivity extends AbstractActivity {

    private String lastBarcode;
    private DecoratedBarcodeView barcodeView;

    /**
     * Called by decodeContinuous for every decode. A result is handled only when its text is
     * non-null and differs from lastBarcode, so repeated frames of one code cannot call setResult
     * and finish twice.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if (result.getText() != null && !result.getText().equals(lastBarcode)) {
                lastBarcode = result.getText();
                Log.i("TAG_DEBUG", "BARCODE READ IS: " + lastBarcode);
                Intent data = new Intent();
                data.putExtra("content", lastBarcode);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };

    /**
     * Must run after setContentView because it looks the scanner view up in the loaded layout;
     * resume starts the camera preview and decoding.
     */
    private void startScanner() {
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeView.decodeContinuous(barcodeCallback);
        barcodeView.resume();
    }


    private void checkCameraPermission() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 9002 is the same request code that onRequestPermissionsResult checks before starting
            // the scanner.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 9002);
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
        tag = BarcodeReaderActivity.class.getSimpleName();

        // Reads the "layout_name" extra, which later becomes the toolbar title; this assumes the
        // launching intent carries extras.
        layoutName = getIntent().getExtras().getString("layout_name");

        // When the parent's onCreate has redirected to the splash screen, the toolbar and camera
        // setup are skipped.
        if (redirectedToSplash) {
            return;
        }

        setupToolbar();

        checkCameraPermission();
        Log.i("TAG_DEBUG", "LAYOUT NAME: " + layoutName);
        setToolbarTitle(layoutName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (barcodeView != null) {
            // The scanner view gets the key first, and default handling runs only when the view
            // returns false.
            return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (barcodeView != null) {
            barcodeView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 9002) {
            startScanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing lastBarcode here means a code already read before the pause is accepted again
        // after resuming.
        lastBarcode = "";

        if (barcodeView != null) {
            barcodeView.resume();
        }
    }
}
