/*
 * Shows the summary of one finished ride and records the client's payment answer on it. The ride
 * id arrives as an intent extra, and onCreate opens a live listener on carreras/<id> that fills
 * origin, destination, duration and cost and keeps carrera current; onDestroy removes that
 * listener. Both buttons first require a connection. pagoConforme saves at once, while
 * pagoIncidencia first asks for a text of at least five characters and stores it in the incidencia
 * field. guardarCarrera then merges the same four keys into the ride and finishes the screen on
 * success.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Carreras;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.HashMap;

/**
 * - pago conforme: se cambiará a 6 (FIN) el estatus de la carrera
 * - pago incidencia: se cambiará a 6 (FIN) el estatus de la carrera, con el motivo de la incidencia
 */

public class PagoActivity extends AppCompatActivity {

    // Firebase
    private FirebaseDatabase mDataBase;
    /**
     * Kept so that onDestroy can remove carreraListener from the same location.
     */
    private DatabaseReference mDatabaseReferenceCarrera;
    private ValueEventListener carreraListener;
    private String idCarrera;
    /**
     * Latest ride value delivered by the listener. guardarCarrera reads idTaxi from it, so a save
     * needs at least one delivered snapshot.
     */
    private Carreras carrera;

    // Views
    private TextView txtOrigen, txtDestino, txtDuracion, txtCoste;
    private Button btnPagoConforme, btnPagoIncidencia;
    private AlertDialog alert;
    /**
     * Sent as incidenciaCliente by guardarCarrera; the empty default is the value a plain payment
     * sends.
     */
    private String incidencia = "";
    private String tokenGCM;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pago);

        mDataBase = FirebaseDatabase.getInstance();

        // Obtener el "token" del GCM
        SharedPreferences pref = getSharedPreferences("CTaxiTaxista",  Context.MODE_PRIVATE);
        // Defaults to an empty string when no token has been stored; guardarCarrera writes the
        // value into the ride as tokenCliente.
        tokenGCM = pref.getString("tokenGCM", "");



        // Shown until the first snapshot or a cancellation arrives, since both callbacks hide it.
        alert = Utilidades.mostrarCargando(this, alert);


        // The listener path below is built from this id.
        idCarrera = getIntent().getStringExtra(Constantes.IDCARRERA);

        txtOrigen = findViewById(R.id.txtOrigen);
        txtDestino = findViewById(R.id.txtDestino);
        txtDuracion = findViewById(R.id.txtDuracion);
        txtCoste = findViewById(R.id.txtCoste);

        btnPagoConforme = findViewById(R.id.btnPagoConforme);
        btnPagoConforme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pagoConforme();
            }
        });

        btnPagoIncidencia = findViewById(R.id.btnPagoIncidencia);
        btnPagoIncidencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pagoIncidencia();
            }
        });

        mDatabaseReferenceCarrera = mDataBase.getReference().child("carreras").child(idCarrera);
        // Inicia la escucha del estado de la carrera
        carreraListener = mDatabaseReferenceCarrera.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                carrera = dataSnapshot.getValue(Carreras.class);
                // A ride that is gone has nothing left to pay.
                if (carrera == null) {
                    Utilidades.ocultarCargando(alert);
                    finish();
                    return;
                }

                // Each view is set only when its field is present, so a ride lacking a value keeps
                // the layout's default text.
                if (carrera.calleRecogida != null) {
                    txtOrigen.setText(carrera.calleRecogida);
                }

                if (carrera.calleFinCarrera != null) {
                    txtDestino.setText(carrera.calleFinCarrera);
                }

                if (carrera.fechaInicio != null && carrera.fechaFin != null) {
                    txtDuracion.setText(Utilidades.duracion(carrera.fechaInicio, carrera.fechaFin));
                }

                if (carrera.coste != null) {
                    // String.format uses the default locale, so a cost of 12.5 shows as 12.50€ or
                    // 12,50€ depending on the device's decimal separator.
                    txtCoste.setText(String.format("%.2f", carrera.coste) + "€");
                }

                Utilidades.ocultarCargando(alert);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Utilidades.ocultarCargando(alert);
                Utilidades.mostrarToast(PagoActivity.this, getString(R.string.error_general));
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the live listener so it stops delivering ride updates to this destroyed
        // activity.
        mDatabaseReferenceCarrera.removeEventListener(carreraListener);
    }

    private void pagoConforme() {
        // Alertdialog de cargando
        if (Utilidades.isOnline(this) == false) {
            Utilidades.mostrarToast(this, getString(R.string.error_conexion));
            return;
        } else {
            alert = Utilidades.mostrarCargando(this, alert);
        }

        guardarCarrera();
    }

    private void pagoIncidencia() {
        if (Utilidades.isOnline(this) == false) {
            Utilidades.mostrarToast(this, getString(R.string.error_conexion));
            return;
        }

        // Mostrar dialog con outbox del resumen del problema
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        final View dialogLayout = inflater.inflate(R.layout.dialog_incidencia, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_incidencia))
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.dialog_action_enviar), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        EditText txtIncidencia = dialogLayout.findViewById(R.id.txtIncidencia);
                        // The text is trimmed before measuring, so "  roto " counts as 4
                        // characters and is rejected.
                        incidencia = txtIncidencia.getText().toString().trim();

                        // Comprobar que tiene al menos 5 caracteres
                        if (incidencia.length() < 5) {
                            Utilidades.mostrarToast(PagoActivity.this, getString(R.string.error_longitud_incidencia));
                            // A rejected text is not kept for a later payment.
                            incidencia = "";
                            txtIncidencia.requestFocus();
                            return;
                        }

                        // The loading dialog appears only after the text passes, right before the
                        // save whose callback hides it.
                        alert = Utilidades.mostrarCargando(PagoActivity.this, alert);

                        // Si todo está correcto, guardar la carrera con el nuevo estado
                        guardarCarrera();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {

                    }
                })
                .create();

        dialog.show();
    }

    private void guardarCarrera() {

            // updateChildren merges these four keys into the ride and leaves its other fields
            // untouched. _indTaxiEstado joins the taxi id with the new state, so taxi T1 gives
            // T1-6.
            HashMap<String, Object> infoCarrera = new HashMap<>();
            infoCarrera.put("_indTaxiEstado", carrera.idTaxi + "-6");
            infoCarrera.put("idEstadoCarrera", Constantes.CARRERA_CLIENTE_CONFIRMADA);
            infoCarrera.put("incidenciaCliente", incidencia);
            infoCarrera.put("tokenCliente", tokenGCM);

            // Guardar el registro en Firebase, con callback
        mDatabaseReferenceCarrera.updateChildren(infoCarrera, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                    // On error the screen stays open so the user can press a button again; in both
                    // cases the loading dialog is hidden afterwards.
                    if (databaseError != null)
                    {
                        Utilidades.mostrarToast(PagoActivity.this, getString(R.string.error_general));
                    }
                    else
                    {
                        finish();
                     }

                    Utilidades.ocultarCargando(alert);
                }
            });

    }


}
