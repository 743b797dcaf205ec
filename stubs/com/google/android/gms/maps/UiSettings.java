// Stand-in for play-services-maps (not served here): the map's on-screen controls; the stand-in
// map draws none, so the settings are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbar, myLocationButton, zoomControls, compass;

    UiSettings() {}

    public void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }
}
