// Stand-in for play-services-maps (not served here): a map on a plain background in Web-Mercator
// projection (at zoom z the world is 256dp * 2^z wide), drawing its markers with their icons.
// Camera moves, the loaded callback and idle events arrive later on the main thread; a drag pans
// the camera and a tap on a marker calls the marker click listener, as on the real map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public interface OnMapLoadedCallback { void onMapLoaded(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int padLeft, padTop, padRight, padBottom;
    private boolean myLocationEnabled, firstIdleSent;
    private MapView view;
    private OnMapLoadedCallback loadedCallback;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {}

    View newView(Context context) {
        view = new MapView(context);
        return view;
    }

    /** Hands the map to a getMapAsync callback; the first one is followed by the initial camera idle. */
    void ready(OnMapReadyCallback callback) {
        callback.onMapReady(this);
        if (!firstIdleSent) {
            firstIdleSent = true;
            main.post(this::idle);
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        // Fires on the next main-looper turn because there are no tiles to wait for; the real map
        // waits until its tiles are rendered.
        if (callback != null) main.post(() -> {
            if (loadedCallback != callback) return;
            loadedCallback = null;
            callback.onMapLoaded();
        });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public CameraPosition getCameraPosition() { return camera; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left; padTop = top; padRight = right; padBottom = bottom;
        view.invalidate();
    }

    /** The location layer needs the location permission, as on the real map. */
    public void setMyLocationEnabled(boolean enabled) {
        Context c = view.getContext();
        if (enabled && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        // The flag is only stored and no location dot is drawn, unlike the real map, which shows
        // the device's position once this is on.
        myLocationEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the target in one step on the next main-looper turn, with no frames in between,
        // where the real map animates the camera over time.
        main.post(() -> {
            if (moveStartedListener != null)
                moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
            camera = new CameraPosition(update.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom)));
            view.invalidate();
            main.post(this::idle);
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), markers.keySet(), () -> view.invalidate());
        markers.put(marker, options.getIcon());
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public Projection getProjection() {
        int w = width(), h = height();
        LatLng nearLeft = fromScreen(0, h), farRight = fromScreen(w, 0);
        LatLngBounds bounds = w >= worldSize()
                ? new LatLngBounds(new LatLng(nearLeft.latitude, -180), new LatLng(farRight.latitude, Math.nextDown(180.0)))
                : new LatLngBounds(nearLeft, farRight);
        return new Projection(new VisibleRegion(nearLeft, farRight, bounds));
    }

    private void idle() {
        if (idleListener != null) idleListener.onCameraIdle();
    }

    // --- Web-Mercator math: world pixels at the current zoom, screen pixels around the camera ---

    private DisplayMetrics metrics() { return view.getResources().getDisplayMetrics(); }

    private int width() { return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels; }

    private int height() { return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels; }

    private double worldSize() { return 256 * metrics().density * Math.pow(2, camera.zoom); }

    private float centerX() { return padLeft + (width() - padLeft - padRight) / 2f; }

    private float centerY() { return padTop + (height() - padTop - padBottom) / 2f; }

    private static double[] toWorld(LatLng p, double size) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return new double[] {(p.longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
    }

    private static LatLng fromWorld(double x, double y, double size) {
        y = Math.max(0, Math.min(size, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
    }

    private PointF toScreen(LatLng p) {
        double size = worldSize();
        double[] c = toWorld(camera.target, size), w = toWorld(p, size);
        double dx = w[0] - c[0];
        if (dx > size / 2) dx -= size;
        else if (dx < -size / 2) dx += size;
        return new PointF((float) (centerX() + dx), (float) (centerY() + w[1] - c[1]));
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double[] c = toWorld(camera.target, size);
        return fromWorld(c[0] + x - centerX(), c[1] + y - centerY(), size);
    }

    private void pan(float dx, float dy) {
        double size = worldSize();
        double[] c = toWorld(camera.target, size);
        camera = new CameraPosition(fromWorld(c[0] - dx, c[1] - dy, size), camera.zoom);
        view.invalidate();
    }

    /** The map view: draws the markers and turns drags into camera pans and taps into marker clicks. */
    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Map<Integer, Drawable> icons = new HashMap<>();
        private final int touchSlop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        private Drawable icon(BitmapDescriptor d) {
            if (d == null) return null;
            if (!icons.containsKey(d.resourceId)) icons.put(d.resourceId, ContextCompat.getDrawable(getContext(), d.resourceId));
            return icons.get(d.resourceId);
        }

        /** Where a marker's icon sits: centred above its point, the point at the icon's bottom edge. */
        private Rect iconRect(PointF p, Drawable d) {
            float dp = getResources().getDisplayMetrics().density;
            int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (24 * dp);
            int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (24 * dp);
            return new Rect((int) p.x - w / 2, (int) p.y - h, (int) p.x + w - w / 2, (int) p.y);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(236, 232, 220));
            for (Map.Entry<Marker, BitmapDescriptor> e : markers.entrySet()) {
                PointF p = toScreen(e.getKey().getPosition());
                Drawable d = icon(e.getValue());
                Rect r = iconRect(p, d);
                if (d != null) {
                    d.setBounds(r);
                    d.draw(canvas);
                } else {
                    // A marker with no icon gets a red circle here, where the real map draws its
                    // default red pin.
                    paint.setColor(Color.RED);
                    canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), r.width() / 2f, paint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Only one-finger drags and taps are handled. Pinch and double-tap, which zoom the
            // real map, do nothing here.
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
                if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop) {
                    dragging = true;
                    if (moveStartedListener != null)
                        moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    pan(ev.getX() - lastX, ev.getY() - lastY);
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Idle follows the lift at once because there is no fling; the real map keeps
                // coasting after a fast drag and reports idle when it stops.
                if (dragging) main.post(GoogleMap.this::idle);
                else if (action == MotionEvent.ACTION_UP) tap(ev.getX(), ev.getY());
                dragging = false;
            }
            return true;
        }

        /** Clicks the topmost marker whose icon holds the tap, or whose point is within 30 px of it. */
        private void tap(float x, float y) {
            List<Map.Entry<Marker, BitmapDescriptor>> list = new ArrayList<>(markers.entrySet());
            for (int i = list.size() - 1; i >= 0; i--) {
                PointF p = toScreen(list.get(i).getKey().getPosition());
                if (iconRect(p, icon(list.get(i).getValue())).contains((int) x, (int) y) || Math.hypot(x - p.x, y - p.y) <= 30) {
                    // The listener's return value is ignored. On false, the real map centres the
                    // camera on the marker and opens its info window.
                    if (markerClickListener != null) markerClickListener.onMarkerClick(list.get(i).getKey());
                    return;
                }
            }
        }
    }
}
