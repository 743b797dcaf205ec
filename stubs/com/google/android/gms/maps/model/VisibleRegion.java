// Stand-in for play-services-maps (not served here): the corners and bounds of what the map view
// shows, as computed by GoogleMap's projection.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    /**
     * Keeps only two corners, unlike the real VisibleRegion, which also has nearRight and farLeft.
     */
    public VisibleRegion(LatLng nearLeft, LatLng farRight, LatLngBounds latLngBounds) {
        this.nearLeft = nearLeft;
        this.farRight = farRight;
        this.latLngBounds = latLngBounds;
    }
}
