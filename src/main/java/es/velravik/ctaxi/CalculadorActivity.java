/*
 * A two-step map picker: the user pans the map to choose a pickup point, then a destination, and
 * both are handed to the fare result screen. Each time the camera stops, its centre goes to
 * FetchAddressIntentService, and the reply arrives in AddressResultReceiver, which fills the
 * search card. The next button copies that text and the last camera centre into the origin, then
 * the destination. The map centre is saved to the "CTaxiTaxista" preferences on pause and before
 * opening the address search, and is read back on resume to recentre the camera. Location updates
 * run between resume and pause.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import es.velravik.ctaxi.Servicios.FetchAddressIntentService;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.LocationManager;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.ArrayList;

public class CalculadorActivity extends AppCompatActivity implements LocationListener, OnMapReadyCallback {

    /**
     * Loading dialog, shown in onCreate and on every address lookup, and hidden when an address
     * arrives or when the device is offline.
     */
    private AlertDialog cargando;

    private LocationManager mLocationManager;
    private GoogleMap mMap;

    private ImageView btnVolver, btnUbicacion;
    private CardView cvBusqueda;
    private TextView txtBusqueda, txtPasos;
    private Button btnAnterior, btnSiguiente;

    /**
     * Starts at MAP_ZOOM; setCameraBounds re-reads the live camera zoom only once this already
     * differs from MAP_ZOOM.
     */
    private float zoom = Constantes.MAP_ZOOM;
    /**
     * direccionBuscada is true when preferences hold a saved centre; mapLoaded gates every camera
     * move; mapaMovido is set on the first camera movement and stops the camera from following the
     * device.
     */
    private Boolean direccionBuscada = false, mapLoaded = false, mapaMovido = false;
    /**
     * ubicacionCliente is the device fix, ubicacionBuscada is the centre restored from
     * preferences, and ubicacionMapa is the camera target at the last idle, which Next copies into
     * the origin or destination.
     */
    private LatLng ubicacionCliente, ubicacionBuscada, ubicacionMapa;
    /**
     * Step 1 picks the origin and step 2 the destination; step 3 launches the result screen.
     */
    private int paso = 1;

    private AddressResultReceiver mResultReceiver;
    private ArrayList<String> formatedAddresses;
    private ArrayList<Address> addresses;

    /**
     * The first two fields are the first and second address lines of the latest lookup, forwarded
     * to the search screen; the last two are the card texts captured by Next.
     */
    private String direccionBusqueda, subdireccionBusqueda, direccionOrigen, direccionDestino;
    /**
     * Updated only while paso is 1, so it is the postal code of the area round the origin.
     */
    private String codigoPostal;
    private LatLng ubicacionOrigen, ubicacionDestino;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calculador);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapModel);
        // The map arrives asynchronously in onMapReady, where the camera listeners are registered.
        mapFragment.getMapAsync(this);

        checkLocationPermissions();

        cargando = Utilidades.mostrarCargando(CalculadorActivity.this, cargando);

        mLocationManager = LocationManager.getInstance(CalculadorActivity.this);

        btnUbicacion = findViewById(R.id.btnUbicacion);
        cvBusqueda = findViewById(R.id.cvBusqueda);
        cvBusqueda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buscarDireccion();
            }
        });
        txtBusqueda = findViewById(R.id.txtBusqueda);
        txtPasos = findViewById(R.id.txtPasos);
        btnAnterior = findViewById(R.id.btnAnterior);
        btnAnterior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, a toast is shown and paso is left unchanged.
                if (!Utilidades.isOnline(CalculadorActivity.this)) {
                    Utilidades.mostrarToast(CalculadorActivity.this, getResources().getString(R.string.error_internet));
                    Utilidades.ocultarCargando(cargando);
                    return;
                }

                // Previous always returns to step 1 rather than one step back. The stored origin
                // stays until the next press of Next overwrites it.
                if (paso > 1){
                    paso = 1;
                    cargarPaso();
                }
            }
        });
        btnSiguiente = findViewById(R.id.btnSiguiente);
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utilidades.isOnline(CalculadorActivity.this)) {
                    Utilidades.mostrarToast(CalculadorActivity.this, getResources().getString(R.string.error_internet));
                    Utilidades.ocultarCargando(cargando);
                    return;
                }

                // At step 1 the card text and camera centre become the origin. From any later step
                // they become the destination, and paso 3 makes cargarPaso open the result screen.
                // If the camera has never gone idle, ubicacionMapa is still null and is sent as
                // null.
                if (paso == 1){
                    paso = 2;
                    direccionOrigen = txtBusqueda.getText().toString();
                    ubicacionOrigen = ubicacionMapa;
                } else {
                    paso = 3;
                    direccionDestino = txtBusqueda.getText().toString();
                    ubicacionDestino = ubicacionMapa;
                }
                cargarPaso();
            }
        });
        btnVolver = findViewById(R.id.btnVolver);
        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The Handler is built on the main thread here, so results are delivered on it and the
        // receiver can update views directly.
        mResultReceiver = new AddressResultReceiver(new Handler(), CalculadorActivity.this);
    }

    @Override
    protected void onPause(){
        super.onPause();

        // The centre is saved before updates stop, so that onResume can restore it.
        guardarUbicacionMapa();

        desactivarLocalizacion();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreference = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);

        // getBoolean throws if the key holds another type; that case is treated as no saved
        // centre.
        try {
            direccionBuscada = sharedPreference.getBoolean("direccionCalculadorBuscada", false);
        } catch (Exception e) {
            direccionBuscada = false;
        }

        // The saved strings are parsed back into a LatLng. If parsing fails, ubicacionBuscada
        // keeps its earlier value. Before the map has loaded, setCameraBounds does nothing, and
        // onMapLoaded applies the point later.
        if (direccionBuscada){
            try {
                Double ubicacionLat = Double.parseDouble(sharedPreference.getString("latitudCalculadorBuscada", "0"));
                Double ubicacionLong = Double.parseDouble(sharedPreference.getString("longitudCalculadorBuscada", "0"));


                ubicacionBuscada = new LatLng(ubicacionLat, ubicacionLong);
                setCameraBounds();
            } catch (Exception ignored) { }
        }

        activarLocalizacion();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The flag is set before setCameraBounds, so any position gathered before loading is
        // applied at this point.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoaded = true;
                setCameraBounds();
            }
        });

        // Any movement, including the animateCamera issued by setCameraBounds, sets mapaMovido and
        // hides the card until the next address arrives.
        mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                mapaMovido = true;
                ocultarDirecciones();
            }
        });

        // Every stop sends the new centre for reverse geocoding; mostrarDirecciones shows the card
        // again once the reply arrives.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                ubicacionMapa = mMap.getCameraPosition().target;
                getAddressFromLocation(ubicacionMapa);
            }
        });

        // setMyLocationEnabled throws SecurityException without the location permission; the map
        // then works without the location dot.
        try {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
        } catch (SecurityException ignored) { }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            ubicacionCliente = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera follows the device only until the map has moved, so a chosen centre stays.
            if (!mapaMovido) setCameraBounds();
        }
    }

    /**
     * Centres the camera on the restored point when there is one, otherwise on the device fix. It
     * does nothing when the map has not loaded or both points are null.
     */
    private void setCameraBounds() {
        if (mapLoaded) {
            LatLngBounds.Builder builder = LatLngBounds.builder();

            if (ubicacionCliente != null) {
                builder.include(ubicacionCliente);
            }

            if (ubicacionBuscada != null) {
                builder.include(ubicacionBuscada);
            }

            // With zoom still at MAP_ZOOM, the camera is forced back to that level on each call.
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
    }

    private void activarLocalizacion() {
        // Updates start only if not already running. The listener is added on every resume and
        // removed again on pause.
        if (!mLocationManager.hasLocationUpdatesEnabled()){
            mLocationManager.setStartUpdates(Constantes.POSITIONING_INTERVAL_MEDIUM_SPEED_UPDATES, Constantes.POSITIONING_FASTEST_INTERVAL_MEDIUM_SPEED_UPDATES);
        }

        mLocationManager.addLocationListener(this);
    }

    private void desactivarLocalizacion() {
        // Detaches this listener and disconnects the shared manager, so no fixes arrive while the
        // activity is paused.
        mLocationManager.removeLocationListener(this);
        mLocationManager.disconnect();
    }

    private void buscarDireccion() {
        // Offline: a toast is shown and the search screen is not opened.
        if (!Utilidades.isOnline(CalculadorActivity.this)) {
            Utilidades.mostrarToast(CalculadorActivity.this, getResources().getString(R.string.error_internet));
            Utilidades.ocultarCargando(cargando);
            return;
        }

        // The centre is saved first, so that coming back from the search recentres the map on the
        // same spot.
        guardarUbicacionMapa();

        Intent siguiente = new Intent(CalculadorActivity.this, BuscarDireccion2Activity.class);

        // getText returns a CharSequence, so the extra is stored as a CharSequence rather than a
        // String.
        siguiente.putExtra("direccion", txtBusqueda.getText());

        // The visible corners and bounds are passed on, so the search screen can bias results to
        // the area on screen.
        VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();

        Bundle mapBounds = new Bundle();
        mapBounds.putParcelable(Constantes.LOCATION_NEAR_LEFT, visibleRegion.nearLeft);
        mapBounds.putParcelable(Constantes.LOCATION_FAR_RIGHT, visibleRegion.farRight);

        siguiente.putExtra(Constantes.LOCATION_MAPBOUNDS, mapBounds);
        siguiente.putExtra("activityOrigen", "calculador");
        siguiente.putExtra("paso", paso);
        siguiente.putExtra("bounds", visibleRegion.latLngBounds);

        siguiente.putExtra("direccionBusqueda", direccionBusqueda);
        siguiente.putExtra("subdireccionBusqueda", subdireccionBusqueda);

        startActivity(siguiente);
    }

    /**
     * Writes the centre only when one is known. commit is synchronous, so a following onResume
     * reads the new values.
     */
    private void guardarUbicacionMapa() {
        SharedPreferences.Editor sharedPref = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE).edit();

        if (ubicacionMapa != null) {
            sharedPref.putString("latitudCalculadorBuscada", String.valueOf(ubicacionMapa.latitude));
            sharedPref.putString("longitudCalculadorBuscada", String.valueOf(ubicacionMapa.longitude));
            sharedPref.putBoolean("direccionCalculadorBuscada", true);
        }

        sharedPref.commit();
    }

    private void mostrarDirecciones() {
        cvBusqueda.setVisibility(View.VISIBLE);
        btnUbicacion.setVisibility(View.VISIBLE);
        // The loader is hidden here, once an address has been shown.
        Utilidades.ocultarCargando(cargando);
    }

    private void ocultarDirecciones() {
        cvBusqueda.setVisibility(View.GONE);
    }

    /**
     * Steps 1 and 2 recolour the next button and swap the marker icon. Step 3 starts the result
     * screen with the collected origin, destination and postal code; this activity stays
     * underneath with paso still at 3.
     */
    private void cargarPaso() {
        switch (paso) {
            case 1:
                txtPasos.setText(getResources().getString(R.string.hint_paso_1));
                Utilidades.cambiarColorFondo(CalculadorActivity.this, btnSiguiente, R.color.colorPedir);
                Utilidades.cambiarImagenFondo(CalculadorActivity.this, btnUbicacion, R.mipmap.ic_marker);
                break;
            case 2:
                txtPasos.setText(getResources().getString(R.string.hint_paso_2));
                Utilidades.cambiarColorFondo(CalculadorActivity.this, btnSiguiente, R.color.colorIniciado);
                Utilidades.cambiarImagenFondo(CalculadorActivity.this, btnUbicacion, R.mipmap.ic_marker_destino);
                break;
            case 3:
                Intent siguiente = new Intent(CalculadorActivity.this, CalculadorResultadoActivity.class);

                siguiente.putExtra("direccionOrigen", direccionOrigen);
                siguiente.putExtra("ubicacionOrigen", ubicacionOrigen);
                siguiente.putExtra("direccionDestino", direccionDestino);
                siguiente.putExtra("ubicacionDestino", ubicacionDestino);
                siguiente.putExtra("codigoPostal", codigoPostal);

                startActivity(siguiente);
                break;
        }
    }

    /**
     * The loader is shown before the online check, and the offline branch hides it again.
     */
    protected void getAddressFromLocation(LatLng pAddressLatLng) {
        cargando = Utilidades.mostrarCargando(CalculadorActivity.this, cargando);

        if (!Utilidades.isOnline(this)) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            Utilidades.ocultarCargando(cargando);
            return;
        }

        Intent intent = new Intent(this, FetchAddressIntentService.class);

        // The extras ask the service for a reverse lookup of these coordinates, with the reply
        // sent to mResultReceiver.
        intent.putExtra(Constantes.GET_ADDRESS_FROM, Constantes.GET_ADDRESS_FROM_LOCATION);
        intent.putExtra(Constantes.RECEIVER, mResultReceiver);
        intent.putExtra(Constantes.LOCATION_LATITUDE_TO_GET_ADDRESS, pAddressLatLng.latitude);
        intent.putExtra(Constantes.LOCATION_LONGITUDE_TO_GET_ADDRESS, pAddressLatLng.longitude);

        this.startService(intent);
    }

    /**
     * The permission is requested only when not granted and no rationale is due; when a rationale
     * is due, nothing is requested.
     */
    private void checkLocationPermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is received but takes no action in either case.
        switch (requestCode) {
            case Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                if (grantResults.length > 0) {
                    return;
                }
        }
    }

    /**
     * Receives geocoding replies on the main thread and writes into the activity's fields and
     * views.
     */
    class AddressResultReceiver extends ResultReceiver {
        Context context;

        private AddressResultReceiver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // When the list is null, the card and loader are left as they are; only the postal
            // code below may still change.
            addresses = resultData.getParcelableArrayList(Constantes.RESULT_DATA_KEY);
            if (addresses != null) {
                formatedAddresses = new ArrayList<String>();
                // Only the first address is used
                for (Address address : addresses) {
                    // Fetch the address lines using getAddressLine
                    ArrayList<String> addressLines = new ArrayList<String>();
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressLines.add(address.getAddressLine(i));
                    }
                    // Join the lines into the full address
                    formatedAddresses.add(TextUtils.join(", ", addressLines));
                    direccionBusqueda = address.getAddressLine(0);
                    // getAddressLine returns null past the last index, so this is null for a
                    // one-line address.
                    subdireccionBusqueda = address.getAddressLine(1);

                    break;
                }
                // The list's toString with brackets removed: a single entry ["Calle 1, Madrid"]
                // gives "Calle 1, Madrid". An empty list gives "", and the text then falls back to
                // direccionBusqueda, which keeps its previous value.
                String formatedAddress = formatedAddresses.toString().replace("[", "").replace("]", "");
                txtBusqueda.setText(formatedAddress.equals("") ? direccionBusqueda : formatedAddress);
                mostrarDirecciones();
            }
            // Read on every reply at step 1, even when no address came back, so it may become
            // null.
            if (paso == 1) {
                codigoPostal = resultData.getString(Constantes.RESULT_DATA_POSTAL_CODE);
            }
        }
    }
}
