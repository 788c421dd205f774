// Stand-in for the Omise Android SDK's CreditCardActivity (co.omise:omise-android 2.x), not the real library: no card is tokenised here, so it answers unpaid (RESULT_CANCELED, no token).
package co.omise.android.ui;

import android.app.Activity;
import android.os.Bundle;

public class CreditCardActivity extends Activity {

    public static final String EXTRA_PKEY = "CreditCardActivity.publicKey";
    public static final String EXTRA_TOKEN = "CreditCardActivity.token";
    public static final String EXTRA_TOKEN_OBJECT = "CreditCardActivity.tokenObject";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
