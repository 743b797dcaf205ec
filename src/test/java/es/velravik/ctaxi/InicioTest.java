/*
 * Tests the start screen's routing. With no session it opens the login. With a validated client it
 * opens the map and stores the client's name in shared preferences. With an unvalidated client, or
 * a record whose validated flag is not a boolean, it warns with a toast and goes to the login. The
 * last test drives the location-permission flow by feeding "denied" answers back to the pending
 * permission request. It checks that a first denial asks again, while a permanent denial stops
 * asking.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start: SplashActivity decides between the login and the map. */
public class InicioTest extends AppTestBase {

    @Test
    public void sinSesionAbreElLogin() {
        start(SplashActivity.class);
        follow(LoginActivity.class);
    }

    @Test
    public void clienteValidadoAbreElMapaYGuardaSuNombre() {
        cliente("ana@correo.es", "secreta1", true);
        start(SplashActivity.class);
        follow(MapaActivity.class);
        // The name is saved in the preferences file "CTaxiTaxista" under the key "cliente".
        assertEquals("Ana López", app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).getString("cliente", null));
    }

    @Test
    public void clienteNoValidadoOIlegibleVaAlLoginConAviso() {
        String uid = cliente("ana@correo.es", "secreta1", false);
        start(SplashActivity.class);
        assertEquals(text(R.string.error_no_validado), toast());
        follow(LoginActivity.class);
        // a record that does not read as a client
        db("clientes/" + uid + "/validado").setValue("si");
        start(SplashActivity.class);
        assertEquals(text(R.string.error_no_validado), toast());
        follow(LoginActivity.class);
    }

    @Test
    public void permisoDenegadoAvisaYNoSigueNiLoPideSiSeDenegoDelTodo() {
        // With fine location denied, the splash screen files a permission request as soon as it is
        // set up.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // denied once: the system still lets the app ask, and it asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With the rationale flag true, the denial is treated as temporary: a toast appears and a
        // new request is started.
        denegar(splash.get());
        assertEquals("Es necesario aceptar el permiso de localización para utilizar la app.", toast());
        // no screen opens: the app asks for the permission again
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        // denied for good: one more toast, and no more asking
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // This call consumes the re-request queued by the first denial, so that request must
        // exist. With the rationale flag now false, no further request may follow.
        denegar(splash.get());
        assertNull(shadowOf(splash.get()).getNextStartedActivityForResult());
    }

    /** The system's permission dialog answers "deny" through the activity result of the request. */
    private static void denegar(Activity splash) {
        // Takes the pending request intent so the answer can be matched to it; this fails if the
        // screen started no request for a result.
        Intent pedido = shadowOf(splash).getNextStartedActivityForResult().intent;
        // The result carries the requested permission names and their grant codes in the extras
        // the system permission request uses, here one denial for fine location.
        shadowOf(splash).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
    }
}
