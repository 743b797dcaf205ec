/*
 * Shows the fare estimate for the route picked in CalculadorActivity. Addresses, points and postal
 * code come from the intent. Distance and duration come from DistanceIntentService, and the
 * province tariff is loaded from the Firebase "provincias" node, keyed by the first two postal
 * code digits. Both replies call importesCalcular, which prints four fares only once the tariff
 * and the duration are both present. The reply that arrives first therefore shows the amounts as
 * unavailable, and the later one replaces them. Finishing clears the saved map centre and starts
 * MapaActivity in a new task.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Provincias;
import es.velravik.ctaxi.Servicios.DistanceIntentService;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class CalculadorResultadoActivity extends AppCompatActivity {

    private AlertDialog cargando;

    private TextView txtOrigen, txtDestino, txtDistancia, txtDuracion, txtNormal, txtNocturno, txtFestivo, txtFestivoNocturno;
    private Button btnFinalizar;

    private DistanceResultReceiver mResultReceiver;

    private String direccionOrigen, direccionDestino, distancia, duracion;

    private LatLng ubicacionOrigen, ubicacionDestino;

    private FirebaseDatabase mDataBase= FirebaseDatabase.getInstance();

    private String codigoPostal;
    /**
     * Root of the per-province tariffs; each child key is a two-digit postal prefix.
     */
    private DatabaseReference mDatabaseReferenceProvincias = mDataBase.getReference().child("provincias");
    private Provincias provincia;

    /**
     * Route length in metres, taken from the distance result and converted to kilometres for the
     * fares.
     */
    private Double metros;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculador_resultado);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        cargando = Utilidades.mostrarCargando(CalculadorResultadoActivity.this, cargando);

        direccionOrigen = getIntent().getStringExtra("direccionOrigen");
        direccionDestino = getIntent().getStringExtra("direccionDestino");
        ubicacionOrigen = getIntent().getParcelableExtra("ubicacionOrigen");
        ubicacionDestino = getIntent().getParcelableExtra("ubicacionDestino");
        codigoPostal = getIntent().getStringExtra("codigoPostal");

        txtOrigen = findViewById(R.id.txtOrigen);
        txtDestino = findViewById(R.id.txtDestino);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtDuracion = findViewById(R.id.txtDuracion);
        txtNormal = findViewById(R.id.txtNormal);
        txtNocturno = findViewById(R.id.txtNocturno);
        txtFestivo = findViewById(R.id.txtFestivo);
        txtFestivoNocturno = findViewById(R.id.txtFestivoNocturno);
        btnFinalizar = findViewById(R.id.btnFinalizar);
        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalizar();
            }
        });

        mResultReceiver = new DistanceResultReceiver(new Handler(), CalculadorResultadoActivity.this);
        // The addresses are shown before the connectivity check, so they appear even offline.
        cargarResultado();

        // When offline, neither request is made and the fare and distance fields keep their layout
        // text.
        if (!Utilidades.isOnline(CalculadorResultadoActivity.this)) {
            Utilidades.mostrarToast(CalculadorResultadoActivity.this, getResources().getString(R.string.error_internet));
            Utilidades.ocultarCargando(cargando);
            return;
        }
        getDistanceFromLocation();

        cargarProvincias();
    }

    private void cargarResultado() {
        txtOrigen.setText(direccionOrigen);
        txtDestino.setText(direccionDestino);
    }

    private void cargarProvincias() {
        // Null or empty postal codes skip the lookup. The prefix needs at least two characters:
        // "28013" gives "28".
        if (codigoPostal != null && !codigoPostal.equals("")) {

            // The first two digits of the postal code identify the province
            String codigoPostalNuevo = codigoPostal.substring(0, 2);
            mDatabaseReferenceProvincias.child(codigoPostalNuevo).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // With no child for the prefix, getValue gives null and the next line throws.
                    // The catch leaves provincia null, so importesCalcular shows the amounts as
                    // unavailable.
                    try {
                        provincia = dataSnapshot.getValue(Provincias.class);
                        provincia.idProvincia = dataSnapshot.getKey();
                    } catch (Exception e) {
                    }

                    importesCalcular();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    importesNoDisponibles();
                }
            });
        } else {
            importesNoDisponibles();
        }
    }

    /**
     * Any menu item, including the up arrow, goes back and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();

        finish();
        return super.onOptionsItemSelected(item);
    }

    private void importesNoDisponibles() {
        txtNormal.setText(getString(R.string.hint_calculador_resultado_no_disponible));
        txtNocturno.setText(getString(R.string.hint_calculador_resultado_no_disponible));
        txtFestivo.setText(getString(R.string.hint_calculador_resultado_no_disponible));
        txtFestivoNocturno.setText(getString(R.string.hint_calculador_resultado_no_disponible));

        // The loader is hidden here as well, because this path can be the last one to run.
        Utilidades.ocultarCargando(cargando);
    }

    private void importesCalcular() {
        if (provincia == null || duracion == null || duracion.equals("")) {
            importesNoDisponibles();
            return;
        }

        // Each fare is the flag-drop plus kilometres times the per-km rate. For example, 5400 m
        // with a flag of 3.00 and a rate of 1.10 gives 3.00 + 5.4 × 1.10 = 8.94, printed to two
        // decimals in the default locale.
        Double importeNormal = (provincia.banderaNormalDia + ((metros / 1000) * provincia.tarifaNormalDia));
        txtNormal.setText(String.format("%.2f €", importeNormal));
        Double importeNocturno = (provincia.banderaNormalNoche + ((metros / 1000) * provincia.tarifaNormalNoche));
        txtNocturno.setText(String.format("%.2f €", importeNocturno));
        Double importeFestivo = (provincia.banderaFestivoDia + ((metros / 1000) * provincia.tarifaFestivoDia));
        txtFestivo.setText(String.format("%.2f €", importeFestivo));
        Double importeFestivoNocturno = (provincia.banderaFestivoNoche + ((metros / 1000) * provincia.tarifaFestivoNoche));
        txtFestivoNocturno.setText(String.format("%.2f €", importeFestivoNocturno));

        Utilidades.ocultarCargando(cargando);
    }

    /**
     * Removing the three keys means the calculator next opens without a restored centre. NEW_TASK
     * with CLEAR_TASK discards the calculator screens from the back stack.
     */
    private void finalizar() {
        SharedPreferences.Editor sharedPref = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).edit();

        sharedPref.remove("latitudCalculadorBuscada");
        sharedPref.remove("longitudCalculadorBuscada");
        sharedPref.remove("direccionCalculadorBuscada");

        sharedPref.commit();

        Intent siguiente = new Intent(CalculadorResultadoActivity.this, MapaActivity.class);

        siguiente.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        siguiente.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        siguiente.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(siguiente);
    }

    protected void getDistanceFromLocation() {
        Intent intent = new Intent(this, DistanceIntentService.class);

        intent.putExtra(Constantes.RECEIVER, mResultReceiver);
        // Both points are passed as LatLng parcels; the service replies through mResultReceiver.
        intent.putExtra(Constantes.DISTANCIA_ORIGEN, ubicacionOrigen);
        intent.putExtra(Constantes.DISTANCIA_DESTINO, ubicacionDestino);

        this.startService(intent);
    }

    /**
     * Delivered on the main thread through the Handler made in onCreate, so it can set views
     * directly.
     */
    class DistanceResultReceiver extends ResultReceiver {
        Context context;

        private DistanceResultReceiver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            distancia = resultData.getString(Constantes.RESULT_DISTANCIA);
            duracion = resultData.getString(Constantes.RESULT_DURACION);
            // getDouble gives 0.0 when the key is absent, so the fares then reduce to the
            // flag-drop.
            metros = resultData.getDouble(Constantes.RESULT_METROS);

            txtDistancia.setText(distancia);
            txtDuracion.setText(duracion);

            // Fares are computed only if the province has already loaded; otherwise they show as
            // unavailable until it does.
            importesCalcular();
        }
    }
}
