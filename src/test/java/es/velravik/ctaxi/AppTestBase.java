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

import com.google.android.libraries.places.api.PlaceData;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.maps.webservices.WebServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import es.velravik.ctaxi.Utilidades.Constantes;

/** What every screen test starts from: an empty server, nobody signed in, the permission granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.resetForTests();
        FirebaseAuth.reset();
        PlaceData.clear();
        // the app's location singleton outlives a test: each test starts with a new one
        java.lang.reflect.Field unico = es.velravik.ctaxi.Utilidades.LocationManager.class.getDeclaredField("locationManager");
        unico.setAccessible(true);
        unico.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Constantes.URL_MAPS_API = WebServicesServer.start();
    }

    @After
    public void stopServer() {
        WebServicesServer.stop();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** Runs what is due on the main thread, letting background work (web requests) come back. */
    protected static void idle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(5);
        }
    }

    /** A client account with its clientes/<uid> record, signed in; returns the uid. */
    protected String cliente(String email, String password, boolean validado) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        java.util.Map<String, Object> c = new java.util.HashMap<>();
        c.put("nombre", "Ana");
        c.put("apellidos", "López");
        c.put("telefono", "600111222");
        c.put("email", email);
        c.put("validado", validado);
        db("clientes/" + uid).setValue(c);
        idle();
        return uid;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The activity that the screen started last, launched as the phone would. */
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent next = shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    /** Runs the oldest IntentService start not yet run, as the system would. */
    protected void runService(Class<? extends IntentService> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        org.junit.Assert.assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    /** The phone reports a position through the platform location manager. */
    protected void ubicacion(double lat, double lng) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int stringId) {
        return app.getString(stringId);
    }
}
