/*
 * Shows up to 50 drivers from "taxistas" with the highest valoracion, highest first, through a
 * FirebaseUI adapter that keeps rows live while it listens. onCreate builds the query and runs a
 * one-shot check that shows a toast when nothing matches. The adapter binds each driver's name,
 * phone, rating, photo and availability, and tapping a card opens TaxistaActivity with the
 * driver's key. Listening starts in onCreate and stops in onDestroy.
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

public class TaxistasValoracionActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser user = mAuth.getCurrentUser();
    DatabaseReference mDatabaseReference = mDataBase.getReference();
    FirebaseRecyclerAdapter<Taxistas, TaxistasViewHolder> adapter;
    AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxistas_valoracion);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDataBase = FirebaseDatabase.getInstance();
        mDatabaseReference = mDataBase.getReference();

        //RecyclerView
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout with stack from end puts the last item, the highest rating, at the top
        // and opens the view there.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        DatabaseReference reference = mDatabaseReference.child("taxistas");
        // limitToLast(50) keeps the 50 largest valoracion values, delivered in ascending order.
        Query query = reference.orderByChild("valoracion").limitToLast(50);

        // Runs once alongside the adapter, only to detect an empty result; when data is present it
        // does nothing.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) {
                    Utilidades.mostrarToast(TaxistasValoracionActivity.this, getString(R.string.error_taxistas_vacio));
                    Utilidades.ocultarCargando(alert);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        //FirebaseRecyclerOptions
        FirebaseRecyclerOptions<Taxistas> options = new FirebaseRecyclerOptions.Builder<Taxistas>().setQuery(query, Taxistas.class).build();
        adapter = new FirebaseRecyclerAdapter<Taxistas, TaxistasViewHolder>(options) {
            @Override
            public TaxistasViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_taxista, parent, false);
                return new TaxistasViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(TaxistasViewHolder viewHolder, int position, Taxistas taxistas) {
                // The node key, not a field of Taxistas, identifies the driver for the card click.
                viewHolder.idTaxista = getRef(position).getKey();

                // A missing field, such as a null valoracion, throws here; the row stays partly
                // filled and the error is logged with the driver key.
                try{
                    String nombre = taxistas.nombre + " " + taxistas.apellidos;
                    viewHolder.txtNombre.setText(nombre);

                    viewHolder.txtTelefono.setText(taxistas.telefonoApp);

                    viewHolder.ratingBar.setRating(taxistas.valoracion.floatValue());
                    viewHolder.ratingBar.refreshUI();

                    // Glide loads the photo URL cropped to a circle into the image view.
                    Glide.with(TaxistasValoracionActivity.this).load(taxistas.foto).apply(RequestOptions.circleCropTransform()).into(viewHolder.imgTaxista);

                    // The background shows availability: the ok drawable when libre, the ko one
                    // otherwise.
                    if (taxistas.libre)
                        viewHolder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ok);
                    else
                        viewHolder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ko);

                    // The padding lets the coloured background show as a ring around the cropped
                    // photo.
                    int p = Utilidades.pxAdp(TaxistasValoracionActivity.this, 2);
                    viewHolder.imgTaxista.setPadding(p,p,p,p);

                    viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TaxistasValoracionActivity.this, TaxistaActivity.class);
                            intent.putExtra("idTaxista", viewHolder.idTaxista);
                            startActivity(intent);

                        }
                    });
                }catch (Exception error){
                    Log.d("CTaxi", "Valoración ID: " + viewHolder.idTaxista + " - " + error.getMessage());
                }

                // Runs for every bound row, whether or not binding failed.
                Utilidades.ocultarCargando(alert);

            }
        };

        adapter.startListening();

        //Seteamos el Adapter al RecyclerView
        mRecyclerView.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the live listening started in onCreate.
        adapter.stopListening();
    }

    /**
     * Holds a row's views and the driver key set on bind, which the card click reads.
     */
    public static class TaxistasViewHolder extends RecyclerView.ViewHolder {

        String idTaxista;
        CardView cardView;
        ImageView imgTaxista;
        TextView txtNombre;
        TextView txtTelefono;
        RatingBar ratingBar;

        public TaxistasViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            imgTaxista = itemView.findViewById(R.id.imgTaxista);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtTelefono = itemView.findViewById(R.id.txtTelefono);
            ratingBar = itemView.findViewById(R.id.ratingBar);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item, including home-up, falls to default: go back, then finish.
        switch (item.getItemId()){
            default:
                onBackPressed();
                finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
