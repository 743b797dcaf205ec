package es.velravik.ctaxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for one taxi driver, identified by the "idTaxista" extra. It keeps live listeners on the
 * driver node and on that driver's taxi node, and lets the user call, rate, mark as favourite and
 * request a ride.
 */
public class TaxistaActivity extends AppCompatActivity {

    private ImageView imgTaxista;
    private TextView txtNombre, txtDNI, txtTelefono;
    private String tokenGCM, cliente;

    // Valoraciones
    private RatingBar rbValoracionTaxista, rbMiValoracion;

    // Botones
    private ImageView btnLlamar, btnFavorito;
    private Button btnPedirTaxi;

    String idTaxista, telefono = "";

    // Mapa
    LatLng ubicacionBuscada;
    private String direccionBusqueda, taxistaActivo = "";

    // Variables para favoritos
    Boolean favorito = false;

    // Control de las valoraciones
    Double miValoracion = 0.0;

    // Listeners en tiempo real de la clase
    private ValueEventListener mTaxistaListener, mTaxiListener;
    private DatabaseReference mTaxiReference;

    Taxistas taxista = null;
    Taxis taxi = null;

    AlertDialog alert;

    FirebaseDatabase mDataBase =  FirebaseDatabase.getInstance();
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser user = mAuth.getCurrentUser();

