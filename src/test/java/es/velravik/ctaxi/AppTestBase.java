/*
 * Base for Robolectric screen tests. Before each test it resets shared state, grants location
 * permission and points Constantes.URL_MAPS_API at a freshly started WebServicesServer; after each
 * test it stops that server. Subclasses seed data with cliente and taxi, open screens with start
 * and follow, run services with runService and feed positions with ubicacion. They read results
 * back with valor, texto, toast and marcadores. Nearly every helper ends with idle, so database
 * callbacks and web responses have arrived before the next assertion.
 */
package es.velravik.ctaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.libraries.places.api.PlaceData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.maps.webservices.WebServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.velravik.ctaxi.Utilidades.Constantes;

/** What every screen test starts from: an empty server, nobody signed in, the permission granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These singletons are static and persist across tests in one run, so they are reset here
        // first, before any screen is built.
        FirebaseDatabase.resetForTests();
        FirebaseAuth.reset();
        PlaceData.clear();
        // the app's location singleton outlives a test: each test starts with a new one
        java.lang.reflect.Field unico = es.velravik.ctaxi.Utilidades.LocationManager.class.getDeclaredField("locationManager");
        unico.setAccessible(true);
        // The field is static, so the target object passed to set is null.
        unico.set(null, null);
        // Granting both location permissions up front means screens never stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Screens build web URLs from this constant, so it must be set before any screen starts;
        // getTimePoints requests, for example, then reach this server.
        Constantes.URL_MAPS_API = WebServicesServer.start();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test means resetServer starts a new one for the next
        // test.
        WebServicesServer.stop();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Runs what is due on the main thread, letting background work (web requests) come back. */
    protected static void idle() {
        // Thirty rounds move the main looper 1.5 s in 50 ms steps, so delayed posts up to that
        // long run. The 5 ms real sleeps give OkHttp worker threads time to post their results
        // back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(5);
        }
    }

    /** Waits in real time, running the main thread without moving its clock, until the answer is in. */
    protected static void hasta(java.util.function.BooleanSupplier llegado) {
        // It tries at most 300 times, about 15 s of real time, and returns silently on timeout, so
        // the caller's assertion reports the failure.
        for (int i = 0; i < 300 && !llegado.getAsBoolean(); i++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A client account with its clientes/<uid> record, signed in; returns the uid. */
    protected String cliente(String email, String password, boolean validado) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        // idle lets the account creation finish, so getCurrentUser below is not null.
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        java.util.Map<String, Object> c = new java.util.HashMap<>();
        c.put("nombre", "Ana");
        c.put("apellidos", "López");
        c.put("telefono", "600111222");
        c.put("email", email);
        c.put("validado", validado);
        // The record is stored under the new uid, with validado taken from the argument so tests
        // can create validated or unvalidated clients.
        db("clientes/" + uid).setValue(c);
        idle();
        return uid;
    }

    /** A taxi on the server, with its GeoFire location under taxisLocalizaciones. */
    protected static void taxi(String id, LatLng p, String taxista, boolean enServicio, boolean libre) {
        Map<String, Object> t = new HashMap<>();
        t.put("coordLatitud", p.latitude);
        t.put("coordLongitud", p.longitude);
        t.put("enServicio", enServicio);
        t.put("libre", libre);
        t.put("idTaxistaActivo", taxista);
        t.put("matricula", "1234ABC");
        t.put("marca", "Seat");
        db("taxis/" + id).setValue(t);
        // GeoFire writes the taxi's location under taxisLocalizaciones/<id>, where location
        // queries look for it. The completion listener is empty because the following idle waits
        // for the write.
        new GeoFire(db("taxisLocalizaciones")).setLocation(id, new GeoLocation(p.latitude, p.longitude), (k, e) -> { });
        idle();
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown;
        // idle then lets its first reads and requests come back.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity that the screen started last, launched as the phone would. */
    protected <T extends Activity> T follow(Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so a second follow takes the next
        // one. If the screen started nothing, next is null and the test fails here.
        Intent next = shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Runs the oldest IntentService start not yet run, as the system would. */
    protected void runService(Class<? extends IntentService> service) {
        // Services are taken in start order, so a test that wants a specific start first clears
        // older ones, as CalculadorTest does with clearStartedServices.
        Intent intent = shadowOf(app).getNextStartedService();
        org.junit.Assert.assertEquals(service.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so it has finished before idle
        // delivers its results.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    /** The phone reports a position through the platform location manager. */
    protected void ubicacion(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Both time fields are set from the current clocks, so the fix is as new as the test's
        // clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The position goes through the shadowed platform LocationManager, so it reaches the app
        // through the listeners the app registered there.
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int stringId) {
        return app.getString(stringId);
    }

    /** The value stored at that path, read back through the database. */
    protected static Object valor(String path) {
        Object[] v = new Object[1];
        // A one-slot array lets the anonymous listener store the value. After idle, the slot holds
        // what getValue returned, or stays null if the read has not arrived. Numbers come back as
        // Long or Double, which is why tests compare with values such as 1L.
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot s) { v[0] = s.getValue(); }
            @Override public void onCancelled(DatabaseError e) { }
        });
        idle();
        return v[0];
    }

    protected static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static void escribir(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    /** Lays a list out on a phone-sized area, so that its rows exist as views. */
    protected static RecyclerView maquetar(RecyclerView lista) {
        // A RecyclerView that has never been measured and laid out has no child views; 480 by 800
        // px is enough for the first rows to exist.
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 800);
        return lista;
    }

    protected static GoogleMap mapa(androidx.fragment.app.FragmentActivity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapModel)).getMapAsync(g -> m[0] = g);
        idle();
        return m[0];
    }

    /** The positions of the markers that the map draws, in the order they were put. */
    @SuppressWarnings("unchecked")
    protected static List<LatLng> marcadores(MapaActivity a) {
        try {
            // GoogleMap offers no public list of its markers, so its private markers map is read
            // by reflection, and each key's position is taken.
            java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("markers");
            f.setAccessible(true);
            List<LatLng> out = new ArrayList<>();
            for (Marker m : ((Map<Marker, ?>) f.get(mapa(a))).keySet()) out.add(m.getPosition());
            return out;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger's tap on that point of the map. */
    protected static void tocar(MapaActivity a, LatLng p) {
        View v = a.getSupportFragmentManager().findFragmentById(R.id.mapModel).getView();
        VisibleRegion r = mapa(a).getProjection().getVisibleRegion();
        // Maps the point linearly inside the visible region: longitude gives x from the left edge
        // and latitude gives y from the top edge, since farRight is the top-right corner. A point
        // in the middle of both spans lands at the view's centre.
        float x = (float) ((p.longitude - r.nearLeft.longitude) / (r.farRight.longitude - r.nearLeft.longitude) * v.getWidth());
        float y = (float) ((r.farRight.latitude - p.latitude) / (r.farRight.latitude - r.nearLeft.latitude) * v.getHeight());
        toque(v, x, y);
    }

    protected static void toque(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 50 ms apart read as a single tap, not a drag or a long
        // press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
