/*
 * Lets the user search for an address with Google Places autocomplete and returns the chosen
 * place's coordinates through SharedPreferences. The launching intent supplies the search bounds,
 * the prefilled address texts and an origin tag. Each non-empty edit of the search field sends a
 * prediction request, and its results replace a shared list that the RecyclerView adapter shows.
 * Tapping a row fetches that place's coordinates, writes them under origin-specific keys in the
 * "CTaxiTaxista" preferences, and closes the screen. One Places client and one session token serve
 * every request made from this screen.
 */
package es.velravik.ctaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import es.velravik.ctaxi.Adapters.PlacesAdapter;
import es.velravik.ctaxi.Clases.VMPlaces;
import es.velravik.ctaxi.Listeners.RecyclerItemClickListener;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuscarDireccion2Activity extends AppCompatActivity {
    private EditText mAutocompleteView;
    private TextView txtDireccion;
    private TextView txtSubdireccion;
    private RecyclerView mRecyclerView;
    private PlacesAdapter mAutoCompleteAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Never changed in place: each response, failure or clear builds a new list and passes it to
     * the adapter through update().
     */
    private List<VMPlaces> listaPlaces;
    /**
     * The value "calculador" switches on three things: the step-2 title, location bias instead of
     * a hard restriction, and a separate set of preference keys.
     */
    private String activityOrigen = "";
    private ImageView delete;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_direccion);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle mapBounds = getIntent().getParcelableExtra(Constantes.LOCATION_MAPBOUNDS);
        // These bounds become the rectangle that every autocomplete request is limited or biased
        // to.
        final LatLngBounds bounds = getIntent().getParcelableExtra("bounds");
        activityOrigen = getIntent().getStringExtra("activityOrigen");
        // Defaults to 1, so the step-2 title appears only when the caller sends paso 2 and the
        // origin is "calculador".
        int paso = getIntent().getIntExtra("paso",1);
        if (activityOrigen.equals("calculador") && paso==2) {
            actionBar.setTitle(R.string.title_buscar_direccion_paso_2);
        }
        String direccionBusqueda = getIntent().getStringExtra("direccionBusqueda");
        String subdireccionBusqueda = getIntent().getStringExtra("subdireccionBusqueda");

        txtDireccion = findViewById(R.id.txtDireccion);
        txtDireccion.setText(direccionBusqueda);
        txtSubdireccion = findViewById(R.id.txtSubdireccion);
        txtSubdireccion.setText(subdireccionBusqueda);

        // Borrar el texto del campo de búsqueda
        delete = findViewById(R.id.crossx);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onTextChanged ignores empty text, so the list has to be emptied here as well;
                // otherwise the old predictions would stay on screen after clearing.
                mAutocompleteView.setText("");
                listaPlaces = new ArrayList<>();
                mAutoCompleteAdapter.update(listaPlaces);
            }
        });


        // Places must be initialized with the API key before createClient() is called.
        Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        PlacesClient placesClient = Places.createClient(this);

        // Created once, so all keystroke queries on this screen share one autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        final RectangularBounds limites = RectangularBounds.newInstance(bounds);

        mAutocompleteView = findViewById(R.id.autocomplete_places);
        mAutocompleteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query sends no request and leaves the current list unchanged.
                if (!s.toString().equals("")) {
                    FindAutocompletePredictionsRequest request;
                    // Bias prefers results inside the rectangle but still allows results outside
                    // it, while a restriction keeps only results inside it. Both branches limit
                    // results to Spain and to address-type predictions.
                    if (activityOrigen.equals("calculador")) {
                        request = FindAutocompletePredictionsRequest.builder()
                            .setLocationBias(limites)
                            .setCountry("ES")
                            .setTypeFilter(TypeFilter.ADDRESS)
                            .setSessionToken(token)
                            .setQuery(s.toString())
                            .build();
                    } else {
                        request = FindAutocompletePredictionsRequest.builder()
                            .setLocationRestriction(limites)
                            .setCountry("ES")
                            .setTypeFilter(TypeFilter.ADDRESS)
                            .setSessionToken(token)
                            .setQuery(s.toString())
                            .build();
                    }

                    // The callback runs asynchronously, and each response replaces the whole list
                    // rather than adding to it.
                    placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                        try {
                            listaPlaces = new ArrayList<>();
                            Log.e("AAAAAAAAAA", "AAA" + response.getAutocompletePredictions().size() + " " + s.toString());
                            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                Log.d("XXX", prediction.getPrimaryText(null).toString());
                                VMPlaces vmPlaces = new VMPlaces();
                                vmPlaces.placeId = prediction.getPlaceId().toString();
                                // Passing a null style returns the plain text without highlight
                                // spans. The primary text becomes the main row line and the
                                // secondary text becomes the subtitle.
                                vmPlaces.direccion = prediction.getPrimaryText(null).toString();
                                vmPlaces.subdireccion = prediction.getSecondaryText(null).toString();
                                listaPlaces.add(vmPlaces);
                            }
                            mAutoCompleteAdapter.update(listaPlaces);
                        } catch (Exception e) {
                        }
                    }).addOnFailureListener((exception) -> {
                        // A failed query empties the list so that predictions for an earlier text
                        // are not shown.
                        listaPlaces = new ArrayList<>();
                        mAutoCompleteAdapter.update(listaPlaces);
                        if (exception instanceof ApiException) {
                            ApiException apiException = (ApiException) exception;
                            Log.e("TAG", "Place not found: " + apiException.getStatusCode());
                        }
                    });
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mRecyclerView = findViewById(R.id.recyclerView);
        // use a linear layout manager
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mAutoCompleteAdapter = new PlacesAdapter(this, listaPlaces);
        mRecyclerView.setAdapter(mAutoCompleteAdapter);

        // A row tap resolves the tapped prediction's placeId into coordinates.
        mRecyclerView.addOnItemTouchListener(
            new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                            // Definir los campos a devolver
                            List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

                            // Construir petición de localización
                            FetchPlaceRequest request = FetchPlaceRequest.builder(mAutoCompleteAdapter.getItem(position).placeId, placeFields).build();

                            // Generar petición
                            placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                            Place place = response.getPlace();
                            // Coordinates are stored as strings built with String.valueOf, next to
                            // a boolean flag set to true.
                            SharedPreferences settings = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            // Keeping separate keys means a search started from "calculador" never
                            // overwrites the coordinates saved by the other flow, and the other
                            // flow never overwrites them.
                            if (activityOrigen.equals("calculador")) {
                                editor.putBoolean("direccionCalculadorBuscada", true);
                                editor.putString("latitudCalculadorBuscada", String.valueOf(place.getLatLng().latitude));
                                editor.putString("longitudCalculadorBuscada", String.valueOf(place.getLatLng().longitude));
                            } else {
                                editor.putBoolean("direccionBuscada", true);
                                editor.putString("latitudBuscada", String.valueOf(place.getLatLng().latitude));
                                editor.putString("longitudBuscada", String.valueOf(place.getLatLng().longitude));
                            }
                            // commit() writes synchronously, so the values are saved before
                            // finish() closes the screen.
                            editor.commit();
                            finish();
                        }).addOnFailureListener((exception) -> {
                            // Only an ApiException shows a toast; any other failure leaves the
                            // screen open with no message.
                            if (exception instanceof ApiException) {
                                Utilidades.mostrarToast(getApplicationContext(),"No ha sido posible determinar el la ubicación");
                            }
                        });

                    }
                }
                ));

    }



    /**
     * No menu is inflated, but the up arrow enabled in onCreate still reaches
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Every item, including home/up, is handled as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
