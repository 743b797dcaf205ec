package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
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
        assertEquals("Ana López", app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).getString("cliente", null));
    }

    @Test
    public void clienteNoValidadoVaAlLoginConAviso() {
        cliente("ana@correo.es", "secreta1", false);
        start(SplashActivity.class);
        assertEquals(text(R.string.error_no_validado), toast());
        follow(LoginActivity.class);
    }

    @Test
    public void permisoDenegadoAvisaYNoSigue() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle();
        // the system's permission dialog answers through the activity result of its request
        Intent pedido = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        shadowOf(splash.get()).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("Es necesario aceptar el permiso de localización para utilizar la app.", toast());
        // no screen opens: the app asks for the permission again
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
    }
}
