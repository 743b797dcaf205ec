/*
 * Runs each request on the IntentService worker thread. It reads a ResultReceiver and two LatLng
 * extras and asks the Maps distance matrix web endpoint for a driving route between them. It
 * parses the distance text, the duration text and the distance in metres from the JSON reply, then
 * sends them back through the receiver with a success or failure code.
 */
package es.velravik.ctaxi.Servicios;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import es.velravik.ctaxi.Utilidades.Constantes;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class DistanceIntentService extends IntentService{
    private int resultCode;
    /**
     * These are the values sent when the request or parsing fails before it assigns them.
     */
    private String distancia = "";
    private String duracion = "";
    private Double metros = 0.0;

    protected ResultReceiver mReceiver;
    protected LatLng mOrigen, mDestino;

    public DistanceIntentService() {
        super("DistanceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        mReceiver = intent.getParcelableExtra(Constantes.RECEIVER);

        mOrigen = intent.getParcelableExtra(Constantes.DISTANCIA_ORIGEN);
        mDestino = intent.getParcelableExtra(Constantes.DISTANCIA_DESTINO);

        // The coordinates are joined as plain doubles, for example an origin of 39.98, -0.05 gives
        // "origins=39.98,-0.05".
        String o = "origins="+mOrigen.latitude+","+mOrigen.longitude;
        String d = "destinations="+mDestino.latitude+","+mDestino.longitude;
        String params = o+"&"+d+"&mode=driving&language=es&units=metric";
        String url = Constantes.URL_MAPS_API + "distancematrix/json?key=YOUR_API_KEY&" + params;

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();

        try {
            Response response = client.newCall(request).execute();
            JSONObject respuesta = new JSONObject(response.body().string());
            // One origin and one destination give a matrix with one row holding one element, so
            // the first of each is read.
            distancia = respuesta.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").get("text").toString();
            duracion = respuesta.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("duration").get("text").toString();
            // The "value" field is numeric, and toString plus parseDouble turns it into a Double.
            metros = Double.parseDouble(respuesta.getJSONArray("rows").getJSONObject(0).getJSONArray("elements").getJSONObject(0).getJSONObject("distance").get("value").toString());
            resultCode = Constantes.SUCCESS_RESULT;
        } catch (Exception exc) {
            // Any failure sets FAILURE_RESULT, including a network error, a missing key or an
            // element without a distance object. The inner try guards only the logging call.
            try {
                Log.e(Constantes.TAG, exc.getMessage());
            } catch (Exception excs) {
                excs.printStackTrace();
                resultCode = Constantes.FAILURE_RESULT;
            }
            resultCode = Constantes.FAILURE_RESULT;
        }

        // The three values are bundled under the RESULT_ keys from Constantes, whatever the result
        // code.
        Bundle bundle = new Bundle();
        bundle.putString(Constantes.RESULT_DISTANCIA, distancia);
        bundle.putString(Constantes.RESULT_DURACION, duracion);
        bundle.putDouble(Constantes.RESULT_METROS, metros);
        mReceiver.send(resultCode, bundle);
    }

}
