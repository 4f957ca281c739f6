// Stand-in for Google Maps' marker (play-services-maps; see com.google.android.gms.maps.GoogleMap):
// what GoogleMap.addMarker returns.
package com.google.android.gms.maps.model;

public final class Marker {
}
