// Stand-in for play-services-maps (not served here): a marker on a GoogleMap; moving or removing
// it redraws the map view.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final Runnable redraw;
    private LatLng position;
    private Object tag;

    /** Built by GoogleMap.addMarker: owner is the map's marker collection. */
    public Marker(LatLng position, Collection<Marker> owner, Runnable redraw) {
        this.position = position;
        this.owner = owner;
        this.redraw = redraw;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; redraw.run(); }

    public Object getTag() { return tag; }

    public void setTag(Object tag) { this.tag = tag; }

    public void remove() { owner.remove(this); redraw.run(); }
}
