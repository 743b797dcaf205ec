/*
 * Static helpers with no shared state except a precompiled e-mail Pattern and one OkHttpClient,
 * created lazily and reused. Most of them are thin wrappers over Android services or resources.
 * The loading-dialog pair expects the caller to keep the AlertDialog that mostrarCargando returns
 * and pass it back to both mostrarCargando and ocultarCargando. getTimePoints is the only
 * asynchronous helper: it returns at once and updates its TextView later on the main thread.
 */
package es.velravik.ctaxi.Utilidades;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Static helpers shared by the screens: toasts, the loading dialog, keyboard, connectivity, e-mail
 * check, backgrounds, distances and times, dates and dp conversion.
 */
public class Utilidades {
    /**
     * The pattern is compiled once at class load. validarEmail uses matches, so the whole string
     * must fit the pattern, not just a part of it.
     */
    private static final Pattern EMAIL = Pattern.compile(Constantes.PATTERN_EMAIL);
    /**
     * Created on the first getTimePoints call and reused by later ones, so they share one client.
     */
    private static OkHttpClient client;

    public static void mostrarToast(Context context, String mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a non-cancelable loading dialog and returns it. A dialog that is already showing is
     * returned as it is, so repeated calls do not stack dialogs.
     */
    public static AlertDialog mostrarCargando(Context context, AlertDialog alert) {
        if (alert != null && alert.isShowing()) return alert;

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // Converts 24 dp of padding to pixels, for example 72 px at density 3.
        int padding = pxAdp(context, 24);
        progressBar.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses the dialog; null or an already hidden dialog is fine.
     */
    public static void ocultarCargando(AlertDialog alert) {
        if (alert != null && alert.isShowing()) alert.dismiss();
    }

    public static void ocultarTeclado(Activity activity, View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token; flags 0 hide the keyboard whether it was opened implicitly
        // or explicitly.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the system gives no connectivity service, the device counts as offline.
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or a network that exists but is not yet connected, returns false.
        return info != null && info.isConnected();
    }

    public static boolean validarEmail(String email) {
        // The null check comes first because the matcher would throw on null.
        return email != null && EMAIL.matcher(email).matches();
    }

    public static void cambiarColorFondo(Context context, View view, int colorRes) {
        // colorRes must be a color resource id, not an ARGB value; ContextCompat.getColor resolves
        // it to the actual color.
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    public static void cambiarImagenFondo(Context context, View view, int drawableRes) {
        view.setBackground(ContextCompat.getDrawable(context, drawableRes));
    }

    /**
     * Straight-line distance between the two points in kilometres.
     */
    public static float calcularDistancia(LatLng origen, LatLng destino) {
        float[] metros = new float[1];
        Location.distanceBetween(origen.latitude, origen.longitude, destino.latitude, destino.longitude, metros);
        // distanceBetween writes metres into the first array slot, and dividing by 1000 gives
        // kilometres: 5004 m becomes 5.004.
        return metros[0] / 1000F;
    }

    /**
     * Asks the Distance Matrix web service (same request as DistanceIntentService) off the main
     * thread, and writes "<distance> - <duration>" into the TextView on the main thread. On failure
     * the TextView keeps its text.
     */
    public static void getTimePoints(LatLng origen, LatLng destino, final TextView textView) {
        // Any null input returns without sending a request and leaves the TextView unchanged.
        if (origen == null || destino == null || textView == null) return;

        String o = "origins=" + origen.latitude + "," + origen.longitude;
        String d = "destinations=" + destino.latitude + "," + destino.longitude;
        // Coordinates use Double's default text form, for example origins=39.753,-0.225. The
        // answer is requested for driving, in Spanish and in metric units.
        String params = o + "&" + d + "&mode=driving&language=es&units=metric";
        String url = Constantes.URL_MAPS_API + "distancematrix/json?key=YOUR_API_KEY&" + params;

        if (client == null) client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the call on OkHttp's own worker thread
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(Constantes.TAG, "getTimePoints: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject respuesta = new JSONObject(response.body().string());
                    // Only the first element of the first row is read, which is the single origin
                    // paired with the single destination. A missing key or an empty array throws
                    // and is caught and logged below.
                    JSONObject element = respuesta.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0);
                    String distancia = element.getJSONObject("distance").get("text").toString();
                    String duracion = element.getJSONObject("duration").get("text").toString();
                    final String texto = distancia + " - " + duracion;
                    // The callback runs on an OkHttp worker thread, and views may only be changed
                    // on the main thread, so the text is posted through a Handler on the main
                    // looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(texto);
                        }
                    });
                } catch (Exception exc) {
                    Log.e(Constantes.TAG, "getTimePoints: " + exc.getMessage());
                } finally {
                    // Closing in finally releases the response on every path, a parse error
                    // included.
                    response.close();
                }
            }
        });
    }

    /**
     * Date and time as dd/MM/yyyy HH:mm; null gives an empty string.
     */
    public static String getDate(Long millis) {
        if (millis == null) return "";
        // A new SimpleDateFormat is made on each call because instances are not thread-safe.
        // Output follows the device's default time zone and locale.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Time between the two instants, e.g. "1 h 05 min" or "12 min"; either null gives an empty
     * string.
     */
    public static String duracion(Long inicio, Long fin) {
        if (inicio == null || fin == null) return "";
        // A negative span counts as zero, and leftover seconds are truncated: 59,999 ms gives 0
        // min.
        long minutos = Math.max(0, fin - inicio) / 60000;
        // 3,900,000 ms is 65 minutes, which prints as 1 h 05 min; %02d pads the remaining minutes
        // to two digits.
        if (minutos >= 60) return String.format(Locale.getDefault(), "%d h %02d min", minutos / 60, minutos % 60);
        return minutos + " min";
    }

    public static int pxAdp(Context context, int dp) {
        // The result is dp times display density, rounded to the nearest pixel: 24 dp at density
        // 2.625 is 63 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
