/*
 * Tests the client's ride history list and the detail screen of one ride against rides stored
 * before each screen opens. The first test seeds a taxi, a driver and four rides. It walks from
 * the map menu to the list and then into a ride's detail, checking order, state labels, dates,
 * durations, costs and colours. The second test closes the detail screen while its data is still
 * arriving. The third checks the warning shown when the client has no rides. The helpers at the
 * end build ride records and the expected date and colour values.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The client's history of rides and the detail of a past ride. */
public class HistorialTest extends AppTestBase {
    /**
     * T is a fixed request instant in milliseconds and MIN is one minute (60 000 ms). Every time
     * below is an offset from T, so fecha can rebuild the exact strings the screens should show.
     */
    private static final long T = 1700000000000L, MIN = 60000L;

    @Test
    public void historialDesdeElMenuMasRecienteArribaYDetalleDeUnaCarrera() {
        // The uid tags three of the four rides below as belonging to this client.
        String uid = cliente("ana@correo.es", "secreta1", true);
        Map<String, Object> taxi = new HashMap<>();
        taxi.put("matricula", "1234ABC");
        taxi.put("marca", "Seat");
        taxi.put("licencia", "L-77");
        // Taxi t1 and driver x1 are the ones carrera links every ride to, so the detail screen can
        // show their plate, brand, licence, name and rating.
        db("taxis/t1").setValue(taxi);
        Map<String, Object> taxista = new HashMap<>();
        taxista.put("nombre", "Luis");
        taxista.put("apellidos", "Pérez");
        taxista.put("valoracion", 4.5);
        db("taxistas/x1").setValue(taxista);
        // c1 starts 5 minutes after its request and ends 20 minutes after it, so its duration is
        // 20 − 5 = 15 min. It is also paid, has a drop-off street and carries a client incident.
        Map<String, Object> pagada = carrera(uid, 6, "Calle Mayor 1", 12.5);
        pagada.put("fechaInicio", T + 5 * MIN);
        pagada.put("fechaFin", T + 20 * MIN);
        pagada.put("pagado", true);
        pagada.put("calleFinCarrera", "Gran Vía 2");
        pagada.put("incidenciaCliente", "Olvidé el paraguas");
        db("carreras/c1").setValue(pagada);
        // c2 has state 5, a cost of 8.0, no pagado flag and no start time. It becomes the row
        // shown as owed, with only its request date.
        db("carreras/c2").setValue(carrera(uid, 5, "Calle Sol 2", 8.0));
        // The null cost must display as "--". The cancellation reason is checked later on the
        // detail screen.
        Map<String, Object> cancelada = carrera(uid, 8, "Calle Luna 3", null);
        cancelada.put("motivoCancelacionCliente", "Ya no lo necesito");
        db("carreras/c3").setValue(cancelada);
        // c4 belongs to another client, so the list must count 3 rows, not 4.
        db("carreras/c4").setValue(carrera("otro", 6, "Calle Ajena 4", 3.0));
        idle();

        start(MapaActivity.class).findViewById(R.id.btn_menu_historial).performClick();
        RecyclerView lista = follow(HistorialActivity.class).findViewById(R.id.recyclerView);
        assertEquals(3, lista.getAdapter().getItemCount());
        // The row under (10, 10) is the one laid out at the top. The assertions need it to be the
        // cancelled c3, while adapter position 0 holds c1 and position 1 holds c2, so the top of
        // the screen and position 0 are different rides.
        View arriba = maquetar(lista).findChildViewUnder(10, 10);
        assertEquals("Calle Luna 3", texto(arriba, R.id.txtDireccion));
        assertEquals("Cancelada cliente", texto(arriba, R.id.txtEstado));
        assertEquals("--", texto(arriba, R.id.txtCoste));
        View debida = lista.findViewHolderForAdapterPosition(1).itemView;
        // c2 has no start time, so the start field falls back to the request time alone, with no
        // duration suffix.
        assertEquals(fecha(T), texto(debida, R.id.txtFechaInicio));
        assertEquals(color(R.color.colorCarreraDebida), ((TextView) debida.findViewById(R.id.txtCoste)).getCurrentTextColor());
        View fila = lista.findViewHolderForAdapterPosition(0).itemView;
        // c1 has both times, so the field shows its start plus "(15 min)": (T + 20·MIN − (T +
        // 5·MIN)) / MIN = 15.
        assertEquals(fecha(T + 5 * MIN) + " (15 min)", texto(fila, R.id.txtFechaInicio));
        assertEquals("Finalizada", texto(fila, R.id.txtEstado));
        // String.format uses the default locale, so the expected "12.50€" or "12,50€" follows the
        // same separator as the screen's own formatting.
        assertEquals(String.format("%.2f€", 12.5), texto(fila, R.id.txtCoste));
        assertEquals(color(R.color.colorCarreraPagada), ((TextView) fila.findViewById(R.id.txtCoste)).getCurrentTextColor());

        // Clicking the row must open the detail of that same ride, c1.
        fila.performClick();
        CarreraActivity detalle = follow(CarreraActivity.class);
        View v = detalle.getWindow().getDecorView();
        assertEquals("Carrera finalizada", texto(v, R.id.txtEstadoCarrera));
        assertEquals(fecha(T), texto(v, R.id.txtFechaSolicitud));
        assertEquals(fecha(T + 5 * MIN), texto(v, R.id.txtFechaInicio));
        assertEquals(fecha(T + 20 * MIN), texto(v, R.id.txtFechaFin));
        assertEquals("15 min", texto(v, R.id.txtDuracion));
        assertEquals("Calle Mayor 1", texto(v, R.id.txtOrigenCarrera));
        assertEquals("Gran Vía 2", texto(v, R.id.txtDestinoCarrera));
        assertEquals(String.format("%.2f€", 12.5), texto(v, R.id.txtCosteCarrera));
        assertEquals(color(R.color.colorCarreraPagada), ((TextView) v.findViewById(R.id.txtCosteCarrera)).getCurrentTextColor());
        // The client's incident is shown in the incident field, prefixed by the hint text and ":
        // ".
        assertEquals(text(R.string.hint_info_cliente) + ": Olvidé el paraguas", texto(v, R.id.txtIncidenciaTaxista));
        // A finished ride has no cancellation reason, so that field must be hidden, not just
        // empty.
        assertEquals(View.GONE, v.findViewById(R.id.txtMotivoCancelacion).getVisibility());
        assertEquals("1234ABC / Seat", texto(v, R.id.txtMatriculaModeloTaxi));
        assertEquals("L-77", texto(v, R.id.txtLicenciaTaxi));
        assertEquals("Luis Pérez", texto(v, R.id.txtTaxista));
        // The rating is read straight from the view's private "rating" field and compared with
        // zero tolerance.
        assertEquals(4.5f, (float) ReflectionHelpers.getField(v.findViewById(R.id.ratingBar), "rating"), 0);

        // a cancelled ride shows its reason
        v = start(CarreraActivity.class, new Intent(app, CarreraActivity.class).putExtra("idCarrera", "c3")).getWindow().getDecorView();
        assertEquals("Carrera cancelada cliente", texto(v, R.id.txtEstadoCarrera));
        assertEquals(View.VISIBLE, v.findViewById(R.id.txtMotivoCancelacion).getVisibility());
        assertEquals(text(R.string.hint_info_motivo_cancelacion) + ": Ya no lo necesito", texto(v, R.id.txtMotivoCancelacion));
    }

