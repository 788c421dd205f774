// Stand-in for Fresco (com.facebook.fresco), not the real library: nothing to set up, since the stand-in SimpleDraweeView hands images on to Picasso.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public final class Fresco {

    private static volatile boolean initialized;

    private Fresco() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean hasBeenInitialized() {
        return initialized;
    }
}
