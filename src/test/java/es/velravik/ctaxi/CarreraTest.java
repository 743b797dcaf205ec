/*
 * Tests the ride flow from MapaActivity against the database. Requesting a taxi writes one
 * carreras record, and later changes to its idEstadoCarrera drive the button text, the cancel
 * button and the markers. The states used are 1 after the request, then 2, 3, and 4, which leads
 * to PagoActivity; 6 after payment; 7 when the driver cancels; and 8 when the client cancels.
 * Helpers seed a signed-in client, two free taxis sharing one driver, and an existing ride c1 in a
 * given state.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.PlaceData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.velravik.ctaxi.Servicios.FetchAddressIntentService;

/** A ride from the map: requesting it, following the driver's states, cancelling it and paying. */
public class CarreraTest extends AppTestBase {
    private static final double LAT = 39.9864, LNG = -0.0513;
    /**
     * Both taxis sit 0.002° of latitude from the user, about 220 m to the north and south, and
     * both appear on the map when no ride is active.
     */
    private static final LatLng USUARIO = new LatLng(LAT, LNG), T1 = new LatLng(LAT + 0.002, LNG), T2 = new LatLng(LAT - 0.002, LNG);
    private String uid;

    @Test
    public void pedirUnTaxiYSeguirloHastaElPago() {
        uid = cliente("ana@correo.es", "secreta1", true);
        PlaceData.add("Calle Mayor 1", "Castellón de la Plana", "12001", LAT, LNG);
        taxis();
        MapaActivity m = start(MapaActivity.class);
        ubicacion(LAT, LNG);
        runService(FetchAddressIntentService.class);
        // Tapping T1's point on the map picks taxi t1 before the request is made.
        tocar(m, T1);
        m.findViewById(R.id.btnPedirTaxi).performClick();
        idle();

        // valor returns the whole carreras node as a map from push key to ride, and exactly one
        // ride must exist after a single request.
        Map<String, Object> carreras = (Map<String, Object>) valor("carreras");
        assertEquals(1, carreras.size());
        String key = carreras.keySet().iterator().next();
        Map<String, Object> c = (Map<String, Object>) carreras.get(key);
        // Numbers read back from the database as Long, hence 1L.
        assertEquals(1L, c.get("idEstadoCarrera"));
        assertEquals(uid, c.get("idCliente"));
        assertEquals("t1", c.get("idTaxi"));
        assertEquals("x1", c.get("idTaxista"));
        assertEquals("Luis Pérez", c.get("taxista"));
        // _indTaxiEstado joins the taxi id and the state, and _indPush joins the state and 0: t1-1
        // and 1-0 here, t1-8 and 8-0 after the client cancels.
        assertEquals("t1-1", c.get("_indTaxiEstado"));
        assertEquals("1-0", c.get("_indPush"));
        assertEquals(texto(m, R.id.txtBusqueda), c.get("calleRecogida"));
        assertEquals(LAT, c.get("coordLatitudRecogida"));
        assertTrue(c.get("fechaSolicitud") instanceof Long);
        // While the ride is pending, only the user's marker and the chosen taxi's marker remain,
        // in that order, and t2 is hidden.
        assertEquals(Arrays.asList(USUARIO, T1), marcadores(m));
        assertEquals(text(R.string.action_esperar_taxi), texto(m, R.id.btnPedirTaxi));

        // Each state change is written straight to idEstadoCarrera, and the screen follows it
        // through its database listener.
        estado(key, 2);
        assertEquals(text(R.string.action_confirmado_taxi), texto(m, R.id.btnPedirTaxi));
        assertEquals(View.GONE, m.findViewById(R.id.btnCancelar).getVisibility());
        estado(key, 3);
        assertEquals(text(R.string.action_iniciado_taxi), texto(m, R.id.btnPedirTaxi));
        estado(key, 4);
        // peekNextStartedActivity leaves the intent in place, so follow can still take it on the
        // next line.
        assertEquals(key, shadowOf(app).peekNextStartedActivity().getStringExtra("idCarrera"));
        follow(PagoActivity.class);
        assertEquals(text(R.string.action_pedir_taxi), texto(m, R.id.btnPedirTaxi));
        // Once the ride has moved to payment, the other free taxi t2 is shown again.
        assertTrue(marcadores(m).contains(T2));
    }

    @Test
    public void alVolverAlMapaSigueLaCarreraHastaQueElTaxistaLaCancela() {
        // Ride c1 is already in state 2 when the map opens, so the screen has to pick up the ride
        // from the database rather than from a request it made.
        MapaActivity m = mapaConCarrera(2);
        assertEquals(text(R.string.action_confirmado_taxi), texto(m, R.id.btnPedirTaxi));
        assertEquals("Luis Pérez", texto(m, R.id.txtNombreTaxista));
        assertTrue(marcadores(m).contains(T1));
        assertFalse(marcadores(m).contains(T2));

        Map<String, Object> cancelacion = new HashMap<>();
        cancelacion.put("idEstadoCarrera", 7);
        cancelacion.put("motivoCancelacionTaxista", "Avería del coche");
        // updateChildren changes only these two fields and keeps the rest of c1.
        db("carreras/c1").updateChildren(cancelacion, null);
        idle();
        // The toast is the cancellation hint followed directly by the driver's reason.
        assertEquals(text(R.string.hint_taxi_cancelacion) + "Avería del coche", toast());
        assertEquals(text(R.string.action_pedir_taxi), texto(m, R.id.btnPedirTaxi));
        assertTrue(marcadores(m).contains(T2));
    }

