// Stand-in for Google Maps' marker icon (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// a drawable resource, or the default marker in a hue (nothing is drawn here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