    DatabaseReference mDatabaseReference = mDataBase.getReference();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_taxista);

        idTaxista = getIntent().getStringExtra("idTaxista");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        alert = Utilidades.mostrarCargando(this, alert);

        // Cargamos el SharedPreferences
        SharedPreferences settings = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);

        // Obtenemos la ubicacion de donde hemos buscado
        try {
            // Missing keys default to "0", which gives 0,0. A non-numeric stored value leaves
            // ubicacionBuscada unset.
            Double lati = Double.parseDouble(settings.getString("latitudBuscada", "0"));
            Double longi =  Double.parseDouble(settings.getString("longitudBuscada", "0"));

            ubicacionBuscada = new LatLng(lati, longi);
        } catch (Exception e) {}

        // Obtenemos los datos de configuracion adicionales
        direccionBusqueda = settings.getString("direccionBusqueda", "");
        tokenGCM = settings.getString("tokenGCM", "");
        cliente = settings.getString("cliente", "");

        // Inicializamos los controles del layout
        txtNombre = findViewById(R.id.txtNombre);
        btnLlamar = findViewById(R.id.btnLlamar);
        btnLlamar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // telefono starts empty, so the button does nothing until the driver data has
                // arrived.
                if (!telefono.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono));
                    startActivity(intent);
                }
            }
        });
        btnFavorito = findViewById(R.id.btnFavorito);
        btnFavorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cambiarFavorito();
            }
        });
        imgTaxista = findViewById(R.id.imgTaxista);
        txtDNI = findViewById(R.id.txtDNI);
        txtTelefono = findViewById(R.id.txtTelefono);
        rbValoracionTaxista = findViewById(R.id.rbValoracionTaxista);
        rbMiValoracion = findViewById(R.id.rbMiValoracion);
        rbMiValoracion.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                try {
                    String valoracionFlotante = Float.toString(rating);
                    String valoracionDouble = miValoracion.toString();

                    // The bar also fires when onDataChange calls setRating, so only user changes
                    // are written. The string comparison skips writing a value equal to the stored
                    // one; for example, Float.toString(4.5f) and Double.toString(4.5) are both
                    // "4.5".
                    if(fromUser && !valoracionDouble.equals(valoracionFlotante)) {
                        miValoracion = (double) rating;

                        // Aseguramos que la valoración esté comprendida entre 0 y 5
                        if (miValoracion < 0) miValoracion = 0.0;
                        if (miValoracion > 5) miValoracion = 5.0;

                        // Actualizamos nuestra valoración
                        mDatabaseReference.child("taxistas").child(idTaxista).child("valoraciones").child(user.getUid()).setValue(miValoracion);
                    }
                } catch (Exception error) {}

            }
        });
        btnPedirTaxi = findViewById(R.id.btnPedirTaxi);
        btnPedirTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pedirTaxi();
            }
        });

        // Listener para obtener los datos del taxista en tiempo real
        mTaxistaListener = mDatabaseReference.child("taxistas").child(idTaxista).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                try {
                    // Obtenemos los datos del taxista
                    taxista = snapshot.getValue(Taxistas.class);

                    // Capturamos datos del taxi del taxista en tiempo real
                    escucharTaxi();

                    // Rellenamos los datos del taxista
                    taxistaActivo = taxista.nombre + " " + taxista.apellidos;
                    txtNombre.setText(taxistaActivo);
                    txtDNI.setText(taxista.dni);
                    telefono = taxista.telefonoApp;
                    txtTelefono.setText(telefono);

                    // Establecemos la foto a traves de Glide
                    Glide.with(TaxistaActivity.this)
                            .load(taxista.foto)
                            .apply(RequestOptions.circleCropTransform())
                            .into(imgTaxista);

                    // Definimos el color del borde circular de la foto del taxista. The request
                    // button shows only through the taxi listener, which also checks the taxi.
                    if (taxista.libre) {
                        imgTaxista.setBackgroundResource(R.drawable.background_circle_ok);
                    } else {
                        btnPedirTaxi.setVisibility(View.GONE);
                        imgTaxista.setBackgroundResource(R.drawable.background_circle_ko);
                    }
                    int padding = Utilidades.pxAdp(TaxistaActivity.this, 2);
                    imgTaxista.setPadding(padding, padding, padding, padding);

                    // Rellenamos el rating de valoraciones
                    if (taxista.valoracion != null) {
                        rbValoracionTaxista.setRating(taxista.valoracion.floatValue());
                        rbValoracionTaxista.refreshUI();
                    }

                    // Rellenamos nuestra valoración
                    try {
                        // get returns null when this user has not rated yet, so the value falls
                        // back to 0. If the map itself is absent, the exception keeps the previous
                        // value.
                        miValoracion = taxista.valoraciones.get(user.getUid());

                        if(miValoracion == null) miValoracion = 0.0;
                    } catch (Exception e) {}

                    rbMiValoracion.setRating(miValoracion.floatValue());
                    rbMiValoracion.refreshUI();

                    // Comprobación para conocer si hemos marcado o no como favorito su taxista
                    favorito = false;
                    try {
                        // Any non-null value under clientes/<uid> counts as favourite, not only
                        // true.
                        Boolean esFav = taxista.clientes.get(user.getUid());

                        if (esFav != null) favorito = true;
                    } catch (Exception e) {}

                    // The same circle drawables as the free/busy border are reused here; ko marks
                    // a favourite.
                    if (favorito) {
                        btnFavorito.setBackgroundResource(R.drawable.background_circle_ko);
                    } else {
                        btnFavorito.setBackgroundResource(R.drawable.background_circle_ok);
                    }
                    padding = Utilidades.pxAdp(TaxistaActivity.this, 15);
                    btnFavorito.setPadding(padding, padding, padding, padding);

                    // Recomputed on every driver update, including the ones caused by this
                    // method's own write.
                    recalcularMedia(taxista.valoraciones, taxista.valoracion);
                } catch (Exception error) {}

                Utilidades.ocultarCargando(alert);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Utilidades.ocultarCargando(alert);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDatabaseReference.child("taxistas").child(idTaxista).removeEventListener(mTaxistaListener);
        if (mTaxiListener != null) mTaxiReference.removeEventListener(mTaxiListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Capturamos el botón de volver para cerrar esta actividad
        onBackPressed();
        TaxistaActivity.this.finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only writes to the database. The button colour changes when the driver listener receives the
     * new data.
     */
    private void cambiarFavorito() {
        if (favorito) {
            // Eliminamos de favoritos
            mDatabaseReference.child("taxistas").child(idTaxista).child("clientes").child(user.getUid()).removeValue();
        } else {
            // Agregamos a favoritos
            mDatabaseReference.child("taxistas").child(idTaxista).child("clientes").child(user.getUid()).setValue(true);
        }
    }

    // Función para comprobar si recalculamos la valoración media del taxista
    private void recalcularMedia(HashMap<String, Double> valoraciones, Double valoracionActual) {
        Double numIni = 0.0;
        int num = 0;

        // Si tiene array de valoraciones lo sumamos todo y lo guardamos en una variable
        if (valoraciones != null) {
            for (Map.Entry<String, Double> valoracion : valoraciones.entrySet()) {
                num++;
                numIni += valoracion.getValue();
            }
        }

        // Recalculamos la valoración media si hay valoraciones
        if (numIni > 0 && num > 0) {
            // Redondeamos con 2 decimales
            numIni = Math.round((numIni / num) * 100.0) / 100.0;
        }

        // A driver with no average yet gets the first one.
        if (valoracionActual == null || numIni.compareTo(valoracionActual) != 0) {
            // Actualizamos con la valoración final del taxista
            mDatabaseReference.child("taxistas").child(idTaxista).child("valoracion").setValue(numIni);
        }
    }

    /**
     * Runs on every driver update and binds the taxi listener anew to the driver's current idTaxi,
     * so its first callback checks the request button against this driver data.
     */
    private void escucharTaxi() {
        if (mTaxiListener != null) mTaxiReference.removeEventListener(mTaxiListener);
        mTaxiListener = null;
        if (taxista != null && taxista.idTaxi != null) {
            if (mTaxiListener == null) {
                // Listener para obtener los datos del taxi del taxista en tiempo real
                mTaxiReference = mDataBase.getReference().child("taxis").child(taxista.idTaxi);
                mTaxiListener = mTaxiReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        try {
                            // Obtenemos los datos del taxi
                            taxi = snapshot.getValue(Taxis.class);

                            // The node key is not one of the mapped fields, so it is copied from
                            // the snapshot; pedirTaxi relies on it.
                            taxi.idTaxi = snapshot.getKey();

                            // Comprobamos que esté cerca del punto de búsqueda
                            LatLng coord = new LatLng(taxi.coordLatitud,  taxi.coordLongitud);

                            Boolean cerca = false;
                            float distancia = Utilidades.calcularDistancia(coord, ubicacionBuscada);
                            // calcularDistancia gives kilometres, the unit of the search radius.
                            if (distancia <= Constantes.SEARCH_RADIUS) {
                                cerca = true;
                            }

                            // Comprobación para determinar si el taxi está libre y mostrar el botón o no
                            if (taxi.libre & cerca & taxista.libre) {
                                btnPedirTaxi.setVisibility(View.VISIBLE);
                            } else {
                                btnPedirTaxi.setVisibility(View.GONE);
                            }
                        } catch (Exception error) {}
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        }
    }

    // Función que pedirá el taxi al seleccionado
    private void pedirTaxi() {
        if (!Utilidades.isOnline(TaxistaActivity.this)) {
            Utilidades.mostrarToast(TaxistaActivity.this, getResources().getString(R.string.error_internet));

            return;
        }

        // Guardamos la carrera en Firebase
        Carreras carrera = new Carreras();
        // Built as "<idTaxi>-1". The suffix must match idEstadoCarrera set below, so the two must
        // change together.
        carrera._indTaxiEstado = taxi.idTaxi + "-1";
        carrera._indPush = "1-0";
        carrera.idEstadoCarrera = Constantes.CARRERA_SOLICITADA;
        carrera.calleRecogida = direccionBusqueda;
        carrera.coordLatitudRecogida = ubicacionBuscada.latitude;
        carrera.coordLongitudRecogida = ubicacionBuscada.longitude;
        carrera.fechaSolicitud = System.currentTimeMillis();
        carrera.idCliente = user.getUid();
        carrera.idTaxi = taxi.idTaxi;
        carrera.idTaxista = taxi.idTaxistaActivo;
        carrera.tokenCliente = tokenGCM;
        carrera.cliente = cliente;
        carrera.taxista = taxistaActivo;

        alert = Utilidades.mostrarCargando(TaxistaActivity.this, alert);

        DatabaseReference mDatabaseReferenceCarreras = mDataBase.getReference().child("carreras");
        // push().getKey() creates a new unique key on the client, so every request becomes its own
        // node under "carreras".
        mDatabaseReferenceCarreras.child(mDatabaseReferenceCarreras.push().getKey()).setValue(carrera, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                Utilidades.ocultarCargando(alert);

                if (error != null) {
                    Utilidades.mostrarToast(TaxistaActivity.this, getString(R.string.error_insercion_firebase));
                } else {
                    // Si la insercion se realiza correctamente volvemos al mapa
                    Intent i = new Intent(TaxistaActivity.this, MapaActivity.class);
                    // Clearing the task leaves MapaActivity alone on the stack, so Back cannot
                    // return to this request screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            }});
    }
}
