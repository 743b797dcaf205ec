/*
 * Tests the main map screen with taxis and places seeded around a fixed user position. The tests
 * cover marker filtering and live updates, the taxi card with its pickup estimate, and the address
 * search that recentres the map. They also cover the filters saved between screens, the search bar
 * toggles, and every menu and drawer entry. The shared field holds the map's controller, so tests
 * can pause, stop and restart the map while another screen is in front, as the real system would.
 * The helpers open the next started screen with its intent, seed a driver, read a view's
 * background resource id and touch a list row.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.libraries.places.api.PlaceData;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.velravik.ctaxi.Servicios.FetchAddressIntentService;

/** The map: taxis around the user, the taxi card, the address search, the filters, bars and drawer. */
public class MapaTest extends AppTestBase {
    /**
     * The user's position. Taxis are placed as small offsets from it.
     */
    private static final double LAT = 39.9864, LNG = -0.0513;
    /**
     * T1 and T2 sit 0.002° north and south of the user. At about 111 km per degree of latitude
     * that is about 222 m, the distance the taxi card shows.
     */
    private static final LatLng USUARIO = new LatLng(LAT, LNG), T1 = new LatLng(LAT + 0.002, LNG), T2 = new LatLng(LAT - 0.002, LNG);
    /**
     * Set by abrirMapa and reused by tests that pause, stop or restart the map.
     */
    private ActivityController<MapaActivity> mapa;

    @Test
    public void muestraLosTaxisLibresCercanosYLaDireccionDelCentro() {
        cliente("ana@correo.es", "secreta1", true);
        PlaceData.add("Calle Mayor 1", "Castellón de la Plana", "12001", LAT, LNG + 0.0005);
        // By the inline notes below, the fourth argument means in service and the fifth means
        // free; a null driver means no active driver.
        taxi("t1", T1, "x1", true, true);
        taxi("t2", T2, "x1", false, true);                          // fuera de servicio
        taxi("t3", new LatLng(LAT, LNG + 0.002), "x1", true, false); // ocupado
        taxi("t4", new LatLng(LAT, LNG - 0.002), null, true, true);  // sin taxista
        // 0.6° of latitude × about 111 km ≈ 66 km, too far to appear.
        taxi("t5", new LatLng(LAT + 0.6, LNG), "x1", true, true);    // a 66 km
        MapaActivity m = abrirMapa();
        // Before a location is known, the map warns with this toast.
        assertEquals(text(R.string.error_ubicacion), toast());

        ubicacion(LAT, LNG);
        assertEquals(USUARIO, mapa(m).getCameraPosition().target);
        // Only T1 passes every rule: free, in service, with a driver, and near. The user's own
        // marker comes first.
        assertEquals(Arrays.asList(USUARIO, T1), marcadores(m));
        runService(FetchAddressIntentService.class);
        // The reverse lookup picks the seeded place about 0.0005° east of the centre.
        assertTrue(texto(m, R.id.txtBusqueda).startsWith("Calle Mayor 1"));

        // A change to one taxi's flag must remove and then restore its marker live, without
        // reopening the map.
        db("taxis/t1/enServicio").setValue(false);
        idle();
        assertEquals(Arrays.asList(USUARIO), marcadores(m));
        db("taxis/t1/enServicio").setValue(true);
        idle();
        assertEquals(Arrays.asList(USUARIO, T1), marcadores(m));
        // Moving t1's stored location 66 km away must also drop its marker.
        new GeoFire(db("taxisLocalizaciones")).setLocation("t1", new GeoLocation(LAT + 0.6, LNG), (k, e) -> { });
        idle();
        assertEquals(Arrays.asList(USUARIO), marcadores(m));
    }

    @Test
    public void tocarUnTaxiMuestraSuTaxistaYElTiempoHastaLaRecogida() throws Exception {
        cliente("ana@correo.es", "secreta1", true);
        taxi("t1", T1, "x1", true, true);
        taxista("x1");
        MapaActivity m = abrirMapa();
        ubicacion(LAT, LNG);

        // Touching T1's marker opens the card for its driver x1.
        tocar(m, T1);
        // la respuesta llega por la red: se espera en tiempo real, sin adelantar el reloj
        hasta(() -> !texto(m, R.id.txtDistanciaTaxi).isEmpty());
        assertEquals(View.VISIBLE, m.findViewById(R.id.capaInfoTaxista).getVisibility());
        assertEquals("Luis Pérez", texto(m, R.id.txtNombreTaxista));
        assertEquals("1234ABC / Seat", texto(m, R.id.txtInfoTaxista));
        // The app's own RatingBar keeps its value in a private field, read here by reflection.
        java.lang.reflect.Field rating = es.velravik.ctaxi.Utilidades.RatingBar.class.getDeclaredField("rating");
        rating.setAccessible(true);
        assertEquals(4.5f, rating.get(m.findViewById(R.id.ratingBarTaxista)));
        // 222 m is the 0.002° offset of T1 from the user; the pickup estimate is 1 min.
        assertEquals("222 m - 1 min", texto(m, R.id.txtDistanciaTaxi));
    }

