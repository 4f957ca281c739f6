// Stand-in for Google Maps' marker icon (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// a drawable resource, or the default marker in a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
