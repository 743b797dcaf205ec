// Stand-in for the Places SDK (not served here): answers from PlaceData; Tasks complete later on
// the main thread.
package com.google.android.libraries.places.api.net;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.PlaceData;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class PlacesClient {
    /**
     * Returns every entry whose accent-free, lower-case text contains the query anywhere, with no
     * limit, restriction or bias matches first; the real SDK asks Google's servers and returns at
     * most five predictions. A null query becomes empty and so matches every entry.
     */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return later(() -> {
            String query = plain(request.query);
            List<AutocompletePrediction> inside = new ArrayList<>(), outside = new ArrayList<>();
            for (PlaceData.Entry e : PlaceData.all()) {
                if (!plain(e.primaryText + " " + e.secondaryText).contains(query)) continue;
                AutocompletePrediction p = new AutocompletePrediction(e.id, e.primaryText, e.secondaryText);
                if (request.locationRestriction != null) {
                    if (inside(request.locationRestriction, e)) inside.add(p);
                } else if (request.locationBias == null || inside(request.locationBias, e)) {
                    inside.add(p);
                } else {
                    outside.add(p);
                }
            }
            inside.addAll(outside);
            return new FindAutocompletePredictionsResponse(inside);
        });
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return later(() -> {
            for (PlaceData.Entry e : PlaceData.all()) {
                if (e.id.equals(request.placeId)) {
                    return new FetchPlaceResponse(new Place(e.id, e.primaryText, new LatLng(e.latitude, e.longitude)));
                }
            }
            throw new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: unknown place id " + request.placeId));
        });
    }

    private static boolean inside(RectangularBounds b, PlaceData.Entry e) {
        LatLng sw = b.getSouthwest(), ne = b.getNortheast();
        boolean lng = sw.longitude <= ne.longitude
                ? e.longitude >= sw.longitude && e.longitude <= ne.longitude
                : e.longitude >= sw.longitude || e.longitude <= ne.longitude;
        return e.latitude >= sw.latitude && e.latitude <= ne.latitude && lng;
    }

    /** Lower case without accents, for matching. */
    private static String plain(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