    @Test
    public void laDireccionBuscadaCentraElMapaYBuscaAlli() {
        cliente("ana@correo.es", "secreta1", true);
        LatLng plaza = new LatLng(LAT + 0.003, LNG + 0.002);
        PlaceData.add("Calle Mayor 1", "Castellón de la Plana", "12001", LAT, LNG + 0.0005);
        PlaceData.add("Plaza Mayor 3", "Castellón de la Plana", "12001", plaza.latitude, plaza.longitude);
        PlaceData.add("Plaza Mayor 9", "Valencia", "46001", 39.47, -0.37);
        MapaActivity m = abrirMapa();
        ubicacion(LAT, LNG);
        runService(FetchAddressIntentService.class);

        m.findViewById(R.id.cvBusqueda).performClick();
        // The map is paused and stopped while the search screen is in front, and restarted below
        // so it can pick up the chosen address.
        mapa.pause().stop();
        ActivityController<BuscarDireccion2Activity> b = abrir(BuscarDireccion2Activity.class);
        RecyclerView lista = b.get().findViewById(R.id.recyclerView);
        ((EditText) b.get().findViewById(R.id.autocomplete_places)).setText("mayor");
        idle();
        assertEquals(2, lista.getAdapter().getItemCount()); // la de Valencia queda fuera del mapa
        // The cross clears the query, and with it the results.
        b.get().findViewById(R.id.crossx).performClick();
        idle();
        assertEquals(0, lista.getAdapter().getItemCount());
        ((EditText) b.get().findViewById(R.id.autocomplete_places)).setText("plaza");
        idle();
        // "plaza" matches Plaza Mayor 3 and Plaza Mayor 9, but the Valencia one lies outside the
        // map, so Plaza Mayor 3 is first.
        assertEquals("Plaza Mayor 3", ((TextView) lista.getChildAt(0).findViewById(R.id.txtDireccion)).getText().toString());
        // The row is touched rather than clicked. Choosing it finishes the search screen.
        tocarFila(lista, 0);
        assertTrue(b.get().isFinishing());

        mapa.restart().resume();
        idle();
        // On return the camera centres on the chosen place and a marker is placed there.
        assertEquals(plaza, mapa(m).getCameraPosition().target);
        assertTrue(marcadores(m).contains(plaza));
        runService(FetchAddressIntentService.class);
        assertTrue(texto(m, R.id.txtBusqueda).startsWith("Plaza Mayor 3"));
    }

    @Test
    public void losFiltrosSeGuardanYSeAplicanEnElMapaYLaLista() {
        cliente("ana@correo.es", "secreta1", true);
        taxi("t1", T1, "x1", true, true);
        taxi("t2", T2, "x1", true, true);
        // Both taxis have wifi, but only t1 seats 5, so requiring wifi and 5 passengers keeps t1
        // alone.
        db("taxis/t1/fWifi").setValue(true);
        db("taxis/t1/fPasajeros").setValue(5);
        db("taxis/t2/fWifi").setValue(true);
        db("taxis/t2/fPasajeros").setValue(4);
        MapaActivity m = abrirMapa();
        ubicacion(LAT, LNG);
        // With no filter set, the filters button shows ic_configuracion.
        assertEquals(R.mipmap.ic_configuracion, fondo(m.findViewById(R.id.btnFiltros)));

        m.findViewById(R.id.btnFiltros).performClick();
        mapa.pause().stop();
        ActivityController<FiltrosActivity> f = abrir(FiltrosActivity.class);
        f.get().findViewById(R.id.btnWifi).performClick();
        ((NumberPicker) f.get().findViewById(R.id.npPasajeros)).setValue(5);
        // The filters screen is fully closed before the map resumes, so the choices are in place
        // when the map reapplies them.
        f.pause().stop().destroy();
        mapa.restart().resume();
        idle();
        // With filters active, the button switches to ic_no_configuracion and only T1 remains.
        assertEquals(R.mipmap.ic_no_configuracion, fondo(m.findViewById(R.id.btnFiltros)));
        assertEquals(Arrays.asList(T1), marcadores(m));

        m.findViewById(R.id.btnFiltros).performClick();
        f = abrir(FiltrosActivity.class);
        // Reopening the filters must show the saved choices: wifi on, pets off, 5 passengers.
        assertEquals(R.mipmap.ic_wifi, fondo(f.get().findViewById(R.id.btnWifi)));
        assertEquals(R.mipmap.ic_no_mascotas, fondo(f.get().findViewById(R.id.btnMascotas)));
        assertEquals(5, ((NumberPicker) f.get().findViewById(R.id.npPasajeros)).getValue());
        f.pause().stop().destroy();
        m.findViewById(R.id.btnBuscar).performClick();
        RecyclerView lista = follow(TaxisCercanosActivity.class).findViewById(R.id.recyclerView);
        // The nearby-taxis list applies the same saved filters, so it too holds only t1.
        assertEquals(1, lista.getAdapter().getItemCount());
    }

