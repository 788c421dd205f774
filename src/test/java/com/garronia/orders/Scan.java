/*
 * Plays the camera's part of a scan. It encodes the text as a 200×200 QR code and decodes it back
 * with ZXing to get a real Result. It then calls the callback that the screen's barcode view is
 * holding, and finally runs the main looper so that any dialogs and started screens exist before
 * it returns.
 */
package com.garronia.orders;

import android.app.Activity;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** The camera's part of a scan: makes a QR code of a text, decodes it, and hands the result to the screen's scanner callback. */
final class Scan {
    private Scan() {
    }

    static void qrCode(Activity activity, String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            // Pixels are stored row by row at y * width + x. Set modules become opaque black and
            // all others opaque white, which RGBLuminanceSource reads as dark and light.
            for (int x = 0; x < m.getWidth(); x++) pixels[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        Result decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(m.getWidth(), m.getHeight(), pixels))));
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(com.garronia.app.R.id.zxing_barcode_scanner)).getBarcodeView();
        // The callback is a private field of BarcodeView, so reflection is used to read it. If the
        // screen has not started decoding, the field holds null and the call below throws
        // NullPointerException.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(new BarcodeResult(decoded, null));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