    @Test
    public void cerrarElDetalleAntesDeQueLleguenLosDatos() {
        String uid = cliente("ana@correo.es", "secreta1", true);
        db("taxis/t1").setValue(Map.of("matricula", "1234ABC", "marca", "Seat"));
        db("taxistas/x1").setValue(Map.of("nombre", "Luis", "apellidos", "Pérez", "valoracion", 4.5));
        db("carreras/c1").setValue(carrera(uid, 6, "Calle Mayor 1", 12.5));
        idle();
        // Only built here, not created, so the posts below are queued before anything create
        // schedules.
        ActivityController<CarreraActivity> detalle = Robolectric.buildActivity(CarreraActivity.class,
                new Intent(app, CarreraActivity.class).putExtra("idCarrera", "c1"));
        // the ride arrives, and the user leaves before the taxi and the driver do
        Handler principal = new Handler(Looper.getMainLooper());
        // The outer post is queued first; when it runs it queues destroy at the back of the
        // looper. Per the comment above, that lets the ride's callback run first while the taxi
        // and driver reads land after destroy.
        principal.post(() -> principal.post(detalle::destroy));
        detalle.create();
        idle();
        // After destroy, the late driver result must not fill the name, so the field stays empty.
        assertEquals("", texto(detalle.get(), R.id.txtTaxista));
    }

    @Test
    public void sinCarrerasAvisa() {
        cliente("ana@correo.es", "secreta1", true);
        // The only stored ride belongs to another client, so this client's history is empty.
        db("carreras/c1").setValue(carrera("otro", 6, "Calle Ajena 4", 3.0));
        idle();
        start(HistorialActivity.class);
        assertEquals(text(R.string.error_historial_vacio), toast());
    }

    /** A ride of that client with taxi t1 and driver x1, requested at T. */
    private static Map<String, Object> carrera(String idCliente, int estado, String calle, Double coste) {
        // coste is a Double so a ride can be stored with a null cost, as the cancelled ride is.
        Map<String, Object> c = new HashMap<>();
        c.put("idCliente", idCliente);
        c.put("idEstadoCarrera", estado);
        c.put("calleRecogida", calle);
        c.put("fechaSolicitud", T);
        c.put("coste", coste);
        c.put("idTaxi", "t1");
        c.put("idTaxista", "x1");
        return c;
    }

    /**
     * A new SimpleDateFormat is built on each call, in the default time zone and locale, and gives
     * the same "dd/MM/yyyy HH:mm" text the screens are expected to show.
     */
    private static String fecha(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millis));
    }

    /**
     * Resolves a colour resource to its ARGB int, so it can be compared with getCurrentTextColor.
     */
    private int color(int id) {
        return ContextCompat.getColor(app, id);
    }

}
