/*
 * Shows the free, in-service taxis near a saved search position and keeps that list live. onResume
 * reads the filter flags and the last searched coordinates from shared preferences and calls
 * buscarTaxis, which starts a GeoFire circle query. Each taxi key entering the circle gets a
 * Firebase value listener through addTaxi, and each key leaving is dropped through removeTaxi.
 * refTaxiVector maps taxi id to its latest record and listener, and actualizarListaTaxis rebuilds
 * and sorts the adapter's list from that map alone. For matching free taxis a DistanciaObtener
 * task fetches a driving time that becomes the sort key, and onPause detaches every listener so
 * that onResume must rebuild them.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Adapters.TaxisAdapter;
import es.velravik.ctaxi.Clases.VMTaxis;
import es.velravik.ctaxi.Listeners.RecyclerItemClickListener;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxisCercanosActivity extends AppCompatActivity {
    private RecyclerView mRecyclerView;
    private TaxisAdapter mAdapter;
    private AlertDialog alert;
    private LatLng ubicacionBuscada;

    /**
     * Filters loaded in onResume. A false or 0 value turns that filter off, so a taxi only has to
     * satisfy the filters that are set.
     */
    private Boolean fWifi = false;
    private Boolean fMascota = false;
    private Boolean fAdaptado = false;
    private Boolean fTPV = false;
    private int fPasajeros = 0;
    private int fIdTaxiTipo = 0;

    /**
     * Pairs a taxi's latest record with the Firebase listener attached to it, so removeTaxi and
     * listenersRemove can detach exactly that listener.
     */
    public static class TaxiViewRef {
        VMTaxis taxi = null;
        ValueEventListener listener = null;
    }

    /**
     * Keyed by taxi id. A key is present from the moment addTaxi attaches its listener until
     * removeTaxi or a new search drops it, and presence here is what decides whether a taxi is
     * tracked.
     */
    private HashMap<String, TaxiViewRef> refTaxiVector = new HashMap<>();
    private LinearLayoutManager mLayoutManager;
    private List<VMTaxis> listaTaxis;

    private GeoQuery circleQuery;
    private FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    /**
     * GeoFire positions live under this node, keyed by the same id that addTaxi uses as the child
     * under taxis.
     */
    private DatabaseReference geoFireReference = mDataBase.getReference().child("taxisLocalizaciones");
    private GeoFire geoFire = new GeoFire(geoFireReference);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxis_cercanos);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Obtenemos el recyclerView
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // listaTaxis has not been built yet at this point; actualizarListaTaxis later hands each
        // new list to the adapter through update.
        mAdapter = new TaxisAdapter(this, listaTaxis);
        mRecyclerView.setAdapter(mAdapter);

        // Returns false and so intercepts nothing; clicks are handled by the listener below.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // Detector de clicks de usuario
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent i = new Intent(TaxisCercanosActivity.this, TaxiActivity.class);
                // position is an adapter position, so the id is taken from the adapter's current
                // sorted list and not from refTaxiVector.
                i.putExtra("idTaxi", mAdapter.getItem(position).idTaxi);
                startActivity(i);
            }
        }));
    }

    /**
     * Shows a toast and searches nothing when offline or when no position is given. Otherwise it
     * detaches the old query and taxi listeners before clearing the map, because clearing first
     * would lose the references needed to detach them.
     */
    private void buscarTaxis(LatLng ubicacionBuscada) {
        if (!Utilidades.isOnline(this))
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
        else if (ubicacionBuscada == null)
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_ubicacion));
        else {
            // Construimos la query
            listenersRemove();
            refTaxiVector.clear();
            // GeoFire takes the radius in kilometres. The query calls onKeyEntered for each taxi
            // already inside the circle as well as for later arrivals.
            circleQuery = geoFire.queryAtLocation(new GeoLocation(ubicacionBuscada.latitude, ubicacionBuscada.longitude), Constantes.SEARCH_RADIUS);
            circleQuery.addGeoQueryEventListener(new GeoQueryEventListener() {

                @Override
                public void onKeyEntered(String taxiId, GeoLocation location) {
                    addTaxi(taxiId);
                }

                @Override
                public void onKeyExited(String taxiId) {
                    removeTaxi(taxiId);
                }

                // A move inside the circle changes nothing here; the list follows the taxi record
                // that addTaxi's listener reads.
                @Override
                public void onKeyMoved(String taxiId, GeoLocation location) {
                }

                @Override
                public void onGeoQueryReady() {
                }

                @Override
                public void onGeoQueryError(DatabaseError error) {
                }
            });
        }
    }

    /**
     * Ids that are already tracked are ignored, so repeated onKeyEntered calls never attach a
     * second listener. The placeholder VMTaxis holds only the id until the first snapshot arrives.
     */
    private void addTaxi(String idTaxi) {
        if (!refTaxiVector.containsKey(idTaxi)) {
            TaxiViewRef ref = new TaxiViewRef();
            ref.taxi = new VMTaxis();
            ref.taxi.idTaxi = idTaxi;
            // Fires once with the current record and again on every change. Each time it re-checks
            // the filters and availability.
            ref.listener = mDataBase.getReference().child("taxis").child(idTaxi).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        VMTaxis t = dataSnapshot.getValue(VMTaxis.class);
                        // Aseguramos que el id está en el obj por si no viene de firebase
                        t.idTaxi = dataSnapshot.getKey();
                        // If the id is no longer in the map, tr is null and the assignment below
                        // throws, which sends control to the catch.
                        TaxiViewRef tr = refTaxiVector.get(t.idTaxi);
                        tr.taxi = t;

                        // Comprobamos si cumple los filtros
                        Boolean cumple = true;
                        if (fWifi && !t.fWifi) {
                            cumple = false;
                        }
                        if (fMascota && !t.fMascota) {
                            cumple = false;
                        }
                        if (fAdaptado && !t.fAdaptado) {
                            cumple = false;
                        }
                        if (fTPV && !t.fTPV) {
                            cumple = false;
                        }
                        if (fPasajeros > 0 && t.fPasajeros < fPasajeros) {
                            cumple = false;
                        }
                        if (fIdTaxiTipo > 0 && t.fIdTaxiTipo != fIdTaxiTipo) {
                            cumple = false;
                        }
                        if (!cumple) {
                            // A taxi that fails a filter is untracked completely, listener
                            // included, so later changes to it arrive no more until addTaxi runs
                            // for it again.
                            removeTaxi(t.idTaxi);
                            return;
                        }

                        // Only a free, in-service taxi with an active driver gets a travel-time
                        // lookup, from its own coordinates to the searched position.
                        if (t.enServicio && t.idTaxistaActivo != null && t.libre) {
                            LatLng latLngTaxi = new LatLng(t.coordLatitud, t.coordLongitud);
                            // Obtener los tiempos
                            new DistanciaObtener().execute(String.valueOf(latLngTaxi.latitude), String.valueOf(latLngTaxi.longitude), String.valueOf(ubicacionBuscada.latitude), String.valueOf(ubicacionBuscada.longitude), t.idTaxi);
                        }
                        // The list is rebuilt right away, before the travel time returns, so a new
                        // taxi sorts last until DistanciaObtener fills in its time.
                        refTaxiVector.put(t.idTaxi, tr);
                        actualizarListaTaxis();
                    } catch (Exception ex) {
                        // A taxi record that is gone or unreadable leaves the list.
                        removeTaxi(dataSnapshot.getKey());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            refTaxiVector.put(idTaxi, ref);
        }
    }

    /**
     * Detaches the listener, drops the entry and refreshes the list. Unknown ids are ignored, so a
     * second call for the same id has no effect.
     */
    private void removeTaxi(String idTaxi) {
        if (refTaxiVector.containsKey(idTaxi)) {
            TaxiViewRef tr = refTaxiVector.get(idTaxi);
            if (tr.listener != null) {
                mDataBase.getReference().child("taxis").child(idTaxi).removeEventListener(tr.listener);
                tr.listener = null;
            }
            refTaxiVector.remove(idTaxi);
            // Actualizar lista
            actualizarListaTaxis();
        }
    }

    /**
     * Detaches the GeoFire query listeners and every taxi listener but leaves refTaxiVector
     * filled; buscarTaxis clears it afterwards.
     */
    private void listenersRemove() {
        if (circleQuery != null) {
            circleQuery.removeAllListeners();
        }
        // Quitar todos los listener de firebase
        for (Map.Entry<String, TaxiViewRef> entry : refTaxiVector.entrySet()) {
            String idTaxi = entry.getKey();
            TaxiViewRef taxiRef = entry.getValue();
            DatabaseReference refTaxi = mDataBase.getReference().child("taxis").child(idTaxi);
            refTaxi.removeEventListener(taxiRef.listener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Filtros
        SharedPreferences settings = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);
        fWifi = settings.getBoolean("fWifi", false);
        fMascota = settings.getBoolean("fMascota", false);
        fAdaptado = settings.getBoolean("fAdaptado", false);
        fTPV = settings.getBoolean("fTPV", false);
        fPasajeros = settings.getInt("fPasajeros", 0);
        fIdTaxiTipo = settings.getInt("fIdTaxiTipo", 0);

        // Obtenemos la posicion buscada anterior
        try {
            // Missing coordinates default to "0", which gives position 0,0. A stored value that
            // fails to parse jumps to the empty catch, and then no search runs.
            Double latitudBuscada = Double.parseDouble(settings.getString("latitudBuscada", "0"));
            Double longitudBuscada = Double.parseDouble(settings.getString("longitudBuscada", "0"));
            ubicacionBuscada = new LatLng(latitudBuscada, longitudBuscada);

            buscarTaxis(ubicacionBuscada);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching here stops Firebase updates while the screen is hidden; onResume starts a
        // fresh search.
        listenersRemove();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is treated as going back: onBackPressed and then finish close the
        // screen.
        onBackPressed();
        finish();

        return super.onOptionsItemSelected(item);
    }

    private void actualizarListaTaxis() {
        // A new list is built on every call from refTaxiVector, keeping only free, in-service
        // taxis. The try skips an entry whose taxi cannot be read.
        listaTaxis = new ArrayList<>();

        for (Map.Entry<String, TaxiViewRef> entry : refTaxiVector.entrySet()) {
            VMTaxis t = entry.getValue().taxi;
            try {
                if (t.enServicio && t.libre)
                    listaTaxis.add(t);
            } catch (Exception ex) {
            }
        }

        // Sorts by the leading integer of the duration text, so "12 min" sorts as 12. Missing or
        // unparsable text sorts after every time.
        Collections.sort(listaTaxis, new Comparator<VMTaxis>() {

            @Override
            public int compare(VMTaxis x1, VMTaxis x2) {
                // For example, "7 min" and "12 min" give 7 and 12, so the 7 sorts first. A null
                // distancia throws, so that side keeps MAX_VALUE.
                int n1 = Integer.MAX_VALUE;
                int n2 = Integer.MAX_VALUE;
                try {
                    n1 = Integer.parseInt(x1.distancia.split(" ")[0]);
                } catch (Exception ex) {
                }
                try {
                    n2 = Integer.parseInt(x2.distancia.split(" ")[0]);
                } catch (Exception ex) {
                }

                return Integer.compare(n1, n2);
            }

        });

        // The adapter is handed the freshly sorted list on every rebuild.
        mAdapter.update(listaTaxis);
    }

    /**
     * Takes five strings: taxi latitude, taxi longitude, searched latitude, searched longitude and
     * taxi id. The HTTP call runs off the main thread, and the list is rebuilt afterwards whether
     * or not the lookup succeeded.
     */
    private class DistanciaObtener extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            String idTaxi;
            OkHttpClient client;
            Request request;

            // Any failure while building the request ends the task early; onPostExecute still runs
            // and refreshes the list.
            try {
                String latTaxi = params[0];
                String lngTaxi = params[1];
                String latUsuario = params[2];
                String lngUsuario = params[3];
                idTaxi = params[4];

                String originParam = "origins=" + latTaxi + "," + lngTaxi;
                String destinationsParam = "destinations=" + latUsuario + "," + lngUsuario;

                // Asks the Google Distance Matrix service for the driving time from the taxi to
                // the searched point, with Spanish text and metric units.
                String url = Constantes.URL_MAPS_API + "distancematrix/json?key=YOUR_API_KEY&" + originParam + "&" + destinationsParam + "&mode=driving&language=es&units=metric";

                client = new OkHttpClient();

                request = new Request.Builder()
                        .url(url)
                        .build();
            } catch (Exception ex) {
                return null;
            }

            try {
                Response response = client.newCall(request).execute();
                JSONObject json = new JSONObject(response.body().string());
                JSONArray rows = json.getJSONArray("rows");
                // One origin and one destination give a single row with a single element, so index
                // 0 holds the answer.
                JSONObject row = rows.getJSONObject(0);
                JSONObject elements = row.getJSONArray("elements").getJSONObject(0);

                // Keeps the readable duration text; the sort in actualizarListaTaxis parses its
                // leading number.
                String duracion = elements.getJSONObject("duration").get("text").toString();

                // If the taxi was removed in the meantime, tr is null and the resulting exception
                // is logged instead.
                TaxisCercanosActivity.TaxiViewRef tr = refTaxiVector.get(idTaxi);
                tr.taxi.distancia = duracion;
                refTaxiVector.put(idTaxi, tr);

            } catch (Exception ex) {
                try {
                    // The nested catches keep a failure inside logging from escaping the task.
                    Log.e(Constantes.TAG, ex.getMessage());
                } catch (Exception ex2) {
                    try {
                        ex2.printStackTrace();
                    } catch (Exception ex3) {
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread, so the list rebuild and the adapter update happen there.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Actualizar lista
            actualizarListaTaxis();
        }
    }
}
