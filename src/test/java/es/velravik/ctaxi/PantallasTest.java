/*
 * Opens every activity declared in the app's manifest with the same seeded data and intent. The
 * first test checks that each screen reaches the resumed state. The second test closes each screen
 * and checks that the count of database listeners returns to its value before the screen opened.
 * The seeded ride c1, taxi t1 and driver p1 reference each other by id, so the detail screens find
 * all their records. The listener count is read by reflection from a static list.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Every activity of the manifest opens (layouts, ids, strings, art all found) and reaches resumed. */
public class PantallasTest extends AppTestBase {

    @Test
    public void cadaPantallaDelManifiestoAbre() throws Exception {
        for (ActivityInfo info : pantallas()) {
            // The cast requires every manifest activity to be an AppCompatActivity. The screen's
            // class name is used as the failure message.
            AppCompatActivity pantalla = (AppCompatActivity) abrir(info).get();
            assertEquals(info.name, Lifecycle.State.RESUMED, pantalla.getLifecycle().getCurrentState());
        }
    }

    @Test
    public void cadaPantallaCerradaSueltaSusEscuchasDelServidor() throws Exception {
        for (ActivityInfo info : pantallas()) {
            int antes = escuchas();
            // Screens are closed in lifecycle order, and idle lets the queued removals run before
            // counting again.
            abrir(info).pause().stop().destroy();
            idle();
            assertEquals(info.name, antes, escuchas());
        }
    }

    /** The manifest's activities, with the ride, taxi and driver that the detail screens are opened with. */
    private ActivityInfo[] pantallas() throws Exception {
        String uid = cliente("ana@correo.es", "secreta1", true);
        // The ride points to t1 and p1, the taxi's active driver is p1, and the driver's taxi is
        // t1, so every lookup from any screen finds its record.
        db("carreras/c1").setValue(Map.of("idCliente", uid, "idTaxi", "t1", "idTaxista", "p1", "calleRecogida", "Calle Mayor 1", "idEstadoCarrera", 5));
        db("taxis/t1").setValue(Map.of("matricula", "1234ABC", "marca", "Seat", "licencia", "12",
                "coordLatitud", 39.95, "coordLongitud", -0.05, "libre", true, "enServicio", true, "idTaxistaActivo", "p1"));
        db("taxistas/p1").setValue(Map.of("nombre", "Luis", "apellidos", "Gil", "idTaxi", "t1", "libre", true, "valoracion", 4.0));
        idle();
        // Each call also registers the client, so it is called once per test, before the loop.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
    }

    private ActivityController<? extends Activity> abrir(ActivityInfo info) throws Exception {
        // Class.forName and asSubclass throw if a declared name is missing or is not an Activity.
        Class<? extends Activity> clase = Class.forName(info.name).asSubclass(Activity.class);
        // the extras their callers pass: the keys the screens read
        Intent intent = new Intent(app, clase).putExtra("idTaxi", "t1").putExtra("idTaxista", "p1")
                .putExtra("idCarrera", "c1").putExtra("activityOrigen", "mapa")
                .putExtra("bounds", new LatLngBounds(new LatLng(39.9, -0.1), new LatLng(40.0, 0.0)));
        ActivityController<? extends Activity> pantalla = Robolectric.buildActivity(clase, intent).setup();
        idle();
        return pantalla;
    }

    /** How many listeners the database holds now. */
    private static int escuchas() throws Exception {
        java.lang.reflect.Field registros = Class.forName("com.google.firebase.database.Store").getDeclaredField("regs");
        registros.setAccessible(true);
        // get(null) works only because regs is static. The count is the size of that list at this
        // moment.
        return ((java.util.List<?>) registros.get(null)).size();
    }
}