    @Test
    public void lasBarrasYCadaEntradaDelMenuLateral() {
        cliente("ana@correo.es", "secreta1", true);
        MapaActivity m = abrirMapa();
        View barra = m.findViewById(R.id.cvBusqueda);
        // The close button hides the search bar, and btnVer toggles it back and forth.
        m.findViewById(R.id.btnCerrarBusqueda).performClick();
        assertEquals(View.GONE, barra.getVisibility());
        m.findViewById(R.id.btnVer).performClick();
        assertEquals(View.VISIBLE, barra.getVisibility());
        m.findViewById(R.id.btnVer).performClick();
        assertEquals(View.GONE, barra.getVisibility());

        m.findViewById(R.id.btn_menu_reserva).performClick();
        // The booking button opens the booking page in a browser view.
        assertEquals(Uri.parse("http://www.reservas.example/reservar/"), shadowOf(app).getNextStartedActivity().getData());
        NavigationView nav = m.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_anticipada, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Each menu button paired with the screen it must open. The rating button leads to
        // TaxistasValoracion2Activity while the drawer's rating entry leads to
        // TaxistasValoracionActivity.
        Object[][] entradas = {
                {R.id.btn_menu_perfil, PerfilActivity.class}, {R.id.btn_menu_historial, HistorialActivity.class},
                {R.id.btn_menu_taxis_cercanos, TaxisCercanosActivity.class}, {R.id.btn_menu_favoritos, TaxistasFavoritosActivity.class},
                {R.id.btn_menu_valoracion, TaxistasValoracion2Activity.class}, {R.id.btn_menu_calculo, CalculadorActivity.class}};
        for (Object[] e : entradas) {
            m.findViewById((Integer) e[0]).performClick();
            // The cast is unchecked; each pair must hold an activity class.
            follow((Class<? extends Activity>) e[1]);
        }
        Object[][] nav_items = {
                {R.id.nav_perfil, PerfilActivity.class}, {R.id.nav_historial, HistorialActivity.class},
                {R.id.nav_taxis_cercanos, TaxisCercanosActivity.class}, {R.id.nav_taxistas_favoritos, TaxistasFavoritosActivity.class},
                {R.id.nav_valoracion, TaxistasValoracionActivity.class}, {R.id.nav_calculadora, CalculadorActivity.class},
                {R.id.nav_logout, LoginActivity.class}};
        // Logging out from the drawer must land on the login screen.
        for (Object[] e : nav_items) {
            nav.getMenu().performIdentifierAction((Integer) e[0], 0);
            follow((Class<? extends Activity>) e[1]);
        }
    }

    // --- ayudas ---

    private MapaActivity abrirMapa() {
        // setup runs create, start and resume, and idle then lets the first data callbacks arrive.
        mapa = Robolectric.buildActivity(MapaActivity.class).setup();
        idle();
        return mapa.get();
    }

    /** La pantalla que la anterior abrió, con su controlador para dejarla luego. */
    private <T extends Activity> ActivityController<T> abrir(Class<T> screen) {
        // Consumes the next activity started through the application; it must be the expected
        // screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Built from the started intent itself, so the new screen receives its caller's extras.
        ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
        idle();
        return c;
    }

    private void taxista(String id) {
        Map<String, Object> t = new HashMap<>();
        t.put("nombre", "Luis");
        t.put("apellidos", "Pérez");
        t.put("valoracion", 4.5);
        t.put("foto", "");
        db("taxistas/" + id).setValue(t);
        idle();
    }

    private static int fondo(View v) {
        // The id of the resource the background drawable was created from, so icons can be
        // compared as R.mipmap ids.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static void tocarFila(RecyclerView lista, int posicion) {
        // The row must already be laid out, or findViewByPosition returns null. The touch lands on
        // the row's centre, taken from its bounds within the list.
        View fila = lista.getLayoutManager().findViewByPosition(posicion);
        toque(lista, fila.getLeft() + fila.getWidth() / 2f, fila.getTop() + fila.getHeight() / 2f);
    }

}
