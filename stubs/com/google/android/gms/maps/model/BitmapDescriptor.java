// Stand-in for play-services-maps (not served here): a marker icon, kept as the drawable or
// mipmap resource that the map view draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The resource the map view draws for a marker with this icon. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) { this.resourceId = resourceId; }
}
