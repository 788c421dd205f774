// Stand-in for Google Maps' UiSettings (play-services-maps), not the real library: keeps the flags; the plain map view draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
