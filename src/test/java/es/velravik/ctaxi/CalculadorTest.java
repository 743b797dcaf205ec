/*
 * End-to-end tests of the fare calculator, built on AppTestBase. The @Before seeds province 12's
 * fares and two places. The main test walks CalculadorActivity through both steps, the search
 * screen and CalculadorResultadoActivity, checking each address, the distance, the duration and
 * all four fares. A second test checks that a centre picked by dragging the map survives later
 * fixes and recreation. The last checks that a postal code with no province record shows the
 * not-available text in every fare.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.PlaceData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import es.velravik.ctaxi.Servicios.DistanceIntentService;
import es.velravik.ctaxi.Servicios.FetchAddressIntentService;

/** The fare calculator: origin, destination, then distance, time and four fares of the province. */
public class CalculadorTest extends AppTestBase {

    @Before
    public void provincia() {
        Map<String, Object> p = new HashMap<>();
        p.put("nombre", "Castellón");
        p.put("banderaNormalDia", 3.5);
        p.put("tarifaNormalDia", 1.1);
        p.put("banderaNormalNoche", 4.0);
        p.put("tarifaNormalNoche", 1.3);
        p.put("banderaFestivoDia", 4.5);
        p.put("tarifaFestivoDia", 1.5);
        p.put("banderaFestivoNoche", 5.0);
        p.put("tarifaFestivoNoche", 1.7);
        // The key 12 is the province prefix of the origin's postal code 12590.
        // provinciaSinTarifasNoDisponible uses 46004, for which no provincias/46 record exists, to
        // get the other case.
        db("provincias/12").setValue(p);
        // 0.045° due south, over the province border: 5004 m, "5,0 km", 10 min at the stand-in's city speed
        PlaceData.add("Calle Mayor 1", "Almenara, España", "12590", 39.753, -0.225);
        PlaceData.add("Avenida del Mar 10", "Canet d'en Berenguer, España", "46529", 39.708, -0.225);
    }

