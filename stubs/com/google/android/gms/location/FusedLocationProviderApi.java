// Stand-in for play-services-location (not served here): the fused location provider, handing on
// to the platform LocationManager's GPS provider. Updates come on the main looper, no faster than
// the request's fastest interval and no closer than its smallest displacement; those of a client
// that has disconnected are dropped.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {}

    private static LocationManager platform(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API))
            throw new IllegalStateException("GoogleApiClient is not connected to LocationServices.API");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static LocationManager permitted(GoogleApiClient client) {
        LocationManager lm = platform(client);
        Context c = client.getContext();
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
        return lm;
    }

    public Location getLastLocation(GoogleApiClient client) {
        // Reads only the GPS provider's last fix, where the real fused provider may return a fix
        // from any source it blends, such as network location.
        return permitted(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager lm = permitted(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    lm.removeUpdates(this);
                    registered.remove(listener, this);
                }
            }
        };
        registered.put(listener, platformListener);
        // Only fastestInterval and smallestDisplacement reach the platform; interval and priority
        // go unused. The real provider paces updates by the interval and picks its sources by
        // priority.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval, request.smallestDisplacement,
                platformListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager lm = platform(client);
        android.location.LocationListener platformListener = registered.remove(listener);
        if (platformListener != null) lm.removeUpdates(platformListener);
    }
}
