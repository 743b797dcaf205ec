// Stand-in for Google's place and address data (not available here): the addresses that the
// Places SDK stand-in and the web-services stand-in (geocode) answer from, filled by tests and runs.
package com.google.android.libraries.places.api;

import java.util.ArrayList;
import java.util.List;

public final class PlaceData {
    public static final class Entry {
        public final String id, primaryText, secondaryText, postalCode;
        public final double latitude, longitude;

        Entry(String id, String primaryText, String secondaryText, String postalCode, double latitude, double longitude) {
            this.id = id;
            this.primaryText = primaryText;
            this.secondaryText = secondaryText;
            this.postalCode = postalCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();
    private static int nextId = 1;

    /** Adds an address (e.g. "Calle Mayor 1", "Castellón de la Plana, España") and returns its place id. */
    public static synchronized String add(String primaryText, String secondaryText, String postalCode, double latitude, double longitude) {
        String id = "place-" + nextId++;
        ENTRIES.add(new Entry(id, primaryText, secondaryText, postalCode, latitude, longitude));
        return id;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }

    public static synchronized List<Entry> all() {
        return new ArrayList<>(ENTRIES);
    }
}
