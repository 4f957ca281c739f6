// Stand-in for Google Maps' marker (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// what GoogleMap.addMarker returns, the options it was added with.
package com.google.android.gms.maps.model;

public final class Marker {
    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
