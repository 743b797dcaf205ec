/*
 * Calls the app's messaging service directly and reads back what it posts. servicio builds a
 * created service through Robolectric. Messages are built from a Bundle, using the
 * gcm.notification keys the messaging library reads for a notification payload. notificaciones
 * reads everything the shadow NotificationManager has posted. A message with a title must post one
 * notification that opens MapaActivity, a data-only message must post nothing, and a token passed
 * to onNewToken must end up in the next ride the client requests.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import es.velravik.ctaxi.Servicios.MyFirebaseMessagingService;

/** Push messages: the notification that opens the map, and the token that goes into each ride. */
public class PushTest extends AppTestBase {

    private MyFirebaseMessagingService servicio() {
        // Builds a fresh service on each call; the tests call its callbacks themselves instead of
        // going through the library's delivery.
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private List<Notification> notificaciones() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushConTituloMuestraUnaNotificacionQueAbreElMapa() {
        Bundle b = new Bundle();
        b.putString("gcm.notification.title", "Tu taxi ha llegado");
        b.putString("gcm.notification.body", "El taxista te espera");
        // Sets the flag that makes the bundle count as a notification message rather than a
        // data-only one.
        b.putString("gcm.notification.e", "1");
        servicio().onMessageReceived(new RemoteMessage(b));

        assertEquals(1, notificaciones().size());
        Notification n = notificaciones().get(0);
        assertEquals("Tu taxi ha llegado", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("El taxista te espera", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent reads the Intent held by the PendingIntent that a tap on the notification
        // fires.
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MapaActivity.class.getName(), abre.getComponent().getClassName());
    }

    @Test
    public void pushSoloDeDatosNoMuestraNada() {
        Bundle b = new Bundle();
        // The bundle has only a data key and no notification keys, so the service must post
        // nothing.
        b.putString("idEstadoCarrera", "2");
        servicio().onMessageReceived(new RemoteMessage(b));
        assertTrue(notificaciones().isEmpty());
    }

    @Test
    public void elTokenNuevoVaEnLaCarreraSiguiente() {
        // The token arrives before any client or ride exists, and the test requires it to be kept
        // until a ride is created.
        servicio().onNewToken("token-123");
        cliente("ana@correo.es", "secreta1", true);
        // Stores the search point as the map would, using commit so that the values are written
        // before the taxi screen starts.
        app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).edit()
                .putString("latitudBuscada", "40.4168").putString("longitudBuscada", "-3.7038").commit();
        db("taxis/t1").setValue(Map.of("coordLatitud", 40.417, "coordLongitud", -3.704, "libre", true, "enServicio", true));
        idle();

        start(TaxiActivity.class, new Intent(app, TaxiActivity.class).putExtra("idTaxi", "t1"))
                .findViewById(R.id.btnPedirTaxi).performClick();
        idle();

        // A one-element array lets the anonymous listener hand out the snapshot; idle runs the
        // listener before the array is read.
        Map<?, ?>[] carreras = new Map<?, ?>[1];
        db("carreras").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { carreras[0] = (Map<?, ?>) s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        });
        idle();
        // Takes the first ride under carreras, whatever key the app gave it; only one ride has
        // been requested.
        Map<?, ?> carrera = (Map<?, ?>) carreras[0].values().iterator().next();
        assertEquals("token-123", carrera.get("tokenCliente"));
    }
}
