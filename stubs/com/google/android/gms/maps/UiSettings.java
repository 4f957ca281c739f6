// Stand-in for Google Maps' UI settings (play-services-maps), see GoogleMap: takes what is set (the
// map here has no controls or gestures).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
