/*
 * Shows one taxi's details and the drivers linked to it, and lets the signed-in user request a
 * ride from that taxi. onCreate reads the searched point, address, token and client name from the
 * "CTaxiTaxista" preferences, takes the taxi id from the launching intent, and binds a live list
 * of drivers whose idTaxi matches. onResume attaches a listener on the taxi node that refreshes
 * the labels and decides whether the request button shows; onPause detaches it. The driver rows
 * fill taxistaActivo and taxistaLibre, which pedirTaxi copies into the new ride record before
 * opening the map screen.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Carreras;
import es.velravik.ctaxi.Clases.Taxis;
import es.velravik.ctaxi.Clases.Taxistas;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class TaxiActivity extends AppCompatActivity {
    /**
     * Name of the taxi's active driver, set when a bound row's key equals taxi.idTaxistaActivo;
     * while it stays empty, pedirTaxi falls back to taxistaLibre.
     */
    private String taxistaActivo = "";
    /**
     * Name of the last bound driver whose libre flag is true; with several free drivers, whichever
     * row was bound last wins.
     */
    private String taxistaLibre = "";
    /**
     * Latest value of the taxi node; null until the listener added in onResume first delivers
     * data.
     */
    private Taxis taxi = null;
    private RelativeLayout imgTaxi;
    private TextView txtMatriculaModelo;
    private TextView txtColor;
    private TextView txtDistancia;
    private TextView txtLicencia;
    private Button btnPedirTaxi;
    private String idTaxi;
    private DatabaseReference mDatabaseReference;
    /**
     * Kept so onPause can detach the same listener that onResume added.
     */
    private ValueEventListener mTaxiListener;

    //FIREBASE AUTH
    private FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Read once when the activity is constructed; pedirTaxi uses its uid as the ride's client id.
     */
    private FirebaseUser user = mAuth.getCurrentUser();
    private String tokenGCM;
    private String cliente;
    private String direccionBusqueda;
    /**
     * Stays null if the stored coordinates fail to parse; absent keys default to "0", giving the
     * point (0, 0).
     */
    private LatLng ubicacionBuscada;
    /**
     * Single loading dialog shared by every callback; each path that ends a load hides it.
     */
    private AlertDialog alert;

    //RECYCLER
    private RecyclerView mRecyclerView;
    private Query taxistasQuery;
    /**
     * Uses TaxistasFavoritosActivity's view holder; onBindViewHolder fills its idTaxista, name and
     * phone texts, rating bar, photo and card click.
     */
    private FirebaseRecyclerAdapter<Taxistas, TaxistasFavoritosActivity.TaxistasViewHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);

        //ACTION BAR
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Source of the search context: both coordinates stored as strings, the address, tokenGCM
        // and the client name.
        SharedPreferences ficheroTaxista = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);

        // The coordinates are stored as text, so they are parsed here; a non-numeric value throws
        // and is swallowed, leaving ubicacionBuscada unchanged.
        try {
            Double latitud = Double.parseDouble(ficheroTaxista.getString("latitudBuscada", "0"));
            Double longitud = Double.parseDouble(ficheroTaxista.getString("longitudBuscada", "0"));
            ubicacionBuscada = new LatLng(latitud, longitud);
        } catch (Exception ignored) {
        }

        direccionBusqueda = ficheroTaxista.getString("direccionBusqueda", "");
        tokenGCM = ficheroTaxista.getString("tokenGCM", "");
        cliente = ficheroTaxista.getString("cliente", "");

        // This id keys both the taxi node listened to in onResume and the driver query below.
        idTaxi = getIntent().getStringExtra("idTaxi");

        mDatabaseReference = mDataBase.getReference().child("taxis").child(idTaxi);

        imgTaxi = findViewById(R.id.imgTaxi);
        txtMatriculaModelo = findViewById(R.id.txtMatriculaModelo);
        txtColor = findViewById(R.id.txtColor);
        txtDistancia = findViewById(R.id.txtDistancia);
        txtLicencia = findViewById(R.id.txtLicencia);
        btnPedirTaxi = findViewById(R.id.btnPedirTaxi);
        btnPedirTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedirTaxi();
            }
        });

        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mManager = new LinearLayoutManager(this);
        // Reverse layout together with stackFromEnd puts the last item the query returns at the
        // top of the list.
        mManager.setReverseLayout(true);
        mManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(mManager);

        // Drivers whose idTaxi child equals this taxi's id; the same query feeds both the one-off
        // emptiness check and the adapter.
        taxistasQuery = mDataBase.getReference().child("taxistas").orderByChild("idTaxi").equalTo(idTaxi);
        taxistasQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no matching drivers the adapter never binds a row, so the loading dialog is
                // hidden here instead of in onBindViewHolder.
                if (!dataSnapshot.exists()) {
                    Utilidades.mostrarToast(TaxiActivity.this, getString(R.string.error_taxistas_vacio));
                    Utilidades.ocultarCargando(alert);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        FirebaseRecyclerOptions<Taxistas> options = new FirebaseRecyclerOptions.Builder<Taxistas>()
                .setQuery(taxistasQuery, Taxistas.class)
                .build();

        adapter = new FirebaseRecyclerAdapter<Taxistas, TaxistasFavoritosActivity.TaxistasViewHolder>(options) {
            @NonNull
            @Override
            public TaxistasFavoritosActivity.TaxistasViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_taxista, parent, false);
                return new TaxistasFavoritosActivity.TaxistasViewHolder(itemView);
            }

            @Override
            protected void onBindViewHolder(@NonNull final TaxistasFavoritosActivity.TaxistasViewHolder viewHolder, int position, final Taxistas model) {
                final DatabaseReference taxistasRef = getRef(position);

                // The row's database key, stored on the holder so a click opens that driver's
                // screen.
                viewHolder.idTaxista = taxistasRef.getKey();

                String nombre = model.nombre + " " + model.apellidos;

                viewHolder.txtNombre.setText(nombre);
                viewHolder.txtTelefono.setText(model.telefonoApp);
                viewHolder.ratingBar.setRating(model.valoracion.floatValue());

                //FOTO PERFIL
                RequestOptions requestOption = RequestOptions.circleCropTransform();

                Glide.with(TaxiActivity.this)
                        .load(model.foto)
                        .apply(requestOption)
                        .into(viewHolder.imgTaxista);

                // Green circle for a free driver, red otherwise; a free driver's name is also kept
                // as the fallback taxista for a request.
                if (model.libre) {
                    viewHolder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ok);
                    taxistaLibre = model.nombre + " " + model.apellidos;
                } else {
                    viewHolder.imgTaxista.setBackgroundResource(R.drawable.background_circle_ko);
                }

                // Padding the photo by Utilidades.pxAdp(this, 1) leaves the background circle set
                // just above visible as a thin ring.
                int margen = Utilidades.pxAdp(TaxiActivity.this, 1);
                viewHolder.imgTaxista.setPadding(margen, margen, margen, margen);

                //LISTENER
                viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(TaxiActivity.this, TaxistaActivity.class);
                        intent.putExtra("idTaxista", viewHolder.idTaxista);
                        startActivity(intent);
                    }
                });

                // Matched on the row's key. Rows bound before the taxi arrived are bound again by
                // the taxi listener.
                if (taxi != null && taxi.idTaxistaActivo != null && taxi.idTaxistaActivo.equals(taxistasRef.getKey())) {
                    taxistaActivo = model.nombre + " " + model.apellidos;
                }

                // Every bound row hides the loading dialog, so it closes as soon as either the
                // first row or the taxi data arrives.
                Utilidades.ocultarCargando(alert);
            }
        };
        adapter.startListening();
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume; hidden by the taxi listener, by a bound driver row, or by the
        // empty-query check.
        alert = Utilidades.mostrarCargando(this, alert);
        mTaxiListener = mDatabaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    //TAXI
                    taxi = dataSnapshot.getValue(Taxis.class);
                    taxi.idTaxi = dataSnapshot.getKey();
                    // While no active driver name is known, all rows are rebound so the key match
                    // in onBindViewHolder can run against this taxi; once found, updates stop
                    // rebinding.
                    if (taxistaActivo.equals("")) adapter.notifyDataSetChanged();

                    String matricula = taxi.matricula + " / " + taxi.marca;
                    txtMatriculaModelo.setText(matricula);
                    txtColor.setText(taxi.color);
                    txtLicencia.setText(taxi.licencia);

                    LatLng ubicacionTaxi = new LatLng(taxi.coordLatitud, taxi.coordLongitud);

                    //DISTANCIA / TIEMPO
                    Utilidades.getTimePoints(ubicacionTaxi, ubicacionBuscada, txtDistancia);

                    Boolean cercano = false;
                    // The request button is shown only for a free taxi within the search radius
                    // (km, as calcularDistancia measures) of the searched point.
                    if (Utilidades.calcularDistancia(ubicacionTaxi, ubicacionBuscada) <= Constantes.SEARCH_RADIUS) {
                        cercano = true;
                    }

                    // Example: a free taxi 2 km away shows the button only if SEARCH_RADIUS is at
                    // least 2; a taxi that is not free hides it wherever it is.
                    if (taxi.libre) {
                        Utilidades.cambiarImagenFondo(TaxiActivity.this, imgTaxi, R.drawable.background_circle_ok);
                        if (cercano) {
                            btnPedirTaxi.setVisibility(View.VISIBLE);
                        } else {
                            btnPedirTaxi.setVisibility(View.GONE);
                        }
                    } else {
                        Utilidades.cambiarImagenFondo(TaxiActivity.this, imgTaxi, R.drawable.background_circle_ko);
                        btnPedirTaxi.setVisibility(View.GONE);
                    }

                } catch (Exception ignored) {
                }
                Utilidades.ocultarCargando(alert);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Utilidades.ocultarCargando(alert);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume, so at most one taxi listener is attached while the
        // screen is visible.
        mDatabaseReference.removeEventListener(mTaxiListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Started in onCreate, so stopped here.
        adapter.stopListening();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow enabled in onCreate, closes the screen as back
        // does.
        onBackPressed();
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void pedirTaxi() {
        // Checks connectivity first, so no ride record is written while offline.
        if (!Utilidades.isOnline(this)) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            return;
        }

        final Carreras carrera = new Carreras();

        // Index fields: the taxi id joined with "-1", e.g. taxi "t42" gives "t42-1", and _indPush
        // starts at "1-0".
        carrera._indTaxiEstado = taxi.idTaxi + "-1";
        carrera._indPush = "1-0";

        carrera.idEstadoCarrera = Constantes.CARRERA_SOLICITADA;

        carrera.calleRecogida = direccionBusqueda;
        carrera.coordLatitudRecogida = ubicacionBuscada.latitude;
        carrera.coordLongitudRecogida = ubicacionBuscada.longitude;

        // Request time as epoch milliseconds.
        carrera.fechaSolicitud = System.currentTimeMillis();
        carrera.idCliente = user.getUid();
        carrera.idTaxi = taxi.idTaxi;
        carrera.idTaxista = taxi.idTaxistaActivo;
        carrera.tokenCliente = tokenGCM;
        carrera.cliente = cliente;

        // Prefers the active driver's name; otherwise uses the last free driver bound, which is
        // empty if no free row was bound.
        if (!taxistaActivo.equals("")) {
            carrera.taxista = taxistaActivo;
        } else {
            carrera.taxista = taxistaLibre;
        }

        alert = Utilidades.mostrarCargando(this, alert);
        final DatabaseReference carRef = mDataBase.getReference().child("carreras");
        // push() generates a new unique key on the client, so the ride gets its own child under
        // "carreras" before the write.
        final String carreraKey = carRef.push().getKey();

        carRef.child(carreraKey).setValue(carrera, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                Utilidades.ocultarCargando(alert);
                // On failure the user stays on this screen with a toast and can press the button
                // again.
                if (databaseError != null) {
                    Utilidades.mostrarToast(TaxiActivity.this, getString(R.string.error_insercion_firebase));
                } else {
                    Intent intent = new Intent(TaxiActivity.this, MapaActivity.class);
                    // NEW_TASK with CLEAR_TASK makes the map screen the root of a fresh task, so
                    // back does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    startActivity(intent);
                }
            }
        });
    }
}
