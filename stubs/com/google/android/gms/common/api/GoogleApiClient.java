// Stand-in for play-services-base (not on the class path here): a client of Google Play services'
// APIs. connect() reaches the connection callbacks later on the main thread; no service is
// bound, the APIs (LocationServices) work on the platform's own services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final Set<Api> apis = new HashSet<>();

        public Builder(Context context) { this.context = context; }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) { callbacks.add(listener); return this; }

        /** Kept for the callers' sake: with no service to reach, connecting does not fail here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public Builder addApi(Api api) { apis.add(api); return this; }

        public GoogleApiClient build() {
            if (apis.isEmpty()) throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Set<Api> apis;
    private boolean connecting, connected;

    private GoogleApiClient(Builder b) {
        context = b.context.getApplicationContext();
        callbacks = b.callbacks;
        apis = b.apis;
    }

    public Context getContext() { return context; }

    public void connect() {
        if (connecting || connected) return;
        connecting = true;
        // Connecting always succeeds here on the next main-looper turn, with a null hint. The real
        // client binds to Google Play services and can instead report a failure to its failed
        // listeners.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            connected = true;
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) c.onConnected(null);
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() { return connected; }

    public boolean hasConnectedApi(Api api) { return connected && apis.contains(api); }
}
