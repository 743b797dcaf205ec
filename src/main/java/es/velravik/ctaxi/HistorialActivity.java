/*
 * Lists the signed-in user's rides. A query on carreras filtered by idCliente equal to the current
 * user's uid feeds a FirebaseRecyclerAdapter, which binds each ride into a card with address,
 * date, state and cost. A separate one-shot read of the same query only detects the empty case and
 * shows a toast. Tapping a card opens CarreraActivity with that ride's key. The adapter listens
 * from onCreate until onDestroy, so the list keeps updating while the screen exists.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Carreras;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class HistorialActivity extends AppCompatActivity {

    /**
     * Passed to ocultarCargando both from the empty-result check and from every bind.
     */
    AlertDialog alert;

    RecyclerView mRecyclerView;
    FirebaseRecyclerAdapter<Carreras, CarrerasViewHolder> adapter;

    // Firebase
    FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Resolved when the activity object is created, so the query uses whoever is signed in at that
     * moment.
     */
    FirebaseUser user = mAuth.getCurrentUser();
    DatabaseReference mDatabaseReference = mDataBase.getReference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial);

        // Activamos el botón de volver atrás
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDataBase = FirebaseDatabase.getInstance();
        mDatabaseReference = mDataBase.getReference();

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        // Lista invertida: los últimos elementos aparecen primero
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The same query backs both the emptiness check and the adapter; orderByChild with equalTo
        // returns only the rides whose idCliente matches.
        Query referenceCarreras =  mDatabaseReference.child("carreras").orderByChild("idCliente").equalTo(user.getUid());
        referenceCarreras.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Only the empty case is handled here; when rides exist, the adapter fills the
                // list.
                if (!dataSnapshot.exists()) {
                    Utilidades.mostrarToast(HistorialActivity.this, getString(R.string.error_historial_vacio));
                    Utilidades.ocultarCargando(alert);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });

        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<Carreras>()
                .setQuery(referenceCarreras, Carreras.class)
                .build();

        // Inflates item_carrera for each row and binds one Carreras per position from the query
        // results.
        adapter = new FirebaseRecyclerAdapter<Carreras, CarrerasViewHolder>(options) {

            @Override
            public CarrerasViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_carrera, viewGroup, false);
                return new CarrerasViewHolder(view);
            }


            @Override
            protected void onBindViewHolder(final CarrerasViewHolder viewHolder, int position, final Carreras carreras) {

                // The ride key is kept in the holder so the click listener, set again on each
                // bind, opens the ride the card currently shows even after the holder is recycled.
                viewHolder.idCarrera = getRef(position).getKey();
                viewHolder.txtDireccion.setText(carreras.calleRecogida);

                // When the ride has started, the date shows with its duration in parentheses;
                // otherwise the request date is shown instead.
                String duracion = Utilidades.duracion(carreras.fechaInicio, carreras.fechaFin);
                if (carreras.fechaInicio!=null) {
                    viewHolder.txtFechaInicio.setText(Utilidades.getDate(carreras.fechaInicio) + " (" + duracion+")");
                } else {
                    viewHolder.txtFechaInicio.setText(Utilidades.getDate(carreras.fechaSolicitud));
                }

                int idEstadoCarrera = carreras.idEstadoCarrera;
                String strEstado = "";
                // Same state mapping as the detail screen with shorter labels; an unknown code
                // shows an empty state text.
                switch (idEstadoCarrera) {
                    case Constantes.CARRERA_SOLICITADA: strEstado = "Solicitada"; break;
                    case Constantes.CARRERA_ACEPTADA: strEstado = "Aceptada"; break;
                    case Constantes.CARRERA_INICIADA: strEstado = "Iniciada"; break;
                    case Constantes.CARRERA_FINALIZADA:
                    case Constantes.CARRERA_PAGADA:
                    case Constantes.CARRERA_CLIENTE_CONFIRMADA: strEstado = "Finalizada"; break;
                    case Constantes.CARRERA_CANCELADA_TAXISTA: strEstado = "Cancelada taxista"; break;
                    case Constantes.CARRERA_CANCELADA_CLIENTE: strEstado = "Cancelada cliente"; break;
                }
                viewHolder.txtEstado.setText(strEstado);

                // Without a cost the card shows "--"; the paid or owed colour is set only when a
                // cost exists, as in the detail screen.
                String costeCarrera = "--";
                if (carreras.coste != null) {
                    int colorFondo = ContextCompat.getColor(HistorialActivity.this, R.color.colorCarreraPagada);
                    if (carreras.pagado==null || carreras.pagado==false) {
                        colorFondo = ContextCompat.getColor(HistorialActivity.this, R.color.colorCarreraDebida);
                    }
                    costeCarrera = String.format("%.2f", carreras.coste)+"€";
                    viewHolder.txtCoste.setTextColor(colorFondo);
                }
                viewHolder.txtCoste.setText(costeCarrera);

                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Llamamos a la actividad que se encarga de mostrar el detalle de la carrera, pasando como parámetro el ID carrera
                        Intent intent = new Intent(HistorialActivity.this, CarreraActivity.class);
                        intent.putExtra(Constantes.IDCARRERA, viewHolder.idCarrera);
                        startActivity(intent);
                    }
                });

                // Called on every bind, so the dialog is hidden once the first row is drawn and
                // later calls repeat it.
                Utilidades.ocultarCargando(alert);
            }

        };
        // startListening begins delivering query results to the list; it is paired with
        // stopListening in onDestroy.
        adapter.startListening();
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cualquier opción del menú vuelve atrás
        onBackPressed();
        finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static holder caching the card's views plus the key of the ride it shows; idCarrera is set
     * on bind, not in the constructor.
     */
    public static class CarrerasViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView txtDireccion;
        TextView txtFechaInicio;
        TextView txtCoste;
        TextView txtEstado;
        String idCarrera;

        public CarrerasViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            txtDireccion = itemView.findViewById(R.id.txtDireccion);
            txtFechaInicio = itemView.findViewById(R.id.txtFechaInicio);
            txtCoste = itemView.findViewById(R.id.txtCoste);
            txtEstado = itemView.findViewById(R.id.txtEstado);
        }
    }
}
