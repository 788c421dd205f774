// Stand-in for Google Cloud Messaging's GcmReceiver (play-services-gcm), not the real library: the manifest names it for the host's push broadcast, which it hands to the app's GcmListenerService as a service start with the same extras.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(GcmListenerService.ACTION_RECEIVE).setPackage(context.getPackageName())
                .putExtras(intent));
    }
}
