/*
 * Keeps one shared location source for the app on top of a GoogleApiClient and the fused location
 * provider. getInstance(Activity) must store a context first. setStartUpdates then builds and
 * connects the client and prepares the LocationRequest. When the connection completes, onConnected
 * reads the last known fix and requests updates. Each new location is cached in memory, passed to
 * every registered listener and saved in SharedPreferences, so getLastLocation can fall back to it
 * after a restart. disconnect stops updates, while finish also clears listeners and the client.
 */
package es.velravik.ctaxi.Utilidades;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.LinkedList;
import java.util.List;

public class LocationManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    /**
     * The instance is created lazily by either getInstance and is never cleared.
     */
    private static LocationManager locationManager= null;
    /**
     * This is the application context, shared by client building and the preferences helpers.
     */
    private static Context mContext;
    private LocationRequest mLocationRequest;
    private Location userLocation;
    private GoogleApiClient mGoogleApiClient;
    private String userId;


    /**
     * Each call stores the Activity's application context, so no Activity outlives its screen here.
     * The no-argument variant keeps the one set last, and setStartUpdates needs one to have been
     * set.
     */
    public static LocationManager getInstance(Activity context) {
        if (locationManager == null) locationManager = new LocationManager();
        mContext=context.getApplicationContext();
        Log.d(Constantes.TAG, "LocationManager get Instance Activity");
        return locationManager;
    }

    /**
     * This variant does not set mContext. If no Activity variant ran before, setStartUpdates and
     * the preferences helpers have no context to use.
     */
    public static LocationManager getInstance() {
        if (locationManager == null) locationManager = new LocationManager();
        Log.d(Constantes.TAG, "LocationManager get Instance Aplication");
        return locationManager;
    }

    private LocationManager() {
    }

    /**
     * Listeners get each non-null location in the order they were added. Duplicates are allowed,
     * so adding the same listener twice delivers twice, and remove drops only the first copy.
     */
    private List<LocationListener> locationListeners = new LinkedList<LocationListener>();

    public void setStartUpdates(long interval,long fastestInterval) {
        // isConnected is also false while a connection is still pending, so a repeat call before
        // onConnected builds and connects another client.
        if (mGoogleApiClient==null || !mGoogleApiClient.isConnected()) {
            mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
            Log.d(Constantes.TAG, "LocationManager setStartUpdates created new api client");
        }
        // connect() returns before onConnected runs, so mLocationRequest is set here in time for
        // startLocationUpdates to use it.
        setUpdatePreferences(interval,fastestInterval);
        Log.d(Constantes.TAG, "LocationManager start Updates");
    }

    private void setUpdatePreferences(long interval,long fastestInterval) {
        // Create the LocationRequest object
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval);// Milliseconds
        mLocationRequest.setFastestInterval(fastestInterval);// Milliseconds
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(Constantes.POSITIONING_SMALLEST_DISPLACEMENT);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // The device settings are checked against the request, but the callback only logs, so
        // unmet settings lead to no action.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

                        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                            @Override
                            public void onResult(LocationSettingsResult result) {
                                Log.d(Constantes.TAG, "LocationManager setPreferences onResult");
                            }
                        });

        Log.d(Constantes.TAG, "LocationManager set preferences");
    }

    public boolean hasLocationUpdatesEnabled() {
        // This is true only between onConnected and a later finish or disconnect.
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public synchronized void addLocationListener(LocationListener listener) {
        locationListeners.add(listener);
    }

    public synchronized void removeLocationListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    public boolean hasLocationListenerSubscribed(LocationListener listener) {
        return locationListeners.contains(listener);
    }

    @Override
    public void onConnected(Bundle bundle) throws SecurityException{
        // This can be null, for example when the device has no recent fix. Updates are requested
        // either way.
        userLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if(userLocation!=null){
            Log.d(Constantes.TAG,"MapListActivity->Location"+userLocation.toString());
        }else{
            Log.d(Constantes.TAG,"MapListActivity->Location->null");
        }
        startLocationUpdates();
        Log.d(Constantes.TAG, "LocationManager ON CONNECTED");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(Constantes.TAG,"MapListActivity ON CONNECTION SUSPENDED");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(Constantes.TAG,"MapListActivity ON CONNECTION FAILED");
    }


    @Override
    public void onLocationChanged(Location location) {
        // A null location is still cached, which makes getLastLocation fall back to the stored
        // value.
        this.userLocation = location;
        if (location != null) {
            for (LocationListener listener : locationListeners) {
                listener.onLocationChanged(location);
            }
            storeLocation(location);
        }
        Log.d(Constantes.TAG,"MapListActivity ON LOCATION CHANGED");
    }

    /**
     * Storing given user location.
     *
     * @param location user location.
     */

    private void storeLocation(Location location) {
        SharedPreferences preferences = mContext.getSharedPreferences(Constantes.TAG, Context.MODE_PRIVATE);
        // The value is saved as "lat,lng", for example "39.98,-0.05". commit writes it
        // synchronously.
        preferences.edit().putString("lastlocation", location.getLatitude() + "," + location.getLongitude()).commit();
    }

    private Location getStoredLocation() {
        SharedPreferences preferences = mContext.getSharedPreferences(Constantes.TAG, Context.MODE_PRIVATE);
        String stored = preferences.getString("lastlocation", "");
        if (stored.isEmpty()) return null;
        // Double.toString never produces a comma, so the split gives exactly two parts, for
        // example "39.98" and "-0.05".
        String[] coordenadas = stored.split(",");
        Location location = new Location("lastlocation");
        location.setLatitude(Double.parseDouble(coordenadas[0]));
        location.setLongitude(Double.parseDouble(coordenadas[1]));
        return location;
    }

    /**
     * The in-memory location comes first, then the persisted one, and the result is null when
     * neither exists.
     */
    public Location getLastLocation() {
        if (userLocation != null) {
            return userLocation;
        }
        return getStoredLocation();
    }

    /**
     * Stops location updates *
     */
    public void stopLocationUpdates() {
        // This needs a client built by setStartUpdates.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Starts location updates *
     */
    public void startLocationUpdates() throws SecurityException {
        // It runs from onConnected, and other callers need a connected client and a request
        // already prepared.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        Log.d(Constantes.TAG, "LocationManager start location updates");
    }

    /**
     * Finish location updates and disconnects google api client *
     */

    public void finish() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        // The singleton instance itself is kept; a later setStartUpdates builds a new client and
        // addLocationListener fills the emptied list again.
        locationListeners.clear();
        mGoogleApiClient = null;
        mLocationRequest = null;
    }

    /**
     * Only disconnects google api client *
     */

    public void disconnect() {
        // Unlike finish, this keeps the listeners, the request and the client reference, but
        // hasLocationUpdatesEnabled becomes false and the next setStartUpdates builds a new
        // client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

}
