// Stand-in for Google Maps' polyline (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// what GoogleMap.addPolyline returns, the options it was added with.
package com.google.android.gms.maps.model;

public final class Polyline {
    final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
