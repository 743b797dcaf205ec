/*
 * Shows the signed-in user's favourite drivers, meaning the nodes under "taxistas" whose
 * "clientes/<uid>" child equals true, the same flag that TaxistaActivity's favourite button sets
 * or removes. A FirebaseRecyclerAdapter on that query keeps the cards live for the activity's
 * lifetime, and tapping a card opens TaxistaActivity for that driver. A separate one-time read of
 * the same query only detects an empty result and shows a toast.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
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

import es.velravik.ctaxi.Clases.Taxistas;
import es.velravik.ctaxi.Utilidades.RatingBar;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class TaxistasFavoritosActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;

    FirebaseRecyclerAdapter<Taxistas, TaxistasViewHolder> adapter;

    AlertDialog alert;

    FirebaseDatabase mDataBase =  FirebaseDatabase.getInstance();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser user = mAuth.getCurrentUser();

    DatabaseReference mDatabaseReference = mDataBase.getReference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_taxistas_favoritos);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inicialización Firebase Database
        mDataBase = FirebaseDatabase.getInstance();
        mDatabaseReference = mDataBase.getReference();

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(TaxistasFavoritosActivity.this);
        // Reverse layout shows the adapter's last item at the top. All matches share the value
        // true, so Firebase orders them by key, and the list shows them in descending key order.
        mLayoutManager.setReverseLayout(true);
        mLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A signed-in user is required, since getUid() is called on the current user. Only an
        // exact boolean true matches, so a removed entry drops the driver from the list.
        final Query query = mDatabaseReference.child("taxistas").orderByChild("clientes/" + user.getUid()).equalTo(true);

        // The adapter just renders no rows for an empty query, so this single read is what tells
        // the user the list is empty.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Utilidades.mostrarToast(TaxistasFavoritosActivity.this, getString(R.string.error_taxistas_vacio));

                    Utilidades.ocultarCargando(alert);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // The same query drives both the empty check and the adapter, so they always agree on
        // which drivers are favourites.
        FirebaseRecyclerOptions<Taxistas> options = new FirebaseRecyclerOptions.Builder<Taxistas>().setQuery(query, Taxistas.class).build();
        adapter = new FirebaseRecyclerAdapter<Taxistas, TaxistasViewHolder>(options) {
            @Override
            public TaxistasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_taxista, parent, false);
                return new TaxistasViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(TaxistasViewHolder holder, int position, Taxistas model) {
                // The snapshot key at this position is the driver id. It is stored before the try
                // so the catch can log it and the click listener can read it later.
                holder.idTaxista = getRef(position).getKey();
                try {
                    String nombre = model.nombre + " " + model.apellidos;
                    holder.txtNombre.setText(nombre);

                    holder.txtTelefono.setText(model.telefonoApp);

                    // If a driver has no valoracion yet, this throws. The catch then skips the
                    // photo, the border and the click listener for that row, and only logs the id.
                    holder.ratingBar.setRating(model.valoracion.floatValue());
                    holder.ratingBar.refreshUI();

                    // Establecemos la foto a traves de Glide
                    Glide.with(TaxistasFavoritosActivity.this)
                            .load(model.foto)
                            .apply(RequestOptions.circleCropTransform())
                            .into(holder.imgTaxista);

                    // Definimos el color del borde circular de la foto del taxista
                    if (model.libre) {
                        holder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ok);
                    } else {
                        holder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ko);
                    }
                    // The padding insets the circle-cropped photo so the background drawable shows
                    // around it as a coloured ring.
                    int padding = Utilidades.pxAdp(TaxistasFavoritosActivity.this, 2);
                    holder.imgTaxista.setPadding(padding, padding, padding, padding);

                    // The listener is set on every bind and reads holder.idTaxista at click time,
                    // so a recycled card opens the driver it currently shows.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(TaxistasFavoritosActivity.this, TaxistaActivity.class);
                            i.putExtra("idTaxista", holder.idTaxista);
                            startActivity(i);
                        }
                    });
                } catch (Exception error) {
                    Log.d("CTaxi", "Favoritos ID: " + holder.idTaxista + " - " + error.getMessage());
                }

                Utilidades.ocultarCargando(alert);
            }
        };
        // The adapter listens from creation until onDestroy, so rows update as drivers change or
        // favourites are added and removed.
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
        // Capturamos el boton de volver para cerrar esta actividad
        onBackPressed();
        // Any selected menu item, not only the up arrow, closes this screen.
        TaxistasFavoritosActivity.this.finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the views of one item_taxista row and the key of the driver currently bound to it,
     * which onBindViewHolder rewrites on each reuse.
     */
    public static class TaxistasViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView imgTaxista;
        TextView txtNombre, txtTelefono;
        RatingBar ratingBar;
        String idTaxista;

        public TaxistasViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            imgTaxista = itemView.findViewById(R.id.imgTaxista);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtTelefono = itemView.findViewById(R.id.txtTelefono);
            ratingBar = itemView.findViewById(R.id.ratingBar);
        }
    }
}