    @Test
    public void cancelarConUnMotivo() {
        MapaActivity m = mapaConCarrera(1);
        assertEquals(View.VISIBLE, m.findViewById(R.id.btnCancelar).getVisibility());
        cancelar(m, "Ya no lo necesito");
        Map<String, Object> c = (Map<String, Object>) valor("carreras/c1");
        assertEquals(8L, c.get("idEstadoCarrera"));
        assertEquals("t1-8", c.get("_indTaxiEstado"));
        assertEquals("8-0", c.get("_indPush"));
        assertEquals("Ya no lo necesito", c.get("motivoCancelacionCliente"));
        assertEquals(text(R.string.action_pedir_taxi), texto(m, R.id.btnPedirTaxi));
        assertEquals(View.GONE, m.findViewById(R.id.btnCancelar).getVisibility());
    }

    @Test
    public void unMotivoDeCancelacionCortoNoCancela() {
        MapaActivity m = mapaConCarrera(1);
        // A reason this short is rejected: nothing is written, the state stays 1, and the cancel
        // button stays visible.
        cancelar(m, " no ");
        assertEquals(text(R.string.error_longitud_motivo_cancelacion), toast());
        assertEquals(1L, valor("carreras/c1/idEstadoCarrera"));
        assertEquals(View.VISIBLE, m.findViewById(R.id.btnCancelar).getVisibility());
    }

    @Test
    public void pagoConformeMuestraLaCarreraYLaCierra() {
        PagoActivity p = pago();
        assertEquals("Calle Mayor 1", texto(p, R.id.txtOrigen));
        assertEquals("Plaza Mayor 3", texto(p, R.id.txtDestino));
        // fechaFin is seeded 12 × 60,000 ms after fechaInicio, hence 12 min.
        assertEquals("12 min", texto(p, R.id.txtDuracion));
        // 12.5 is formatted with the JVM default locale, so the expected text has whichever
        // decimal separator that locale uses.
        assertEquals(String.format("%.2f", 12.5) + "€", texto(p, R.id.txtCoste));
        p.findViewById(R.id.btnPagoConforme).performClick();
        idle();
        // Paying sets state 6, and _indTaxiEstado is rewritten to match it.
        assertEquals(6L, valor("carreras/c1/idEstadoCarrera"));
        assertEquals("t1-6", valor("carreras/c1/_indTaxiEstado"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void pagoConIncidencia() {
        PagoActivity p = pago();
        incidencia(p, "El taxi olía a tabaco");
        assertEquals(6L, valor("carreras/c1/idEstadoCarrera"));
        assertEquals("El taxi olía a tabaco", valor("carreras/c1/incidenciaCliente"));
        assertTrue(p.isFinishing());
    }

    @Test
    public void unaIncidenciaCortaNoSeEnvia() {
        PagoActivity p = pago();
        incidencia(p, "mal");
        assertEquals(text(R.string.error_longitud_incidencia), toast());
        // The state stays 4, so the ride is still waiting for payment and the screen stays open.
        assertEquals(4L, valor("carreras/c1/idEstadoCarrera"));
        assertFalse(p.isFinishing());
    }

    @Test
    public void siLaCarreraDesapareceSeCierraElPago() {
        PagoActivity p = pago();
        // Removing the whole ride node makes the payment screen close itself.
        db("carreras/c1").removeValue();
        idle();
        assertTrue(p.isFinishing());
    }

    // --- ayudas ---

    private void taxis() {
        taxi("t1", T1, "x1", true, true);
        taxi("t2", T2, "x1", true, true);
        Map<String, Object> t = new HashMap<>();
        t.put("nombre", "Luis");
        t.put("apellidos", "Pérez");
        t.put("valoracion", 4.5);
        t.put("foto", "");
        db("taxistas/x1").setValue(t);
        idle();
    }

    /** El cliente tiene ya la carrera c1 con el taxi t1 en ese estado cuando abre el mapa. */
    private MapaActivity mapaConCarrera(int estado) {
        uid = cliente("ana@correo.es", "secreta1", true);
        taxis();
        Map<String, Object> c = new HashMap<>();
        c.put("idCliente", uid);
        c.put("idTaxi", "t1");
        c.put("idTaxista", "x1");
        c.put("idEstadoCarrera", estado);
        c.put("calleRecogida", "Calle Mayor 1");
        c.put("calleFinCarrera", "Plaza Mayor 3");
        c.put("coordLatitudRecogida", LAT);
        c.put("coordLongitudRecogida", LNG);
        // Start and end are seeded 12 minutes apart for the payment screen's duration.
        c.put("fechaInicio", 1_000_000L);
        c.put("fechaFin", 1_000_000L + 12 * 60_000L);
        c.put("coste", 12.5);
        db("carreras/c1").setValue(c);
        idle();
        MapaActivity m = start(MapaActivity.class);
        ubicacion(LAT, LNG);
        return m;
    }

    private PagoActivity pago() {
        // A ride in state 4 makes the map open PagoActivity at once, and follow takes that start.
        mapaConCarrera(4);
        return follow(PagoActivity.class);
    }

    private void estado(String key, int estado) {
        db("carreras/" + key + "/idEstadoCarrera").setValue(estado);
        idle();
    }

    private void cancelar(MapaActivity m, String motivo) {
        m.findViewById(R.id.btnCancelar).performClick();
        responder(R.id.txtMotivoCancelacion, motivo);
    }

    private void incidencia(PagoActivity p, String texto) {
        p.findViewById(R.id.btnPagoIncidencia).performClick();
        responder(R.id.txtIncidencia, texto);
    }

    private void responder(int campo, String texto) {
        // The newest dialog is the one the click just opened; the text is typed into its field and
        // confirmed with the positive button.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(campo)).setText(texto);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

}
