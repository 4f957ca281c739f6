// Stand-in for Google Maps' polyline (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// what GoogleMap.addPolyline returns.
package com.google.android.gms.maps.model;

public final class Polyline {
}
