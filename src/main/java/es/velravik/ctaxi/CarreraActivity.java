/*
 * Shows the detail of one ride whose key arrives in the launching intent under
 * Constantes.IDCARRERA. onCreate shows a loading dialog and reads the ride once from
 * carreras/<id>. From the ride's idTaxi and idTaxista it then starts two independent one-shot
 * reads, of taxis and taxistas, and fills the ride fields straight away through cargarCarrera. The
 * taxi and driver sections fill in later, each when its own read returns, in whatever order they
 * arrive. The dialog is hidden once the ride itself is handled or its read is cancelled, without
 * waiting for the taxi and driver reads.
 */
package es.velravik.ctaxi;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Carreras;
import es.velravik.ctaxi.Clases.Taxis;
import es.velravik.ctaxi.Clases.Taxistas;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.RatingBar;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class CarreraActivity extends AppCompatActivity {

    // UI
    private TextView txtEstadoCarrera;
    private TextView txtFechaSolicitud;
    private TextView txtFechaInicio;
    private TextView txtFechaFin;
    private TextView txtDuracion;
    private TextView txtOrigenCarrera;
    private TextView txtDestinoCarrera;
    private TextView txtCosteCarrera;
    private TextView txtIncidenciaTaxista;
    private TextView txtIncidenciaCliente;
    private TextView txtMotivoCancelacion;
    private TextView txtMatriculaModeloTaxi;
    private TextView txtLicenciaTaxi;
    private TextView txtTaxista;
    private RatingBar ratingBar;
    private ImageView imgTaxista;

    // Elementos
    Carreras carrera = null;
    Taxis taxi = null;
    Taxistas taxista = null;

    /**
     * Key of the ride under the carreras node, read from the intent and used as the child path of
     * the first query.
     */
    String idCarrera;

    // Firebase
    FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();

    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrera);

        idCarrera = getIntent().getStringExtra(Constantes.IDCARRERA);

        // Activamos el botón de volver atrás
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The dialog is shown before the views and the query are set up; both outcomes of the
        // outer listener hide it again through ocultarCargando.
        alert = Utilidades.mostrarCargando(this, alert);

        txtEstadoCarrera = findViewById(R.id.txtEstadoCarrera);
        txtFechaSolicitud = findViewById(R.id.txtFechaSolicitud);
        txtFechaInicio = findViewById(R.id.txtFechaInicio);
        txtFechaFin = findViewById(R.id.txtFechaFin);
        txtDuracion = findViewById(R.id.txtDuracion);
        txtOrigenCarrera = findViewById(R.id.txtOrigenCarrera);
        txtDestinoCarrera = findViewById(R.id.txtDestinoCarrera);
        txtCosteCarrera = findViewById(R.id.txtCosteCarrera);
        txtIncidenciaTaxista = findViewById(R.id.txtIncidenciaTaxista);
        txtIncidenciaCliente = findViewById(R.id.txtIncidenciaCliente);
        txtMotivoCancelacion = findViewById(R.id.txtMotivoCancelacion);
        txtMatriculaModeloTaxi = findViewById(R.id.txtMatriculaModeloTaxi);
        txtLicenciaTaxi = findViewById(R.id.txtLicenciaTaxi);
        txtTaxista = findViewById(R.id.txtTaxista);
        ratingBar = findViewById(R.id.ratingBar);
        imgTaxista = findViewById(R.id.imgTaxista);

        final DatabaseReference mDatabaseReference = mDataBase.getReference();
        // Single-value read: the screen shows one snapshot and does not refresh if the ride
        // changes afterwards.
        mDatabaseReference.child("carreras").child(idCarrera).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Any exception while reading the ride or starting the nested reads, such as a
                // null carrera when the key holds no data, is only logged and leaves the views
                // unfilled; the dialog is still hidden below.
                try {
                    carrera = dataSnapshot.getValue(Carreras.class);

                    // OBTENEMOS NOMBRES DEL TAXI
                    mDatabaseReference.child("taxis").child(carrera.idTaxi).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            taxi = dataSnapshot.getValue(Taxis.class);
                            cargarTaxi();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {}
                    });

                    // OBTENEMOS NOMBRE DEL TAXISTA MEDIANTE EL ID
                    mDatabaseReference.child("taxistas").child(carrera.idTaxista).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Closed meanwhile: no image load for a destroyed activity.
                            if (isDestroyed()) return;
                            taxista = dataSnapshot.getValue(Taxistas.class);
                            cargarTaxista();
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {}
                    });

                    // Runs right after both nested reads are started, so the ride fields are
                    // filled before the taxi and driver ones.
                    cargarCarrera();
                } catch (Exception e) {
                    Log.d(Constantes.TAG, "Perfil addListenerForSingleValueEvent: " + e.getMessage());
                }
                // Placed after the try block so the dialog closes both on success and after a
                // logged exception.
                Utilidades.ocultarCargando(alert);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the dialog closes and every field keeps its layout default.
                Utilidades.ocultarCargando(alert);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cualquier opción del menú vuelve atrás
        onBackPressed();
        finish();

        return super.onOptionsItemSelected(item);
    }

    /** UTILIDADES **/
    private void cargarCarrera() {

        // Obtenemos el estado de la carrera.
        int idEstadoCarrera = carrera.idEstadoCarrera;
        String strEstado = "";
        // Several end states share one label: FINALIZADA, PAGADA and CLIENTE_CONFIRMADA all show
        // "Carrera finalizada". A code not listed leaves strEstado empty.
        switch (idEstadoCarrera) {
            case Constantes.CARRERA_SOLICITADA: strEstado = "Carrera solicitada"; break;
            case Constantes.CARRERA_ACEPTADA: strEstado = "Carrera aceptada"; break;
            case Constantes.CARRERA_INICIADA: strEstado = "Carrera iniciada"; break;
            case Constantes.CARRERA_FINALIZADA:
            case Constantes.CARRERA_PAGADA:
            case Constantes.CARRERA_CLIENTE_CONFIRMADA: strEstado = "Carrera finalizada"; break;
            case Constantes.CARRERA_CANCELADA_TAXISTA: strEstado = "Carrera cancelada taxista"; break;
            case Constantes.CARRERA_CANCELADA_CLIENTE: strEstado = "Carrera cancelada cliente"; break;
        }

        // With an unknown state the view keeps the text from the layout instead of being cleared.
        if (!strEstado.equals("")) {
            txtEstadoCarrera.setText(strEstado);
        }

        if (carrera.fechaSolicitud != null) {
            txtFechaSolicitud.setText(Utilidades.getDate(carrera.fechaSolicitud));
        }

        if (carrera.fechaInicio != null) {
            txtFechaInicio.setText(Utilidades.getDate(carrera.fechaInicio));
        }

        if (carrera.fechaFin != null) {
            txtFechaFin.setText(Utilidades.getDate(carrera.fechaFin));
        }

        // Duration is shown only when both ends exist, so a ride not yet started or not yet
        // finished shows none.
        if (carrera.fechaInicio != null && carrera.fechaFin != null) {
            txtDuracion.setText(Utilidades.duracion(carrera.fechaInicio, carrera.fechaFin));
        }

        txtOrigenCarrera.setText(carrera.calleRecogida);

        if (carrera.calleFinCarrera != null) {
            txtDestinoCarrera.setText(carrera.calleFinCarrera);
        }

        // The colour marks payment: paid uses colorCarreraPagada, while a null or false pagado
        // counts as owed and uses colorCarreraDebida. Example: coste 12.5 with pagado null shows
        // "12.50€" in the owed colour; the format uses the default locale, so the separator may be
        // a comma.
        if (carrera.coste != null) {
            int colorFondo = ContextCompat.getColor(this, R.color.colorCarreraPagada);
            if (carrera.pagado==null || carrera.pagado==false) {
                colorFondo = ContextCompat.getColor(this, R.color.colorCarreraDebida);
            }
            txtCosteCarrera.setText(String.format("%.2f", carrera.coste)+"€");
            txtCosteCarrera.setTextColor(colorFondo);
        }

        // Both incidents go into the single txtIncidenciaTaxista view: the driver's line, ended by
        // a newline, then the client's; with neither, the view gets an empty string.
        String strIncidencia = "";
        if (carrera.incidenciaTaxista!=null) {
            strIncidencia = strIncidencia + getResources().getString(R.string.hint_info_taxista) + ": " +carrera.incidenciaTaxista+"\n";
        }
        if (carrera.incidenciaCliente!=null) {
            strIncidencia = strIncidencia + getResources().getString(R.string.hint_info_cliente) + ": " +carrera.incidenciaCliente;
        }
        txtIncidenciaTaxista.setText(strIncidencia);

        // Visibility is set back to VISIBLE first so the view hides only when neither reason
        // exists; the driver's reason wins when both are set.
        txtMotivoCancelacion.setVisibility(View.VISIBLE);
        if (carrera.motivoCancelacionTaxista!=null) {
            txtMotivoCancelacion.setText(getResources().getString(R.string.hint_info_motivo_cancelacion) + ": " + carrera.motivoCancelacionTaxista);
        } else if (carrera.motivoCancelacionCliente!=null) {
            txtMotivoCancelacion.setText(getResources().getString(R.string.hint_info_motivo_cancelacion) + ": " + carrera.motivoCancelacionCliente);
        } else {
            txtMotivoCancelacion.setVisibility(View.GONE);
        }

    }

    private void cargarTaxi() {
        // Shown as "matricula / marca", the plate and the make separated by a slash.
        String matriculaModeloTaxi = taxi.matricula + " / " + taxi.marca;
        txtMatriculaModeloTaxi.setText(matriculaModeloTaxi);

        txtLicenciaTaxi.setText(taxi.licencia);
    }

    private void cargarTaxista() {
        String nombreTaxista = taxista.nombre + " " + taxista.apellidos;
        txtTaxista.setText(nombreTaxista);
        // valoracion is unboxed with floatValue, so the driver record needs a rating here;
        // refreshUI follows setRating so the custom bar redraws with the new value.
        ratingBar.setRating(taxista.valoracion.floatValue());
        ratingBar.refreshUI();

        // Glide ties the request to this activity and draws the photo cropped to a circle.
        Glide.with(this)
                .load(taxista.foto)
                .apply(RequestOptions.circleCropTransform())
                .into(imgTaxista);
    }
}
