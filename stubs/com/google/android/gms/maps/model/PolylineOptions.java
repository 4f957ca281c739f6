// Stand-in for Google Maps' polyline options (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// takes the points, width and colour given (nothing is drawn here).
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    public PolylineOptions add(LatLng point) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
