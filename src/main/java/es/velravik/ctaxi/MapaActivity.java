/*
 * Runs the client's map screen: it centres the camera on the device or on a saved searched
 * position, queries GeoFire around the camera target, and keeps one live Firebase listener and
 * marker for each nearby taxi that passes the saved filters. Tapping a taxi marker loads its
 * driver card, pedirTaxi writes a new ride under "carreras", and marcarTaxiPedido then follows
 * only that taxi and that ride, whose state changes cargarCarrera turns into button text, colours
 * and visibility. refTaxiVector, circleQuery and carreraListener are the shared listener state;
 * listenersRemove detaches them in onPause and before each new search. On every resume
 * recargarVista reads the client's newest ride to choose between a pending-ride view, the payment
 * screen or a fresh taxi search, while the "CTaxiTaxista" preferences carry filters, token, client
 * name and positions between screens.
 */
package es.velravik.ctaxi;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.navigation.NavigationView;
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
import es.velravik.ctaxi.Servicios.FetchAddressIntentService;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.LocationManager;
import es.velravik.ctaxi.Utilidades.RatingBar;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own location listener, map-ready callback and drawer item listener; onCreate
 * registers the last two, and activarLocalizacion registers the first on each resume.
 */
public class MapaActivity extends AppCompatActivity
        implements LocationListener, OnMapReadyCallback, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Loading dialog handle; it is passed into Utilidades.mostrarCargando and reassigned from its
     * result, so later ocultarCargando calls act on the dialog last shown.
     */
    private AlertDialog cargando;
    /**
     * Gates setCameraBounds and buscarTaxis; onMapLoaded sets it, and mapaNoCarreras and
     * mapaCarreraPendiente force it to true.
     */
    private boolean mapLoaded = false;
    /**
     * Zoom used for camera moves; setCameraBounds replaces it with the live camera zoom only when
     * it already differs from Constantes.MAP_ZOOM.
     */
    private float zoom = Constantes.MAP_ZOOM;
    /**
     * Registry keyed by taxi id, holding each taxi's latest data, marker and Firebase listener;
     * addTaxi adds entries, removeTaxi drops them, and callers clear it only after listenersRemove
     * has used it to detach listeners.
     */
    private HashMap<String, MarkViewRef> refTaxiVector = new HashMap<String, MarkViewRef>();
    private CardView cvBusqueda;
    private LinearLayout capaInfoTaxista;
    private Button btnPedirTaxi, btnBuscar, btnCancelar, btnRefrescar;
    private ImageView btnMenu, btnVer, btnFiltros, btnCerrarBusqueda;
    private TextView txtBusqueda, btn_menu_perfil, btn_menu_historial, btn_menu_taxis_cercanos, btn_menu_favoritos,
            btn_menu_valoracion, btn_menu_calculo, btn_menu_reserva, btn_cerrar_sesion,
            txtNombreTaxista, txtInfoTaxista, txtDistanciaTaxi;
    private ImageView imgTaxista;
    private RatingBar ratingBarTaxista;
    private DrawerLayout drawer;
    /**
     * Current GeoFire radius query; buscarTaxis replaces it after listenersRemove has stripped the
     * old one's listeners.
     */
    private GeoQuery circleQuery;
    /**
     * ubicacionCliente is the last device fix, ubicacionBuscada the searched point read from
     * preferences, and ubicacionMapa the camera target at the last handled idle event, used as
     * pickup point and search centre.
     */
    private LatLng ubicacionCliente, ubicacionBuscada, ubicacionMapa;
    /**
     * Live listener on the requested ride node; listenersRemove detaches it only while carrera and
     * its key are still set.
     */
    private ValueEventListener carreraListener;
    private AppCompatImageView btnUbicacion;
    private CoordinatorLayout capaBotonesSuperior;
    private GoogleMap mMap;
    private LocationManager mLocationManager;
    /**
     * Current ride; null when there is none, and its key is non-null only once the ride exists in
     * the database.
     */
    private Carreras carrera;
    /**
     * Read from preferences in onResume and written as tokenCliente into new and cancelled rides.
     */
    private String tokenGCM;
    private String direccionBusqueda;
    private String subdireccionBusqueda;
    private ArrayList<String> formatedAddresses;
    private ArrayList<Address> addresses;
    private AddressResultReceiver mResultReceiver;
    /**
     * Taxi whose driver card is shown or which was requested; addTaxi swaps in fresh snapshots of
     * it as they arrive.
     */
    private Taxis taxiActivo;
    /**
     * True while a ride is pending: buscarTaxis and markerClick return early, and addTaxi shows
     * the taxi even when it is not free or fails the filters.
     */
    private Boolean taxiPedido = false;
    /**
     * Whether the address bar should be visible; the eye button flips it and a pending ride forces
     * it off.
     */
    private Boolean verDirecciones = true;
    /**
     * Once true, device location fixes stop moving the camera.
     */
    private Boolean mapaMovido = false;
    /**
     * Loaded from preferences on resume, reset to false by every taxi search, and written back by
     * guardarUbicacionMapa.
     */
    private Boolean direccionBuscada = false;
    private String nombreCliente = "";
    private String nombreTaxista = "";
    /**
     * Number of camera idle events that ran a search; the first two always do, later ones only
     * after buscarDireccion sets enBusca.
     */
    private Integer primeraCarga = 0;
    /**
     * Set by buscarDireccion so the next camera move and idle after returning from the search
     * screen clear the old address and search again.
     */
    private Boolean enBusca = false;
    /**
     * Taxi filters loaded in onResume; false or 0 means that filter is off.
     */
    private Boolean fWifi = false;
    private Boolean fMascota = false;
    private Boolean fAdaptado = false;
    private Boolean fTPV = false;
    private int fPasajeros = 0;
    private int fIdTaxiTipo = 0;
    private FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    /**
     * "carreras" holds the ride records written and watched by this screen.
     */
    private DatabaseReference mDatabaseReferenceCarrera = mDataBase.getReference().child("carreras");
    /**
     * "taxisLocalizaciones" holds the GeoFire positions keyed by taxi id, which the radius query
     * scans.
     */
    private DatabaseReference geoFireReference = mDataBase.getReference().child("taxisLocalizaciones");
    private GeoFire geoFire = new GeoFire(geoFireReference);

    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    /**
     * Captured when the activity is built; getCurrentUser returns null when nobody is signed in,
     * and both pedirTaxi and recargarVista read its uid.
     */
    private FirebaseUser user = mAuth.getCurrentUser();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and listeners are wired here, but the map arrives later through onMapReady; until
        // then recargarVista, called from onResume, returns at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapModel);
        // getMapAsync delivers the map to onMapReady asynchronously, after this method and usually
        // after onResume.
        mapFragment.getMapAsync(this);
        // Asks for fine location up front so the my-location layer and location updates can work.
        checkLocationPermissions();

        // Only the instance is obtained here; onResume starts updates and attaches this activity
        // as listener.
        mLocationManager = LocationManager.getInstance(this);

        //Menu lateral izquierdo
        drawer = findViewById(R.id.drawer_layout);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        btnUbicacion = findViewById(R.id.btnUbicacion);
        capaBotonesSuperior = findViewById(R.id.capaBotonesSuperior);

        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the side drawer from the left edge.
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        btnFiltros = findViewById(R.id.btnFiltros);
        btnFiltros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, FiltrosActivity.class);
                startActivity(intent);
            }
        });

        btnVer = findViewById(R.id.btnVer);
        btnVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDirecciones();
            }
        });

        btnBuscar = findViewById(R.id.btnBuscar);
        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the camera target and address text in preferences before the nearby-taxis
                // screen opens.
                guardarUbicacionMapa();
                Intent intent = new Intent(MapaActivity.this, TaxisCercanosActivity.class);
                startActivity(intent);
            }
        });

        btnRefrescar = findViewById(R.id.btnRefrescar);
        btnRefrescar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recargarVista();
            }
        });

        btnCancelar = findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelarCarrera();
            }
        });

        cvBusqueda = findViewById(R.id.cvBusqueda);
        cvBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the address card opens the address search screen.
                buscarDireccion();
            }
        });

        txtBusqueda = findViewById(R.id.txtBusqueda);

        btnCerrarBusqueda = findViewById(R.id.btnCerrarBusqueda);
        btnCerrarBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDirecciones();
            }
        });

        capaInfoTaxista = findViewById(R.id.capaInfoTaxista);
        imgTaxista = findViewById(R.id.imgTaxista);
        txtNombreTaxista = findViewById(R.id.txtNombreTaxista);
        txtInfoTaxista = findViewById(R.id.txtInfoTaxista);
        txtDistanciaTaxi = findViewById(R.id.txtDistanciaTaxi);
        ratingBarTaxista = findViewById(R.id.ratingBarTaxista);

        btnPedirTaxi = findViewById(R.id.btnPedirTaxi);
        btnPedirTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pedirTaxi();
            }
        });

        // The Handler is created on the main thread, so address results are delivered on it and
        // may update txtBusqueda directly.
        mResultReceiver = new AddressResultReceiver(new Handler(), MapaActivity.this);

        // BOTONES MENU LATERAL
        btn_menu_perfil = findViewById(R.id.btn_menu_perfil);
        btn_menu_perfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, PerfilActivity.class);
                startActivity(intent);
                // Locks the drawer shut while the other screen is on top; onResume unlocks it
                // again.
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_historial = findViewById(R.id.btn_menu_historial);
        btn_menu_historial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, HistorialActivity.class);
                startActivity(intent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_taxis_cercanos = findViewById(R.id.btn_menu_taxis_cercanos);
        btn_menu_taxis_cercanos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guardarUbicacionMapa();
                Intent intent = new Intent(MapaActivity.this, TaxisCercanosActivity.class);
                startActivity(intent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_favoritos = findViewById(R.id.btn_menu_favoritos);
        btn_menu_favoritos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, TaxistasFavoritosActivity.class);
                startActivity(intent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_valoracion = findViewById(R.id.btn_menu_valoracion);
        btn_menu_valoracion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, TaxistasValoracion2Activity.class);
                startActivity(intent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_calculo = findViewById(R.id.btn_menu_calculo);
        btn_menu_calculo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapaActivity.this, CalculadorActivity.class);
                startActivity(intent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_menu_reserva = findViewById(R.id.btn_menu_reserva);
        btn_menu_reserva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.reservas.example/reservar/"));
                // Opens the page in an external browser in its own task.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        btn_cerrar_sesion = findViewById(R.id.btn_cerrar_sesion);
        btn_cerrar_sesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both calls sign out the same shared FirebaseAuth instance.
                mAuth.signOut();
                FirebaseAuth.getInstance().signOut();

                Intent i = new Intent(MapaActivity.this, LoginActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP with finish() leaves the login screen on top without
                // this map screen behind it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        // Stops location updates and detaches every GeoFire and Firebase listener so no callback
        // touches the map while paused; onResume reattaches them through recargarVista.
        super.onPause();
        desactivarLocalizacion();
        listenersRemove();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the shared preferences that other screens write: filters, token, client name and a
        // searched position.
        SharedPreferences preferencias = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);

        tokenGCM = preferencias.getString("tokenGCM", "");

        try {
            // A value stored under another type throws here and is treated as no searched address.
            direccionBuscada = preferencias.getBoolean("direccionBuscada", false);
        } catch (Exception e) {
            direccionBuscada = false;
        }

        if (direccionBuscada) {
            // A searched position wins over the device location, so later fixes must not move the
            // camera away from it.
            mapaMovido = true;
            try {
                // Missing keys default to "0", giving the point (0,0); a parse error skips the
                // camera move and keeps the previous ubicacionBuscada.
                Double latitudBuscada = Double.parseDouble(preferencias.getString("latitudBuscada", "0"));
                Double longitudBuscada = Double.parseDouble(preferencias.getString("longitudBuscada", "0"));
                ubicacionBuscada = new LatLng(latitudBuscada, longitudBuscada);
                setCameraBounds();
            } catch (Exception e) {

            }
        }

        // Cargar filtros
        fWifi = preferencias.getBoolean("fWifi", false);
        fMascota = preferencias.getBoolean("fMascota", false);
        fAdaptado = preferencias.getBoolean("fAdaptado", false);
        fTPV = preferencias.getBoolean("fTPV", false);
        fPasajeros = preferencias.getInt("fPasajeros", 0);
        fIdTaxiTipo = preferencias.getInt("fIdTaxiTipo", 0);

        // Client name that pedirTaxi writes into the ride record.
        nombreCliente = preferencias.getString("cliente", "");

        // Location listening starts before the view reload so fixes can arrive while the ride
        // lookup is in flight.
        activarLocalizacion();
        recargarVista();
        // Undoes the lock set when a drawer button opened another screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Per-taxi bookkeeping in refTaxiVector: the latest taxi data, its marker (null while hidden)
     * and the value listener that must be detached on removal.
     */
    public static class MarkViewRef {
        Taxis taxi;
        Marker marker;
        ValueEventListener listener;

        MarkViewRef() {
            taxi = null;
            marker = null;
            listener = null;
        }
    }

    /**
     * Handles drawer menu items with the same targets as the drawer buttons; screen items build an
     * intent started after the chain, the booking item opens the browser at once, and logout
     * finishes this activity before its login intent starts. Returning true marks the item as
     * handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        Intent intent = null;

        if (id == R.id.nav_perfil) {
            intent = new Intent(MapaActivity.this, PerfilActivity.class);
        } else if (id == R.id.nav_historial) {
            intent = new Intent(MapaActivity.this, HistorialActivity.class);
        } else if (id == R.id.nav_taxis_cercanos) {
            guardarUbicacionMapa();
            intent = new Intent(MapaActivity.this, TaxisCercanosActivity.class);
        } else if (id == R.id.nav_taxistas_favoritos) {
            intent = new Intent(MapaActivity.this, TaxistasFavoritosActivity.class);
        } else if (id == R.id.nav_valoracion) {
            intent = new Intent(MapaActivity.this, TaxistasValoracionActivity.class);
        } else if (id == R.id.nav_calculadora) {
            intent = new Intent(MapaActivity.this, CalculadorActivity.class);
        } else if (id == R.id.nav_anticipada) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.reservas.example/reservar/"));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browserIntent);
        } else if (id == R.id.nav_logout) {
            mAuth.signOut();
            FirebaseAuth.getInstance().signOut();

            intent = new Intent(MapaActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }

        if (intent != null) {
            startActivity(intent);
        }

        // Asks the system to rebuild the options menu.
        invalidateOptionsMenu();

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Keeps the map, installs the camera and marker callbacks, turns on map UI, then calls
     * recargarVista, which now passes its null-map check.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Only after this does setCameraBounds move the camera or buscarTaxis run, unless
                // mapaNoCarreras or mapaCarreraPendiente force the flag.
                mapLoaded = true;
                setCameraBounds();
            }
        });

        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // During the first two loads, or right after an address search, any camera move
                // clears the address text and hides the address bar and driver card; plain drags
                // later leave them alone.
                if (primeraCarga < 2 ||
                        enBusca) {
                    mapaMovido = true;
                    txtBusqueda.setText("");
                    ocultarDirecciones();
                    ocultarInfoTaxi();
                }
            }
        });

        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                if (primeraCarga < 2 ||
                        enBusca) {

                    // The idle camera target becomes the pickup point and search centre; the
                    // marker is added after buscarTaxis because that call clears the map.
                    ubicacionMapa = mMap.getCameraPosition().target;
                    buscarTaxis(ubicacionMapa);
                    getAddressFromLocation(ubicacionMapa);

                    // After two handled idles only a new address search re-enables this block.
                    primeraCarga++;
                    enBusca = false;

                    BitmapDescriptor iconoMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker);
                    mMap.addMarker(new MarkerOptions().position(ubicacionMapa).icon(iconoMarker));
                }
            }

        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                markerClick(marker);
                // Returning true consumes the click, so the map skips its default info window and
                // camera move.
                return true;
            }
        });

        // Without location permission setMyLocationEnabled throws, and the remaining UI settings
        // in this block are skipped.
        try {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMapToolbarEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setCompassEnabled(false);
            // Padding in pixels at top and bottom shifts the map controls and the camera's
            // effective centre.
            mMap.setPadding(0, 80, 0, 90);
        } catch (SecurityException se) {
        }

        recargarVista();

    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and the previous position kept.
        if (location == null) return;

        ubicacionCliente = new LatLng(location.getLatitude(), location.getLongitude());

        // Follows the device only until the user moves the map or a searched position is loaded.
        if (!mapaMovido) {
            setCameraBounds();
        }

        // SE GUARDA LA LOCALIZACION
        SharedPreferences preferencias = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);

        // Stores the fix as decimal strings; commit writes synchronously on the main thread.
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("latitudActual", String.valueOf(ubicacionCliente.latitude));
        editor.putString("longitudActual", String.valueOf(ubicacionCliente.longitude));
        editor.commit();
    }

    /**
     * Moves the camera to the searched position when known, else to the device position; with
     * neither, or before the map has loaded, the camera stays put.
     */
    private void setCameraBounds() {
        if (!mapLoaded) return;

        final LatLngBounds.Builder mapBounds = LatLngBounds.builder();
        if (ubicacionCliente != null)
            mapBounds.include(ubicacionCliente);

        if (ubicacionBuscada != null)
            mapBounds.include(ubicacionBuscada);

        // Example: while zoom still equals Constantes.MAP_ZOOM the stored value is used as is;
        // once it differs, the camera's current zoom is kept, so later recentres preserve a user
        // zoom.
        if (zoom != Constantes.MAP_ZOOM) {
            zoom = mMap.getCameraPosition().zoom;
        }

        if (ubicacionBuscada != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ubicacionBuscada, zoom);
            mMap.animateCamera(cu);
        } else if (ubicacionCliente != null) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(ubicacionCliente, zoom);
            mMap.animateCamera(cu);
        }
    }

    private void activarLocalizacion() {
        // Location updates start only once. The listener is added on every resume; onPause
        // removes it and disconnects again.
        if (!mLocationManager.hasLocationUpdatesEnabled()) {
            mLocationManager.setStartUpdates(Constantes.POSITIONING_INTERVAL_MEDIUM_SPEED_UPDATES, Constantes.POSITIONING_FASTEST_INTERVAL_MEDIUM_SPEED_UPDATES);
        }
        mLocationManager.addLocationListener(this);
    }

    private void desactivarLocalizacion() {
        // Detaching this listener before disconnecting stops fixes from reaching a paused
        // activity.
        mLocationManager.removeLocationListener(this);
        mLocationManager.disconnect();
    }

    /**
     * Starts a fresh taxi search around a point: it skips while the map is unloaded or a ride is
     * pending, shows the refresh button when offline or when the point is null, and otherwise
     * replaces all taxi listeners and markers with a new GeoFire query.
     */
    private void buscarTaxis(LatLng ubicacion) {
        if (!mapLoaded) return;

        if (taxiPedido) return;

        if (!Utilidades.isOnline(this)) {
            btnRefrescar.setVisibility(View.VISIBLE);
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            return;
        }

        if (ubicacion == null) {
            btnRefrescar.setVisibility(View.VISIBLE);
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_ubicacion));

            return;
        }

        btnRefrescar.setVisibility(View.GONE);

        // listenersRemove walks refTaxiVector to detach each taxi listener, so it must run before
        // the clear; reversed, those listeners would stay attached with no entry to remove them.
        listenersRemove();
        refTaxiVector.clear();
        // Clearing the map also removes the pickup marker, which the idle callback adds back after
        // this call.
        mMap.clear();

        // GeoFire radius is in kilometres, so this finds taxis within SEARCH_RADIUS km of the point.
        circleQuery = geoFire.queryAtLocation(new GeoLocation(ubicacion.latitude, ubicacion.longitude), Constantes.SEARCH_RADIUS);
        circleQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String id, GeoLocation center) {
                // Each taxi entering the circle gets its own live listener and, if it qualifies, a
                // marker.
                addTaxi(id);
            }

            @Override
            public void onKeyExited(String id) {
                // Taxis leaving the circle lose marker, listener and registry entry.
                removeTaxi(id);
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryReady() {
            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
            }
        });

        // Any later guardarUbicacionMapa stores false, so the next resume does not recentre on the
        // old searched point.
        direccionBuscada = false;

        btnCancelar.setVisibility(View.GONE);
        capaInfoTaxista.setVisibility(View.GONE);
        btnVer.setVisibility(View.VISIBLE);
    }

    /**
     * Registers a taxi once, ignoring duplicate ids: a placeholder entry plus a live listener on
     * "taxis/<id>" that shows, moves or hides its marker on every change.
     */
    private void addTaxi(String idTaxi) {
        if (!refTaxiVector.containsKey(idTaxi)) {
            MarkViewRef markViewRef = new MarkViewRef();
            markViewRef.taxi = new Taxis();
            markViewRef.taxi.idTaxi = idTaxi;

            DatabaseReference ref = mDataBase.getReference().child("taxis").child(idTaxi);
            markViewRef.listener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // A missing taxi node gives a null value, and an entry already removed
                        // makes myMarkViewRef null; either throws and the catch below drops this
                        // update.
                        Taxis taxi = dataSnapshot.getValue(Taxis.class);
                        taxi.idTaxi = dataSnapshot.getKey();

                        MarkViewRef myMarkViewRef = refTaxiVector.get(taxi.idTaxi);
                        myMarkViewRef.taxi = taxi;

                        // Every active filter must match. Example: fPasajeros 5 rejects a taxi
                        // with fPasajeros 4; fIdTaxiTipo 2 rejects type 3; a 0 in either means no
                        // check.
                        Boolean cumpleFiltros = true;

                        if (fWifi && !taxi.fWifi)
                            cumpleFiltros = false;

                        if (fMascota && !taxi.fMascota)
                            cumpleFiltros = false;

                        if (fAdaptado && !taxi.fAdaptado)
                            cumpleFiltros = false;

                        if (fTPV && !taxi.fTPV)
                            cumpleFiltros = false;

                        if ((fPasajeros > 0) && (taxi.fPasajeros < fPasajeros))
                            cumpleFiltros = false;

                        if ((fIdTaxiTipo > 0) && (taxi.fIdTaxiTipo != fIdTaxiTipo))
                            cumpleFiltros = false;
                        // Shown only when in service with an active driver, and either free and
                        // matching the filters, or any taxi while a ride is pending, when only the
                        // requested taxi is registered.
                        if (taxi.enServicio &&
                                taxi.idTaxistaActivo != null &&
                                ((taxi.libre && cumpleFiltros) || taxiPedido)) {
                            LatLng posicion = new LatLng(taxi.coordLatitud, taxi.coordLongitud);
                            // The marker is created once and tagged with the taxi id so
                            // markerClick can find the registry entry; later snapshots only move
                            // it.
                            if (myMarkViewRef.marker == null) {
                                BitmapDescriptor iconoMarker = BitmapDescriptorFactory.fromResource(R.mipmap.taxi_mapa);
                                myMarkViewRef.marker = mMap.addMarker(new MarkerOptions().position(posicion).icon(iconoMarker));
                                myMarkViewRef.marker.setTag(taxi.idTaxi);
                            } else {
                                myMarkViewRef.marker.setPosition(posicion);
                            }

                            // For the selected or requested taxi, refreshes the travel estimate to
                            // the pickup point and keeps the fresh snapshot; the driver is fetched
                            // only while the name field is still empty.
                            if (taxiActivo != null && taxiActivo.idTaxi.equals(taxi.idTaxi)) {
                                Utilidades.getTimePoints(posicion, ubicacionMapa, txtDistanciaTaxi);

                                taxiActivo = taxi;

                                if (txtNombreTaxista.getText().toString().equals("") && taxiActivo.idTaxistaActivo != null)
                                    escucharTaxista(taxiActivo.idTaxistaActivo);
                            }
                        } else {
                            // A hidden taxi keeps its listener, so its marker returns when the
                            // taxi becomes free, in service or matches the filters again.
                            if (myMarkViewRef.marker != null) {
                                myMarkViewRef.marker.remove();
                                myMarkViewRef.marker = null;
                            }
                        }

                        refTaxiVector.put(taxi.idTaxi, myMarkViewRef);

                    } catch (Exception e) {

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // The entry is stored right after registering, before Firebase delivers the first
            // snapshot on the main thread, so onDataChange finds it.
            refTaxiVector.put(idTaxi, markViewRef);
        }
    }

    /**
     * Undoes addTaxi for one id: removes the marker, detaches the listener from the same node path
     * and drops the entry; unknown ids are ignored.
     */
    private void removeTaxi(String key) {
        if (refTaxiVector.containsKey(key)) {
            MarkViewRef markViewRef = refTaxiVector.get(key);

            if (markViewRef.marker != null) {
                markViewRef.marker.remove();
                markViewRef.marker = null;
            }

            if (markViewRef.listener != null) {
                mDataBase.getReference().child("taxis").child(key).removeEventListener(markViewRef.listener);
                markViewRef.listener = null;
            }

            refTaxiVector.remove(key);
        }
    }

    /**
     * Selects a taxi from its marker while no ride is pending; the driver card and travel estimate
     * load only when the taxi has an active driver.
     */
    private void markerClick(Marker marker) {
        if (taxiPedido) return;

        // Only taxi markers carry a tag; the pickup marker has none
        if (marker.getTag() == null) return;

        // The tag is the taxi id set in addTaxi, the key of refTaxiVector.
        String key = marker.getTag().toString();

        MarkViewRef markViewRef = refTaxiVector.get(key);
        taxiActivo = markViewRef.taxi;

        if (taxiActivo.idTaxistaActivo != null) {
            escucharTaxista(taxiActivo.idTaxistaActivo);
            Utilidades.getTimePoints(new LatLng(taxiActivo.coordLatitud, taxiActivo.coordLongitud), ubicacionMapa, txtDistanciaTaxi);
        }
    }

    /**
     * Reads the driver once and fills the card: full name, rating, plate and brand of taxiActivo,
     * and a circle-cropped photo when foto is non-empty. Any failure, such as a missing node,
     * leaves the card hidden.
     */
    private void escucharTaxista(final String idTaxista) {
        DatabaseReference mDatabaseRef = mDataBase.getReference().child("taxistas").child(idTaxista);
        mDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    Taxistas taxista = dataSnapshot.getValue(Taxistas.class);
                    taxista.idTaxista = dataSnapshot.getKey();

                    // Kept in a field because pedirTaxi writes it into the ride record.
                    nombreTaxista = taxista.nombre + " " + taxista.apellidos;
                    txtNombreTaxista.setText(nombreTaxista);
                    if (taxista.valoracion != null) {
                        ratingBarTaxista.setRating(taxista.valoracion.floatValue());
                        ratingBarTaxista.refreshUI();
                    }
                    // Plate and brand come from the selected taxi, not from the driver record.
                    txtInfoTaxista.setText(taxiActivo.matricula + " / " + taxiActivo.marca);

                    if (!taxista.foto.equals("")) {
                        Glide.with(MapaActivity.this)
                                .load(taxista.foto)
                                .apply(RequestOptions.circleCropTransform())
                                .into(imgTaxista);
                    }

                    capaInfoTaxista.setVisibility(View.VISIBLE);
                } catch (Exception e) {

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Creates a ride for the selected taxi, only when no stored ride exists; it expects taxiActivo
     * and ubicacionMapa to be set, which a marker tap and the first camera idle provide.
     */
    private void pedirTaxi() {
        if (!Utilidades.isOnline(this)) {
            btnRefrescar.setVisibility(View.VISIBLE);
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            return;
        }
        btnRefrescar.setVisibility(View.GONE);

        if (carrera == null || carrera.key == null) {
            if (Utilidades.isOnline(this)) {
                carrera = new Carreras();
                // Composite index strings: the taxi id with state 1, and the push marker "1-0";
                // cancelarCarrera rewrites both in the same pattern with 8.
                carrera._indTaxiEstado = taxiActivo.idTaxi + "-1";
                carrera._indPush = "1-0";
                carrera.idEstadoCarrera = Constantes.CARRERA_SOLICITADA;
                // The pickup street is whatever the address bar shows, and the pickup point is the
                // camera target.
                carrera.calleRecogida = txtBusqueda.getText().toString();
                carrera.coordLatitudRecogida = ubicacionMapa.latitude;
                carrera.coordLongitudRecogida = ubicacionMapa.longitude;
                carrera.fechaSolicitud = System.currentTimeMillis();
                carrera.idCliente = user.getUid();
                carrera.idTaxi = taxiActivo.idTaxi;
                carrera.idTaxista = taxiActivo.idTaxistaActivo;
                carrera.tokenCliente = tokenGCM;
                carrera.cliente = nombreCliente;
                carrera.taxista = nombreTaxista;

                cargando = Utilidades.mostrarCargando(MapaActivity.this, cargando);

                // The push key is generated locally, so it is known before the write and stored in
                // carrera.key only when the write succeeds.
                String idCarrera = mDatabaseReferenceCarrera.push().getKey();
                mDatabaseReferenceCarrera.child(idCarrera).setValue(carrera, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference ref) {
                        Utilidades.ocultarCargando(cargando);
                        if (error != null) {
                            Utilidades.mostrarToast(MapaActivity.this, getString(R.string.error_insercion_firebase));
                        } else {
                            // On failure the key stays null, so the next tap builds and pushes a
                            // completely new ride.
                            carrera.key = idCarrera;

                            btnPedirTaxi.setText(getString(R.string.action_esperar_taxi));
                            Utilidades.cambiarColorFondo(getApplicationContext(), btnPedirTaxi, R.color.colorPedido);

                            // Switches the map to follow only this taxi and this ride.
                            marcarTaxiPedido();
                        }
                    }
                });
            } else {
                Utilidades.mostrarToast(MapaActivity.this, getString(R.string.error_conexion));
            }
        }
    }

    /**
     * Puts the screen into pending-ride mode: drops all search listeners and markers, redraws the
     * pickup marker from the ride, hides the address bar and search button, registers only the
     * requested taxi and watches the ride node.
     */
    private void marcarTaxiPedido() {
        // Set before addTaxi so the requested taxi's snapshot passes the visibility test whether
        // or not it is free or matches the filters.
        taxiPedido = true;

        listenersRemove();
        refTaxiVector.clear();
        mMap.clear();

        BitmapDescriptor iconoMarker = BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker);
        LatLng posicion = new LatLng(carrera.coordLatitudRecogida, carrera.coordLongitudRecogida);
        mMap.addMarker(
                new MarkerOptions()
                        .position(posicion)
                        .icon(iconoMarker)
        );

        verDirecciones = false;

        ocultarDirecciones();

        btnBuscar.setVisibility(View.GONE);

        addTaxi(taxiActivo.idTaxi);

        // Every change to the ride, including its first snapshot, goes through cargarCarrera.
        carreraListener = mDatabaseReferenceCarrera.child(carrera.key).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                cargarCarrera(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Detaches the GeoFire query, each registered taxi listener and the ride listener; it leaves
     * the registry and map untouched, which callers clear themselves.
     */
    private void listenersRemove() {
        if (circleQuery != null) {
            circleQuery.removeAllListeners();
        }

        for (Map.Entry<String, MarkViewRef> entry : refTaxiVector.entrySet()) {
            String key = entry.getKey();
            DatabaseReference ref = mDataBase.getReference().child("taxis").child(key);
            ref.removeEventListener(entry.getValue().listener);
        }

        if (carrera != null && carrera.key != null && carreraListener != null) {
            mDatabaseReferenceCarrera.child(carrera.key).removeEventListener(carreraListener);
        }
    }

    /**
     * Flips the address bar and swaps the eye icon to match the new state.
     */
    private void toggleDirecciones() {
        verDirecciones = !verDirecciones;

        if (verDirecciones) {
            mostrarDirecciones();
            Utilidades.cambiarImagenFondo(getApplicationContext(), btnVer, R.mipmap.ic_eye);
        } else {
            ocultarDirecciones();
            Utilidades.cambiarImagenFondo(getApplicationContext(), btnVer, R.mipmap.ic_no_eye);
        }
    }

    private void mostrarDirecciones() {
        btnCerrarBusqueda.setVisibility(View.VISIBLE);
        cvBusqueda.setVisibility(View.VISIBLE);

        // The location button is hidden while the address bar is showing.
        btnUbicacion.setVisibility(View.GONE);
    }

    private void ocultarDirecciones() {
        btnCerrarBusqueda.setVisibility(View.GONE);
        cvBusqueda.setVisibility(View.GONE);

        // The location button is hidden here only when addresses are switched off.
        if (!verDirecciones)
            btnUbicacion.setVisibility(View.GONE);
    }

    private void mostrarInfoTaxi() {
        capaInfoTaxista.setVisibility(View.VISIBLE);
    }

    private void ocultarInfoTaxi() {
        // The driver card stays visible while a ride is pending, even when the camera moves.
        if (!taxiPedido)
            capaInfoTaxista.setVisibility(View.GONE);
    }

    /**
     * Applies each ride update. Requested shows the waiting button and cancel; accepted hides
     * cancel; started hides the distance; finished or paid opens payment and resets the map;
     * client confirmation, either cancellation and unknown states reset to search mode.
     */
    private void cargarCarrera(DataSnapshot dataSnapshot) {
        carrera = dataSnapshot.getValue(Carreras.class);
        carrera.key = dataSnapshot.getKey();

        switch (carrera.idEstadoCarrera) {
            case Constantes.CARRERA_SOLICITADA:
                btnPedirTaxi.setText(getResources().getString(R.string.action_esperar_taxi));
                Utilidades.cambiarColorFondo(getApplicationContext(), btnPedirTaxi, R.color.colorPedido);

                txtDistanciaTaxi.setVisibility(View.VISIBLE);
                btnCancelar.setVisibility(View.VISIBLE);

                mostrarVistas();
                mostrarInfoTaxi();
                Utilidades.ocultarCargando(cargando);
                break;
            case Constantes.CARRERA_ACEPTADA:
                btnPedirTaxi.setText(getResources().getString(R.string.action_confirmado_taxi));
                Utilidades.cambiarColorFondo(getApplicationContext(), btnPedirTaxi, R.color.colorConfirmado);

                txtDistanciaTaxi.setVisibility(View.VISIBLE);
                btnCancelar.setVisibility(View.GONE);

                mostrarVistas();
                mostrarInfoTaxi();
                Utilidades.ocultarCargando(cargando);
                break;
            case Constantes.CARRERA_INICIADA:
                btnPedirTaxi.setText(getResources().getString(R.string.action_iniciado_taxi));
                Utilidades.cambiarColorFondo(getApplicationContext(), btnPedirTaxi, R.color.colorIniciado);

                txtDistanciaTaxi.setVisibility(View.GONE);
                btnCancelar.setVisibility(View.GONE);

                mostrarVistas();
                mostrarInfoTaxi();

                Utilidades.ocultarCargando(cargando);
                break;
            // The payment screen opens first, then the taxi listener and registry are torn down
            // before limpiarMapa starts a new search.
            case Constantes.CARRERA_FINALIZADA:
            case Constantes.CARRERA_PAGADA:
                mapaPago();

                ocultarInfoTaxi();
                listenersRemove();
                refTaxiVector.clear();
                limpiarMapa();

                break;
            case Constantes.CARRERA_CLIENTE_CONFIRMADA:
                limpiarMapa();

                break;
            case Constantes.CARRERA_CANCELADA_TAXISTA:
                // The driver's cancellation reason is appended to the hint text.
                Utilidades.mostrarToast(this, getResources().getString(R.string.hint_taxi_cancelacion) + carrera.motivoCancelacionTaxista);
                limpiarMapa();
                break;
            case Constantes.CARRERA_CANCELADA_CLIENTE:
                limpiarMapa();

                break;
            default:
                limpiarMapa();
                break;
        }
    }

    /**
     * Returns to search mode: clears the map and pending flag, restores the request button, shows
     * the address bar, detaches listeners and searches around the device position.
     */
    private void limpiarMapa() {
        taxiPedido = false;

        mMap.clear();

        capaInfoTaxista.setVisibility(View.GONE);
        btnPedirTaxi.setText(getResources().getString(R.string.action_pedir_taxi));
        Utilidades.cambiarColorFondo(MapaActivity.this, btnPedirTaxi, R.color.colorPedir);

        txtDistanciaTaxi.setVisibility(View.VISIBLE);
        btnBuscar.setVisibility(View.VISIBLE);

        verDirecciones = true;
        mostrarDirecciones();

        // Runs while carrera is still set, because listenersRemove needs carrera.key to detach the
        // ride listener; nulling carrera first would leave that listener attached.
        listenersRemove();

        carrera = null;
        // Searches at the device fix, not the camera target; with no fix yet buscarTaxis shows the
        // location error and the refresh button.
        buscarTaxis(ubicacionCliente);
    }

    /**
     * Rebuilds the screen from the database: hides the top buttons, shows the loader, sets the
     * filter icon, then reads the client's newest ride to pick the pending, payment or no-ride
     * view.
     */
    private void recargarVista() {
        // Before the map is ready nothing is loaded: onMapReady calls this again.
        if (mMap == null) return;

        btnRefrescar.setVisibility(View.GONE);

        ocultarVistas();
        cargando = Utilidades.mostrarCargando(MapaActivity.this, cargando);

        // The plain settings icon means no filter is active; any active filter switches to the
        // other icon.
        if (!fWifi && !fMascota && !fAdaptado && !fTPV &&
                !(fPasajeros > 0) && !(fIdTaxiTipo > 0)) {
            Utilidades.cambiarImagenFondo(MapaActivity.this, btnFiltros, R.mipmap.ic_configuracion);
        } else {
            Utilidades.cambiarImagenFondo(MapaActivity.this, btnFiltros, R.mipmap.ic_no_configuracion);
        }

        // Pedir carrera
        if (Utilidades.isOnline(this)) {

            // Rides with the same idCliente are ordered by key, and push keys sort by creation
            // time, so limitToLast(1) reads the client's newest ride.
            mDatabaseReferenceCarrera
                    .orderByChild("idCliente")
                    .equalTo(user.getUid())
                    .limitToLast(1)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getChildrenCount() > 0) {
                                for (DataSnapshot carreraSnapshot : dataSnapshot.getChildren()) {
                                    carrera = carreraSnapshot.getValue(Carreras.class);
                                    carrera.key = carreraSnapshot.getKey();
                                    // Requested, accepted and started rides resume pending mode,
                                    // finished or paid ones go to payment, and any other state
                                    // counts as no ride.
                                    switch (carrera.idEstadoCarrera) {
                                        case Constantes.CARRERA_SOLICITADA:
                                        case Constantes.CARRERA_ACEPTADA:
                                        case Constantes.CARRERA_INICIADA:
                                            mapaCarreraPendiente();
                                            break;
                                        case Constantes.CARRERA_FINALIZADA:
                                        case Constantes.CARRERA_PAGADA:
                                            mapaPago();
                                            break;
                                        default:
                                            carrera = null;

                                            mapaNoCarreras(ubicacionMapa);
                                    }

                                    // The query returns at most one child, so the loop stops after
                                    // the first.
                                    break;

                                }
                            } else {
                                carrera = null;
                                mapaNoCarreras(ubicacionMapa);
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A failed read is treated as having no ride, after showing the
                            // refresh button and an error.
                            btnRefrescar.setVisibility(View.VISIBLE);
                            Utilidades.mostrarToast(MapaActivity.this, getString(R.string.error_conexion));
                            mapaNoCarreras(ubicacionMapa);
                        }
                    });
        } else {
            btnRefrescar.setVisibility(View.VISIBLE);
            Utilidades.mostrarToast(this, getString(R.string.error_conexion));

            mapaNoCarreras(ubicacionMapa);
        }


    }

    /**
     * Resets to the no-ride state and searches around the given point; the parameter shadows the
     * field of the same name. Before the first camera idle the point is null, so buscarTaxis only
     * shows the location error and the idle callback runs the real search later.
     */
    private void mapaNoCarreras(LatLng ubicacionMapa) {
        taxiActivo = null;
        carrera = null;
        taxiPedido = false;

        btnPedirTaxi.setText(getResources().getString(R.string.action_pedir_taxi));
        Utilidades.cambiarColorFondo(getApplicationContext(), btnPedirTaxi, R.color.colorPedir);

        txtDistanciaTaxi.setVisibility(View.VISIBLE);

        // Forced to true so buscarTaxis runs even if onMapLoaded has not fired yet; the map itself
        // is ready, because recargarVista waits for it.
        mapLoaded = true;
        buscarTaxis(ubicacionMapa);
        // The loader shown by recargarVista is hidden here once the search has started.
        Utilidades.ocultarCargando(cargando);

        mostrarVistas();
    }

    /**
     * Hides the driver card and opens the payment screen for the current ride key.
     */
    private void mapaPago() {
        capaInfoTaxista.setVisibility(View.GONE);

        Intent intent = new Intent(MapaActivity.this, PagoActivity.class);
        intent.putExtra(Constantes.IDCARRERA, carrera.key);
        startActivity(intent);
    }

    /**
     * Restores pending mode from a stored ride: taxiActivo holds only the id until addTaxi's first
     * snapshot, whose matching id replaces it with full data.
     */
    private void mapaCarreraPendiente() {
        taxiActivo = new Taxis();
        taxiActivo.idTaxi = carrera.idTaxi;
        taxiPedido = true;

        addTaxi(carrera.idTaxi);
        mapLoaded = true;
        marcarTaxiPedido();
    }

    /**
     * Opens the address search screen while online, after saving the map state, with the current
     * text, the visible region corners and bounds, and the last geocoded lines.
     */
    private void buscarDireccion() {
        if (!Utilidades.isOnline(this)) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            return;
        }

        guardarUbicacionMapa();

        // The next camera move and idle after returning run a new search and reverse geocode at
        // the chosen place.
        enBusca = true;

        Intent i = new Intent(MapaActivity.this, BuscarDireccion2Activity.class);
        // Passes the bar text as a CharSequence extra.
        i.putExtra("direccion", txtBusqueda.getText());

        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        Bundle b = new Bundle();
        b.putParcelable(Constantes.LOCATION_NEAR_LEFT, visibleRegion.nearLeft);
        b.putParcelable(Constantes.LOCATION_FAR_RIGHT, visibleRegion.farRight);

        i.putExtra(Constantes.LOCATION_MAPBOUNDS, b);

        i.putExtra("activityOrigen", "mapa");
        i.putExtra("bounds", visibleRegion.latLngBounds);
        i.putExtra("direccionBusqueda", direccionBusqueda);
        i.putExtra("subdireccionBusqueda", subdireccionBusqueda);

        startActivity(i);

    }

    /**
     * Stores the camera target, the searched flag and the bar text; onResume reads them back, so
     * ubicacionMapa must already be set by a camera idle.
     */
    private void guardarUbicacionMapa() {
        SharedPreferences preferencias = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();

        editor.putString("latitudBuscada", String.valueOf(ubicacionMapa.latitude));
        editor.putString("longitudBuscada", String.valueOf(ubicacionMapa.longitude));
        editor.putBoolean("direccionBuscada", direccionBuscada);

        editor.putString("direccionBusqueda", txtBusqueda.getText().toString());
        editor.commit();
    }

    private void ocultarVistas() {
        // The top button row stays hidden while the screen is loading.
        capaBotonesSuperior.setVisibility(View.GONE);
    }

    private void mostrarVistas() {
        capaBotonesSuperior.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for a cancellation reason and updates the ride only when online.
     */
    private void cancelarCarrera() {
        if (!Utilidades.isOnline(this)) {
            Utilidades.mostrarToast(this, getString(R.string.error_conexion));
            return;
        }

        LayoutInflater layoutInflater = MapaActivity.this.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_cancelar_carrera, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MapaActivity.this)
                .setTitle(getString(R.string.dialog_title_cancelacion_carrera))
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.dialog_action_rechazar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText txtMotivoCancelacion = dialogLayout.findViewById(R.id.txtMotivoCancelacion);

                        String motivo = txtMotivoCancelacion.getText().toString().trim();

                        // Example: "  no  " trims to "no", length 2, and is rejected; the dialog
                        // still closes after the toast, so the user must open it again.
                        if (motivo.length() < 5) {
                            Utilidades.mostrarToast(MapaActivity.this, getString(R.string.error_longitud_motivo_cancelacion));
                            txtMotivoCancelacion.requestFocus();
                            return;
                        }

                        // A partial update: only these fields change, and carreraListener then
                        // sees the cancelled state and cargarCarrera resets the map.
                        HashMap<String, Object> carreraCancel = new HashMap<String, Object>();
                        carreraCancel.put("_indPush", "8-0");
                        carreraCancel.put("_indTaxiEstado", carrera.idTaxi + "-8");
                        carreraCancel.put("idEstadoCarrera", Constantes.CARRERA_CANCELADA_CLIENTE);
                        carreraCancel.put("motivoCancelacionCliente", motivo);
                        carreraCancel.put("tokenCliente", tokenGCM);

                        mDatabaseReferenceCarrera.child(carrera.key).updateChildren(carreraCancel, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError error, DatabaseReference ref) {
                                if (error != null) {
                                    Utilidades.mostrarToast(MapaActivity.this, getString(R.string.error_general));
                                }
                            }
                        });

                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Receiver for data sent from FetchAddressIntentService.
     */
    class AddressResultReceiver extends ResultReceiver {
        Context context;

        private AddressResultReceiver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        /**
         * Receives data sent from FetchAddressIntentService and updates the address shown on the map screen.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The result code is not checked; a missing list leaves the bar unchanged.
            addresses = resultData.getParcelableArrayList(Constantes.RESULT_DATA_KEY);

            if (addresses != null) {
                formatedAddresses = new ArrayList<>();
                for (Address address : addresses) {
                    ArrayList<String> addressFragments = new ArrayList<>();
                    // Fetch the address lines using getAddressLine and join them.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressFragments.add(address.getAddressLine(i));
                    }
                    formatedAddresses.add(TextUtils.join(", ", addressFragments));
                    // With several addresses these fields end up holding the lines of the last
                    // one; getAddressLine(1) is null when an address has only one line.
                    direccionBusqueda = address.getAddressLine(0);
                    subdireccionBusqueda = address.getAddressLine(1);
                }

                Log.d(Constantes.TAG, "direccionBusqueda: " + direccionBusqueda);
                Log.d(Constantes.TAG, "formatedAddresses: " + formatedAddresses);

                // Addresses appear joined by ", " without the list brackets. Example: one address
                // whose only line is "Calle Mayor 1" prints as "[Calle Mayor 1]" and strips to
                // "Calle Mayor 1"; an empty result falls back to line 0.
                String direccion = formatedAddresses.toString().replace("[", "").replace("]", "");
                if (direccion.equals("")) {
                    direccion = direccionBusqueda;
                }

                txtBusqueda.setText(direccion);

                // The bar is shown only when addresses are switched on, so a pending ride keeps it
                // hidden.
                if (verDirecciones) {
                    mostrarDirecciones();
                }
            }
        }
    }

    protected void getAddressFromLocation(LatLng location) {
        // (0,0) is skipped; onResume builds that point when the saved coordinates are missing.
        if (location.latitude == 0 && location.longitude == 0) {
            return;
        }

        // Create an intent for passing to the intent service responsible for fetching the address.
        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // Pass the result receiver as an extra to the service.
        intent.putExtra(Constantes.GET_ADDRESS_FROM, Constantes.GET_ADDRESS_FROM_LOCATION);
        // The service answers through this receiver, which runs its callback on the main-thread
        // handler created in onCreate.
        intent.putExtra(Constantes.RECEIVER, mResultReceiver);

        // Pass the location data as an extra to the service.
        intent.putExtra(Constantes.LOCATION_LATITUDE_TO_GET_ADDRESS, location.latitude);
        intent.putExtra(Constantes.LOCATION_LONGITUDE_TO_GET_ADDRESS, location.longitude);

        // Start the service. If the service isn't already running, it is instantiated and started
        // (creating a process for it if needed); if it is running then it remains running. The
        // service kills itself automatically once all intents are processed.
        startService(intent);
    }

    private void ajustesGPS() {
        // Opens the system location settings screen.
        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(viewIntent);
    }

    /**
     * Requests fine location only when it is not granted and no rationale is due; when a rationale
     * is due nothing is requested, and the answer arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // The location permission result is not acted on. The my-location layer keeps whatever
            // state onMapReady set.
            case Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                return;
            }
        }
    }
}
