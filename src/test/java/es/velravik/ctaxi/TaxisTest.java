/*
 * Checks the taxi and driver screens against data written to the test database by the helpers at
 * the end. buscado stores the search point in the CTaxiTaxista preferences. taxi writes a taxi
 * record plus its GeoFire location, and taxista writes a driver with a fixed 4.5 rating and two
 * earlier votes. Screens are started directly or followed from clicks, and rows are read through
 * fila. Tests cover which nearby taxis are listed and in what order by travel time, the request
 * button showing only for a near taxi, the ride stored on a request, favourites and rating, and
 * the two driver lists reached from the map.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import es.velravik.ctaxi.Adapters.TaxisAdapter;
import es.velravik.ctaxi.Adapters.TaxistasAdapter;
import es.velravik.ctaxi.Clases.Taxistas;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/** Nearby taxis, a taxi and its drivers, a driver, and the lists of drivers: what the user sees and requests. */
public class TaxisTest extends AppTestBase {

    @Test
    public void cercanosLibresEnServicioYConFiltrosPorTiempoYTocarAbreElTaxi() {
        buscado();
        // Turns the wifi filter on, so t5 is dropped as well. With t3 out of service, t4 busy and
        // t6 over 50 km away, only t1 and t2 remain.
        app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).edit().putBoolean("fWifi", true).commit();
        taxi("t1", 40.45, -3.70, true, true, true);   // ~3.7 km: 7 min
        taxi("t2", 40.42, -3.70, true, true, true);   // ~0.5 km: 1 min
        taxi("t3", 40.42, -3.70, false, true, true);  // fuera de servicio
        taxi("t4", 40.42, -3.70, true, false, true);  // ocupado
        taxi("t5", 40.42, -3.70, true, true, false);  // sin wifi
        taxi("t6", 39.86, -4.02, true, true, true);   // a más de 50 km
        RecyclerView lista = start(TaxisCercanosActivity.class).findViewById(R.id.recyclerView);
        assertEquals(2, lista.getAdapter().getItemCount());
        // Rows appear before their travel times do, so the test waits until both rows show a time.
        hasta(() -> !texto(fila(lista, 0), R.id.txtDistancia).isEmpty() && !texto(fila(lista, 1), R.id.txtDistancia).isEmpty());
        View primera = fila(lista, 0);
        // Rows are ordered by time, so t2 at 1 min comes before t1 at 7 min even though t1 was
        // written first; the label joins matricula and marca with " / ".
        assertEquals("M-t2 / Seat", texto(primera, R.id.txtMatriculaModelo));
        assertEquals("Lt2", texto(primera, R.id.txtLicencia));
        assertEquals("1 min", texto(primera, R.id.txtDistancia));
        assertEquals("7 min", texto(fila(lista, 1), R.id.txtDistancia));
        // Tapping the row opens TaxiActivity with that taxi's id as the idTaxi extra.
        tocar(lista, primera);
        assertEquals("t2", follow(TaxiActivity.class).getIntent().getStringExtra("idTaxi"));
    }

    @Test
    public void cercanosSinTiempoVanDetrasDeLosQueLoTienen() {
        buscado();
        taxi("t1", 40.45, -3.70, true, true, true);   // 7 min
        taxi("t2", 40.43, -3.70, true, true, true);   // no active driver: no time is asked for it
        taxi("t3", 40.42, -3.70, true, true, true);   // 1 min
        // Removing idTaxistaActivo after taxi wrote it leaves t2 listed but without a travel time.
        db("taxis/t2/idTaxistaActivo").removeValue();
        idle();
        TaxisAdapter lista = (TaxisAdapter) ((RecyclerView) start(TaxisCercanosActivity.class).findViewById(R.id.recyclerView)).getAdapter();
        // Waits until three rows exist and the first two have times; t2, whose distancia stays
        // null, must sort after both.
        hasta(() -> lista.getItemCount() == 3 && lista.getItem(0).distancia != null && lista.getItem(1).distancia != null);
        assertEquals("1 min", lista.getItem(0).distancia);
        assertEquals("7 min", lista.getItem(1).distancia);
        assertEquals("t2", lista.getItem(2).idTaxi);
    }

    @Test
    public void taxiMuestraDatosYTaxistasYPedirloVuelveAlMapaSiguiendolo() {
        String uid = cliente("ana@correo.es", "secreta1", true);
        buscado();
        taxi("t1", 40.42, -3.70, true, true, true);
        taxista("x1", "t1", "Luis", false);
        taxista("x2", "t1", "Eva", true);
        TaxiActivity taxi = start(TaxiActivity.class, new Intent(app, TaxiActivity.class).putExtra("idTaxi", "t1"));
        assertEquals("M-t1 / Seat", texto(taxi.getWindow().getDecorView(), R.id.txtMatriculaModelo));
        assertEquals("Blanco", texto(taxi.getWindow().getDecorView(), R.id.txtColor));
        assertEquals("Lt1", texto(taxi.getWindow().getDecorView(), R.id.txtLicencia));
        // txtDistancia shows "--" until the distance and time arrive; t1, about 480 m from the
        // search point, then reads "480 m - 1 min".
        hasta(() -> !texto(taxi.getWindow().getDecorView(), R.id.txtDistancia).equals("--"));
        assertEquals("480 m - 1 min", texto(taxi.getWindow().getDecorView(), R.id.txtDistancia));
        RecyclerView lista = taxi.findViewById(R.id.recyclerView);
        assertEquals(2, lista.getAdapter().getItemCount());
        View eva = fila(lista, 1);
        assertEquals("Eva Pérez", texto(eva, R.id.txtNombre));
        assertEquals("911000x2", texto(eva, R.id.txtTelefono));
        // The bar's rating is read by reflection and carries the driver's stored valoracion of
        // 4.5.
        assertEquals(4.5f, (float) ReflectionHelpers.getField(eva.findViewById(R.id.ratingBar), "rating"), 0);
        // The ring tells a free driver from a busy one: x2 (Eva) is free and gets the ok circle,
        // while x1 (Luis) is busy and gets the ko circle.
        assertEquals(R.drawable.background_circle_ok, anillo(eva));
        assertEquals(R.drawable.background_circle_ko, anillo(fila(lista, 0)));

        assertEquals(View.VISIBLE, taxi.findViewById(R.id.btnPedirTaxi).getVisibility());
        taxi.findViewById(R.id.btnPedirTaxi).performClick();
        idle();
        Map<String, Object> carrera = unicaCarrera();
        // A new ride starts in state 1, and _indTaxiEstado joins the taxi id and the state with a
        // dash, as in t1-1. idTaxista is the taxi's idTaxistaActivo, which taxi writes as x plus
        // the taxi id, and the pickup latitude is the searched point.
        assertEquals(1L, carrera.get("idEstadoCarrera"));
        assertEquals("t1-1", carrera.get("_indTaxiEstado"));
        assertEquals(uid, carrera.get("idCliente"));
        assertEquals("xt1", carrera.get("idTaxista"));
        assertEquals(40.4168, carrera.get("coordLatitudRecogida"));
        MapaActivity mapa = follow(MapaActivity.class);
        // Back on the map, the request button now reads as waiting for the taxi.
        assertEquals(text(R.string.action_esperar_taxi), ((TextView) mapa.findViewById(R.id.btnPedirTaxi)).getText().toString());
    }

    @Test
    public void taxiLejanoNoOfrecePedirNiEnElTaxiNiEnSuTaxista() {
        cliente("ana@correo.es", "secreta1", true);
        buscado();
        taxi("t1", 39.86, -4.02, true, true, true);
        taxista("x1", "t1", "Luis", true);
        TaxiActivity taxi = start(TaxiActivity.class, new Intent(app, TaxiActivity.class).putExtra("idTaxi", "t1"));
        // t1 starts over 50 km from the search point, so no request button is offered.
        assertEquals(View.GONE, taxi.findViewById(R.id.btnPedirTaxi).getVisibility());
        // it comes near, then drives away again
        db("taxis/t1").updateChildren(Map.of("coordLatitud", 40.42, "coordLongitud", -3.70), null);
        idle();
        // Moving only the taxi record's coordinates, without touching its GeoFire entry, is enough
        // to show the button; moving them back hides it again.
        assertEquals(View.VISIBLE, taxi.findViewById(R.id.btnPedirTaxi).getVisibility());
        db("taxis/t1").updateChildren(Map.of("coordLatitud", 39.86, "coordLongitud", -4.02), null);
        idle();
        assertEquals(View.GONE, taxi.findViewById(R.id.btnPedirTaxi).getVisibility());
        fila(taxi.findViewById(R.id.recyclerView), 0).performClick();
        TaxistaActivity taxista = follow(TaxistaActivity.class);
        // The driver screen of the far taxi hides its request button as well.
        assertEquals(View.GONE, taxista.findViewById(R.id.btnPedirTaxi).getVisibility());
        // a change to the driver's record (here the user's favourite) does not offer it either
        taxista.findViewById(R.id.btnFavorito).performClick();
        idle();
        // Toggling the favourite rewrites the driver's record, and the button must stay hidden
        // after that update.
        assertEquals(View.GONE, taxista.findViewById(R.id.btnPedirTaxi).getVisibility());
        // nor does a free driver with no taxi
        taxista("x9", null, "Eva", true);
        Intent sinTaxi = new Intent(app, TaxistaActivity.class).putExtra("idTaxista", "x9");
        // x9 is stored without an idTaxi, so there is no taxi position to measure from and the
        // button stays hidden even though the driver is free.
        assertEquals(View.GONE, start(TaxistaActivity.class, sinTaxi).findViewById(R.id.btnPedirTaxi).getVisibility());
    }

    @Test
    public void taxiSinTaxistasAvisa() {
        cliente("ana@correo.es", "secreta1", true);
        buscado();
        taxi("t1", 40.42, -3.70, true, true, true);
        start(TaxiActivity.class, new Intent(app, TaxiActivity.class).putExtra("idTaxi", "t1"));
        // A taxi with no drivers pointing at it shows the empty-list toast.
        assertEquals(text(R.string.error_taxistas_vacio), toast());
    }

    @Test
    public void taxistaLlamarFavoritoValorarYPedir() {
        String uid = cliente("ana@correo.es", "secreta1", true);
        buscado();
        taxi("t1", 40.42, -3.70, true, true, true);
        // Driver id xt1 matches the idTaxistaActivo that taxi writes for t1, so this driver is the
        // taxi's active one.
        taxista("xt1", "t1", "Luis", true);
        TaxiActivity taxi = start(TaxiActivity.class, new Intent(app, TaxiActivity.class).putExtra("idTaxi", "t1"));
        fila(taxi.findViewById(R.id.recyclerView), 0).performClick();
        TaxistaActivity pantalla = follow(TaxistaActivity.class);
        View v = pantalla.getWindow().getDecorView();
        assertEquals("Luis Pérez", texto(v, R.id.txtNombre));
        assertEquals("12345678Z", texto(v, R.id.txtDNI));
        assertEquals("911000xt1", texto(v, R.id.txtTelefono));
        assertEquals(R.drawable.background_circle_ok, shadowOf(v.findViewById(R.id.imgTaxista).getBackground()).getCreatedFromResId());
        assertEquals(4.5f, (float) ReflectionHelpers.getField(v.findViewById(R.id.rbValoracionTaxista), "rating"), 0);

        v.findViewById(R.id.btnLlamar).performClick();
        Intent llamada = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        // The call button starts a dial intent carrying the driver's telefonoApp; ACTION_DIAL only
        // opens the dialler and needs no phone permission.
        assertEquals("tel:911000xt1", llamada.getDataString());

        // The favourite button toggles: the first click stores true under this uid in the driver's
        // clientes, and the second click removes it.
        v.findViewById(R.id.btnFavorito).performClick();
        idle();
        assertEquals(true, valor("taxistas/xt1/clientes/" + uid));
        v.findViewById(R.id.btnFavorito).performClick();
        idle();
        assertNull(valor("taxistas/xt1/clientes/" + uid));

        // the user taps the fourth of five stars: the average of 5, 4 and 4 is 4.33
        View estrellas = v.findViewById(R.id.rbMiValoracion);
        // A bar must be laid out before it can take a touch: 500 px across five stars gives 100 px
        // per star, so a touch at x 350 lands in the fourth star.
        estrellas.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        estrellas.layout(0, 0, 500, 100);
        estrellas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 50, 0));
        estrellas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 50, 0));
        idle();
        // The user's own vote is stored as 4.0, and the average is rewritten from all three votes:
        // (5 + 4 + 4) / 3 = 4.333, kept to two decimals as 4.33.
        assertEquals(4.0, valor("taxistas/xt1/valoraciones/" + uid));
        assertEquals(4.33, valor("taxistas/xt1/valoracion"));

        assertEquals(View.VISIBLE, v.findViewById(R.id.btnPedirTaxi).getVisibility());
        v.findViewById(R.id.btnPedirTaxi).performClick();
        idle();
        Map<String, Object> carrera = unicaCarrera();
        assertEquals(1L, carrera.get("idEstadoCarrera"));
        // A request made from the driver screen stores the driver's full name on the ride.
        assertEquals("Luis Pérez", carrera.get("taxista"));
        follow(MapaActivity.class);
    }

    @Test
    public void favoritosDesdeElMenuAvisanSiNoHayYSiguenAlServidor() {
        String uid = cliente("ana@correo.es", "secreta1", true);
        // Neither driver lists this client yet, and x2 lists only another client, so the
        // favourites list opens empty and shows its toast.
        taxista("x1", "t1", "Luis", true);
        taxista("x2", "t1", "Eva", true);
        db("taxistas/x2/clientes/otro").setValue(true);
        start(MapaActivity.class).findViewById(R.id.btn_menu_favoritos).performClick();
        TaxistasFavoritosActivity favoritos = follow(TaxistasFavoritosActivity.class);
        assertEquals(text(R.string.error_taxistas_vacio), toast());
        // The client is added to x1 after the screen is already open and the row must appear
        // without reopening it.
        db("taxistas/x1/clientes/" + uid).setValue(true);
        idle();
        RecyclerView lista = favoritos.findViewById(R.id.recyclerView);
        assertEquals(1, lista.getAdapter().getItemCount());
        View luis = fila(lista, 0);
        assertEquals("Luis Pérez", texto(luis, R.id.txtNombre));
        luis.performClick();
        assertEquals("x1", follow(TaxistaActivity.class).getIntent().getStringExtra("idTaxista"));
    }

    @Test
    public void taxistasCercanosUnaVezAunqueCambienOSeVuelva() {
        cliente("ana@correo.es", "secreta1", true);
        taxi("t1", 40.42, -3.70, true, true, true);
        taxi("t2", 40.45, -3.70, true, false, true);
        taxi("t3", 39.86, -4.02, true, true, true);   // a más de 50 km
        taxista("x1", "t1", "Luis", true);
        taxista("x2", "t1", "Eva", false);
        taxista("x3", "t2", "Juan", false);
        taxista("x4", "t3", "Rosa", true);
        MapaActivity mapa = start(MapaActivity.class);
        ubicacion(40.4168, -3.7038);
        mapa.findViewById(R.id.btn_menu_valoracion).performClick();
        Intent abrir = shadowOf(app).getNextStartedActivity();
        assertEquals(TaxistasValoracion2Activity.class.getName(), abrir.getComponent().getClassName());
        // Building the screen by hand from the started intent keeps the controller for the
        // lifecycle steps below.
        ActivityController<TaxistasValoracion2Activity> pantalla = Robolectric.buildActivity(TaxistasValoracion2Activity.class, abrir).setup();
        idle();
        RecyclerView lista = pantalla.get().findViewById(R.id.recyclerView);
        // Three rows: x1 and x2 of t1 and x3 of t2, even though t2 is busy, while x4 drops out
        // because t3 is over 50 km away. buscado is not called here, so the area comes from the
        // location set by ubicacion.
        assertEquals(3, lista.getAdapter().getItemCount());
        // the driver's record changes while the list is open
        db("taxistas/x1/telefonoApp").setValue("699000111");
        idle();
        // A change to a listed driver's record updates that driver in place instead of adding a
        // row.
        assertEquals(3, lista.getAdapter().getItemCount());
        // leaving and coming back, then another change
        pantalla.pause().stop().restart().start().resume();
        idle();
        db("taxistas/x1/telefonoApp").setValue("699000222");
        idle();
        // After a full stop and restart, another change still leaves three rows, with nothing
        // duplicated.
        assertEquals(3, lista.getAdapter().getItemCount());
        // taxi t1 drives out of the area: its drivers leave the list
        new GeoFire(db("taxisLocalizaciones")).setLocation("t1", new GeoLocation(39.0, -5.0), (k, e) -> { });
        idle();
        // Moving t1's GeoFire entry out of range removes both of its drivers, leaving only x3.
        assertEquals(1, lista.getAdapter().getItemCount());
        // the one left loses its rating and becomes free: no old rating or ring stays on its row
        db("taxistas/x3/valoracion").removeValue();
        db("taxistas/x3/libre").setValue(true);
        idle();
        // Once valoracion is removed, the bar must read 0 instead of keeping the 4.5 the row
        // showed before; libre turning true switches the ring to ok.
        assertEquals(0f, (float) ReflectionHelpers.getField(fila(lista, 0).findViewById(R.id.ratingBar), "rating"), 0);
        assertEquals(R.drawable.background_circle_ok, anillo(fila(lista, 0)));
        View primera = fila(lista, 0);
        tocar(lista, primera);
        // The remaining driver is read from the adapter rather than assumed, and the row's name
        // and the opened screen's extra are checked against it.
        Taxistas enLista = ((TaxistasAdapter) lista.getAdapter()).getItem(0);
        assertEquals(enLista.nombre + " Pérez", texto(primera, R.id.txtNombre));
        assertEquals(enLista.idTaxista, follow(TaxistaActivity.class).getIntent().getStringExtra("idTaxista"));
    }

    @Test
    public void mejorValoradosDesdeElMenuHasta50ConElMejorArriba() {
        cliente("ana@correo.es", "secreta1", true);
        // Writes 51 drivers, v0 to v50, one more than the list shows.
        for (int i = 0; i <= 50; i++) {
            Map<String, Object> t = new HashMap<>();
            t.put("nombre", "T" + i);
            t.put("apellidos", "Pérez");
            t.put("libre", true);
            // Because 7 and 51 share no factor, i * 7 % 51 takes each value from 0 to 50 exactly
            // once, so every rating from 0.0 to 5.0 in steps of 0.1 occurs once.
            t.put("valoracion", (i * 7 % 51) / 10.0);   // 0.0 .. 5.0, not in key order
            db("taxistas/v" + i).setValue(t);
        }
        MapaActivity mapa = start(MapaActivity.class);
        ((NavigationView) mapa.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_valoracion, 0);
        RecyclerView lista = follow(TaxistasValoracionActivity.class).findViewById(R.id.recyclerView);
        assertEquals(50, lista.getAdapter().getItemCount());
        // After layout, the child under the point (10, 10) is the top row.
        View arriba = maquetar(lista).findChildViewUnder(10, 10);
        assertEquals("T29 Pérez", texto(arriba, R.id.txtNombre));   // 29 * 7 % 51 = 50
        assertEquals(5.0f, (float) ReflectionHelpers.getField(arriba.findViewById(R.id.ratingBar), "rating"), 0);
    }

    // ---- datos del servidor y gestos ----

    /** The search point as MapaActivity stores it before opening a list (Madrid, Puerta del Sol). */
    private void buscado() {
        // commit writes synchronously, so the screen the test starts next already sees the search
        // point.
        app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).edit()
                .putString("latitudBuscada", "40.4168").putString("longitudBuscada", "-3.7038")
                .putString("direccionBusqueda", "Puerta del Sol").putBoolean("direccionBuscada", true).commit();
    }

    /**
     * Every label is derived from id so that tests can predict it: M-t1, Lt1 and the active driver
     * xt1. The record and the GeoFire entry are written separately. The lists follow the GeoFire
     * entry, while the request button follows the record's coordinates.
     */
    private void taxi(String id, double lat, double lng, boolean enServicio, boolean libre, boolean wifi) {
        Map<String, Object> t = new HashMap<>();
        t.put("matricula", "M-" + id);
        t.put("marca", "Seat");
        t.put("licencia", "L" + id);
        t.put("color", "Blanco");
        t.put("coordLatitud", lat);
        t.put("coordLongitud", lng);
        t.put("enServicio", enServicio);
        t.put("libre", libre);
        t.put("fWifi", wifi);
        t.put("idTaxistaActivo", "x" + id);
        db("taxis/" + id).setValue(t);
        // The completion listener does nothing; the idle that follows lets both writes land before
        // a screen starts.
        new GeoFire(db("taxisLocalizaciones")).setLocation(id, new GeoLocation(lat, lng), (k, e) -> { });
        idle();
    }

    /**
     * telefonoApp is 911000 followed by the id, and valoracion is fixed at 4.5 whatever the votes
     * are. The votes from otro1 (5.0) and otro2 (4.0) are what a new vote is averaged with. A null
     * idTaxi leaves the driver without a taxi.
     */
    private void taxista(String id, String idTaxi, String nombre, boolean libre) {
        Map<String, Object> t = new HashMap<>();
        t.put("nombre", nombre);
        t.put("apellidos", "Pérez");
        t.put("dni", "12345678Z");
        t.put("telefonoApp", "911000" + id);
        t.put("idTaxi", idTaxi);
        t.put("libre", libre);
        t.put("valoracion", 4.5);
        Map<String, Object> valoraciones = new HashMap<>();
        valoraciones.put("otro1", 5.0);
        valoraciones.put("otro2", 4.0);
        t.put("valoraciones", valoraciones);
        db("taxistas/" + id).setValue(t);
        idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> unicaCarrera() {
        Map<String, Object> carreras = (Map<String, Object>) valor("carreras");
        assertEquals(1, carreras.size());
        return (Map<String, Object>) carreras.values().iterator().next();
    }

    private static View fila(RecyclerView lista, int posicion) {
        // The position must be among the rows bound after maquetar; otherwise
        // findViewHolderForAdapterPosition returns null and reading itemView throws.
        return maquetar(lista).findViewHolderForAdapterPosition(posicion).itemView;
    }

    private static int anillo(View fila) {
        // Returns the resource id that the row's imgTaxista background was created from, which
        // tells background_circle_ok apart from background_circle_ko.
        return shadowOf(fila.findViewById(R.id.imgTaxista).getBackground()).getCreatedFromResId();
    }

    /** A single tap on the row, as the finger gives it to the list. */
    private static void tocar(RecyclerView lista, View fila) {
        // Aims at the centre of the row, using getX and getY, which are measured from the list
        // that holds the row.
        toque(lista, fila.getX() + fila.getWidth() / 2f, fila.getY() + fila.getHeight() / 2f);
    }
}
