/*
 * Checks Utilidades' date and duration texts and its distance in kilometres. It also checks how
 * the app's RatingBar marks a change as made by the user or by code.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import es.velravik.ctaxi.Utilidades.RatingBar;
import es.velravik.ctaxi.Utilidades.Utilidades;

/** The rules of the own helpers that the screens rest on. */
public class UtilidadesTest extends AppTestBase {

    @Test
    public void duracionYFechaDeCarreraNoIniciada() {
        // A null time on either side gives an empty text. From an hour up, minutes are padded to
        // two digits, so 65 minutes reads "1 h 05 min".
        assertEquals("", Utilidades.getDate(null));
        assertEquals("", Utilidades.duracion(null, 1_000_000L));
        assertEquals("", Utilidades.duracion(1_000_000L, null));
        assertEquals("12 min", Utilidades.duracion(0L, 12 * 60_000L));
        assertEquals("1 h 05 min", Utilidades.duracion(0L, 65 * 60_000L));
    }

    @Test
    public void distanciaEnKilometros() {
        // half a degree of latitude: about 55.5 km, beyond the 50 km that TaxiActivity allows
        assertEquals(55.5, Utilidades.calcularDistancia(new LatLng(40.0, -3.7), new LatLng(40.5, -3.7)), 0.2);
    }

    @Test
    public void estrellaPulsadaEsDelUsuarioYSetRatingNo() {
        RatingBar estrellas = new RatingBar(app, null);
        List<String> avisos = new ArrayList<>();
        estrellas.setOnRatingBarChangeListener((rb, rating, fromUser) -> avisos.add(rating + " " + fromUser));
        // Measure and layout give the bar its 500 px width; without them a touch has no position
        // along the bar to turn into a rating.
        estrellas.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        estrellas.layout(0, 0, 500, 100);

        estrellas.setRating(3);
        long t = SystemClock.uptimeMillis();
        // The press at x = 350 of 500 px is expected to pick the fourth star. setRating is
        // expected to report fromUser false, and the touch true.
        estrellas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 50, 0));
        estrellas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 350, 50, 0));
        assertEquals(List.of("3.0 false", "4.0 true"), avisos);
    }
}
