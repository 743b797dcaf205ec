/*
 * Receives Firebase Cloud Messaging events. A new registration token is saved in shared
 * preferences. A message with a notification payload has its title and body copied into fields and
 * shown as a system notification that opens MapaActivity.
 */
package es.velravik.ctaxi.Servicios;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.velravik.ctaxi.MapaActivity;
import es.velravik.ctaxi.R;
import es.velravik.ctaxi.Utilidades.Constantes;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These fields pass values from onMessageReceived to mostrarNotificacion, so they must be set
     * before that call.
     */
    String idEstadoCarrera,title,body;
    Uri sound;

    @Override
    public void onNewToken(String token) {
        // The file name equals Constantes.TAG, so the token lives in the same preferences file
        // that LocationManager uses for its stored location.
        getSharedPreferences("CTaxiTaxista", MODE_PRIVATE).edit().putString("tokenGCM", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try{
            // Data-only messages have no notification payload, so getNotification() returns null
            // and the catch ends handling without showing anything.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
            Log.d(Constantes.TAG, "PUSH: title->"+title+" - body->"+body);
            sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mostrarNotificacion();
        }catch(Exception exc){
            Log.d(Constantes.TAG, "PUSH: not shown: " + exc);
        }
    }


    private void mostrarNotificacion(){
        Intent intent = new Intent(this, MapaActivity.class);
        // NEW_TASK together with CLEAR_TASK opens MapaActivity as the only activity of a fresh
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSound(sound)
                .setSmallIcon(R.drawable.ic_human_greeting_white)
                .setContentTitle(title)
                .setContentText(body)
                .setLights(Color.YELLOW, 3000, 3000)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each new push replaces the previous notification instead of
        // stacking.
        manager.notify(0,builder.build());
    }


}