    @Test
    public void origenYDestinoDanDistanciaYCuatroTarifas() {
        ActivityController<CalculadorActivity> mapa = Robolectric.buildActivity(CalculadorActivity.class).setup();
        idle();
        CalculadorActivity calc = mapa.get();
        TextView busqueda = calc.findViewById(R.id.txtBusqueda), pasos = calc.findViewById(R.id.txtPasos);

        // step 1: the map follows the phone and the centre's address fills the card (its postal code: 12)
        shadowOf(app).clearStartedServices();
        ubicacion(39.753, -0.225);
        runService(FetchAddressIntentService.class);
        assertEquals("Calle Mayor 1, Almenara, España", busqueda.getText().toString());
        // Pressing Siguiente then Anterior checks that the step hint changes both ways before the
        // test moves on to step 2.
        calc.findViewById(R.id.btnSiguiente).performClick();
        assertEquals(text(R.string.hint_paso_2), pasos.getText().toString());
        calc.findViewById(R.id.btnAnterior).performClick();
        assertEquals(text(R.string.hint_paso_1), pasos.getText().toString());
        calc.findViewById(R.id.btnSiguiente).performClick();

        // step 2: the destination, out of sight, found through the search card (bias, not restriction)
        calc.findViewById(R.id.cvBusqueda).performClick();
        // The map screen is paused while the search screen is on top, as on a phone, and resumed
        // after the search closes so it can take the chosen place.
        mapa.pause();
        BuscarDireccion2Activity buscar = follow(BuscarDireccion2Activity.class);
        assertEquals(text(R.string.title_buscar_direccion_paso_2), buscar.getSupportActionBar().getTitle());
        ((EditText) buscar.findViewById(R.id.autocomplete_places)).setText("avenida");
        idle();
        tocarFila(buscar.findViewById(R.id.recyclerView));
        idle();
        // isFinishing shows that the search screen closed itself once a row was chosen.
        assertTrue(buscar.isFinishing());
        mapa.resume();
        idle();
        // The chosen place moves the map centre, which starts another address lookup, run here.
        runService(FetchAddressIntentService.class);
        assertEquals("Avenida del Mar 10, Canet d'en Berenguer, España", busqueda.getText().toString());
        calc.findViewById(R.id.btnSiguiente).performClick();

        CalculadorResultadoActivity resultado = follow(CalculadorResultadoActivity.class);
        // The result screen starts DistanceIntentService when it opens. Running the service fills
        // in the distance and duration, and the fares follow from the distance.
        runService(DistanceIntentService.class);
        assertEquals("Calle Mayor 1, Almenara, España", texto(resultado, R.id.txtOrigen));
        assertEquals("Avenida del Mar 10, Canet d'en Berenguer, España", texto(resultado, R.id.txtDestino));
        assertEquals("5,0 km", texto(resultado, R.id.txtDistancia));
        assertEquals("10 min", texto(resultado, R.id.txtDuracion));
        // Each fare is the flag fall plus the per-km rate times 5.004 km, shown with two decimals:
        // 3.5 + 1.1 × 5.004 = 9.0044 → 9.00; 4.0 + 1.3 × 5.004 = 10.5052 → 10.51; 4.5 + 1.5 ×
        // 5.004 = 12.006 → 12.01; 5.0 + 1.7 × 5.004 = 13.5068 → 13.51.
        assertEquals("9.00 €", texto(resultado, R.id.txtNormal));
        assertEquals("10.51 €", texto(resultado, R.id.txtNocturno));
        assertEquals("12.01 €", texto(resultado, R.id.txtFestivo));
        assertEquals("13.51 €", texto(resultado, R.id.txtFestivoNocturno));

        resultado.findViewById(R.id.btnFinalizar).performClick();
        // Finishing must remove the searched latitude kept in the CTaxiTaxista preferences and
        // open MapaActivity.
        assertFalse(app.getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).contains("latitudCalculadorBuscada"));
        assertEquals(MapaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void elCentroQueEligeElUsuarioSeQuedaAunqueLleguenUbicacionesOGireLaPantalla() {
        ActivityController<CalculadorActivity> calc = Robolectric.buildActivity(CalculadorActivity.class).setup();
        idle();
        ubicacion(39.753, -0.225);
        // the user drags the map to choose another centre
        View v = calc.get().getSupportFragmentManager().findFragmentById(R.id.mapModel).getView();
        long t = SystemClock.uptimeMillis();
        // A drag on the map view from y 100 to 400 is a user gesture that moves the camera, so the
        // centre it leaves becomes the chosen one.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        idle();
        LatLng elegido = mapa(calc.get()).getCameraPosition().target;
        // the next fix, half a minute later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ubicacion(39.754, -0.225);
        assertEquals(elegido, mapa(calc.get()).getCameraPosition().target);
        // turned, the screen is built anew and keeps the centre it saved
        calc.recreate();
        idle();
        ubicacion(39.755, -0.225);
        assertEquals(elegido, mapa(calc.get()).getCameraPosition().target);
    }

    @Test
    public void provinciaSinTarifasNoDisponible() {
        Intent i = new Intent(app, CalculadorResultadoActivity.class)
                .putExtra("direccionOrigen", "Calle Colón 1, Valencia").putExtra("ubicacionOrigen", new LatLng(39.47, -0.376))
                .putExtra("direccionDestino", "Calle Mayor 1").putExtra("ubicacionDestino", new LatLng(39.986, -0.038))
                .putExtra("codigoPostal", "46004");
        // Postal code 46004 has no province record seeded, but the distance still comes from the
        // web server, so only the fares show the not-available text.
        CalculadorResultadoActivity resultado = start(CalculadorResultadoActivity.class, i);
        runService(DistanceIntentService.class);
        assertFalse(texto(resultado, R.id.txtDistancia).isEmpty());
        for (int id : new int[]{R.id.txtNormal, R.id.txtNocturno, R.id.txtFestivo, R.id.txtFestivoNocturno})
            assertEquals(text(R.string.hint_calculador_resultado_no_disponible), texto(resultado, id));
    }

    /** A finger tap on the first row of the list. */
    private static void tocarFila(RecyclerView lista) {
        // getChildAt(0) is the top visible row, and the tap lands at its centre in the list's own
        // coordinates, which is what the list's touch listeners see.
        View fila = lista.getChildAt(0);
        toque(lista, fila.getX() + fila.getWidth() / 2f, fila.getY() + fila.getHeight() / 2f);
    }
}
