/*
 * Lists the drivers of taxis near the location saved in shared preferences and keeps that list
 * live. onResume reads the stored coordinates and calls buscarTaxis, which opens a GeoFire circle
 * query. Each taxi that enters the circle is recorded in refTaxiVector, and a listener on
 * "taxistas" filtered by idTaxi merges that taxi's drivers into listaTaxistas, which the adapter
 * shows. A taxi leaving the circle has its listener detached and its drivers dropped, and onPause
 * detaches all listeners. Tapping a row opens TaxistaActivity with that driver's id.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.content.SharedPreferences;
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

import es.velravik.ctaxi.Adapters.TaxistasAdapter;
import es.velravik.ctaxi.Clases.Taxistas;
import es.velravik.ctaxi.Clases.VMTaxis;
import es.velravik.ctaxi.Listeners.RecyclerItemClickListener;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxistasValoracion2Activity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private TaxistasAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Keyed by the taxi id from the GeoFire query, with one entry per taxi inside the search
     * circle; it holds the only references to the "taxistas" listeners, so they must be detached
     * before entries are dropped.
     */
    private HashMap<String, TaxiViewRef> refTaxiVector = new HashMap<String, TaxiViewRef>();
    private FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    /**
     * GeoFire keeps taxi positions under "taxisLocalizaciones"; the keys it reports are used as
     * taxi ids.
     */
    private DatabaseReference geoFireReference = mDataBase.getReference().child("taxisLocalizaciones");
    private GeoFire geoFire = new GeoFire(geoFireReference);
    private GeoQuery circleQuery;
    private LatLng ubicacionBuscada;
    Taxistas taxista = null;
    /**
     * The drivers shown. It is handed to the adapter again through update after each change, and
     * buscarTaxis replaces it with a new list.
     */
    private List<Taxistas> listaTaxistas = new ArrayList<Taxistas>();
    private List<VMTaxis> listaTaxis;
    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxis_cercanos);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Vista de la lista
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        // Gestión de la lista
        mLayoutManager = new LinearLayoutManager(TaxistasValoracion2Activity.this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Usar un Adaptador para especificar el contenido de la vista
        mAdapter = new TaxistasAdapter(TaxistasValoracion2Activity.this, listaTaxistas);
        mRecyclerView.setAdapter(mAdapter);

        // onInterceptTouchEvent returns false, so this listener never claims touches and the click
        // listener added next still receives them.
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

        // Click sobre elemento de la lista
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(TaxistasValoracion2Activity.this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(TaxistasValoracion2Activity.this, TaxistaActivity.class);
                // idTaxista of the row's driver; for entries filled by addTaxi this is the
                // driver's node key under "taxistas".
                intent.putExtra("idTaxista", mAdapter.getItem(position).idTaxista);
                startActivity(intent);
            }
        }));

    }

    /**
     * Restarts the search around the given point. It shows a toast and returns when offline or
     * when the point is null; otherwise it clears earlier state and opens a circle query of
     * Constantes.SEARCH_RADIUS km, whose enter and exit events drive addTaxi and removeTaxi.
     */
    private void buscarTaxis(LatLng ubicacionBuscada) {

        if (!Utilidades.isOnline(this)) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
            return;
        }

        if (ubicacionBuscada == null) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_ubicacion));
            return;
        }

        // Listeners must be detached before refTaxiVector is cleared, because the map holds the
        // only references to them.
        listenersRemove();
        refTaxiVector.clear();
        // A fresh list is passed to the adapter so rows from the previous search disappear at
        // once.
        listaTaxistas = new ArrayList<>();
        mAdapter.update(listaTaxistas);

        circleQuery = geoFire.queryAtLocation(new GeoLocation(ubicacionBuscada.latitude, ubicacionBuscada.longitude), Constantes.SEARCH_RADIUS); // Distancia en KM

        circleQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String idTaxi, GeoLocation location) {
                addTaxi(idTaxi);
            }
            @Override
            public void onKeyExited(String idTaxi) {
                removeTaxi(idTaxi);
            }
            @Override
            public void onKeyMoved(String key, GeoLocation location) {}
            @Override
            public void onGeoQueryReady() {}
            @Override
            public void onGeoQueryError(DatabaseError error) {}
        });

    }

    /**
     * Starts following one taxi. A duplicate id is ignored; otherwise the taxi is registered and
     * gets a live listener on drivers whose idTaxi equals it, and each delivery merges those
     * drivers into listaTaxistas.
     */
    private void addTaxi(String idTaxi) {

        if (!refTaxiVector.containsKey(idTaxi)) {
            final TaxiViewRef taxiViewRef = new TaxiViewRef();
            taxiViewRef.taxi = new VMTaxis();
            taxiViewRef.taxi.idTaxi = idTaxi;

            // Stored before the listener is attached, so a repeated onKeyEntered for the same id
            // is rejected by the containsKey check.
            refTaxiVector.put(idTaxi, taxiViewRef);
            taxiViewRef.listener = mDataBase.getReference().child("taxistas").orderByChild("idTaxi").equalTo(idTaxi).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    try {
                        for (DataSnapshot ds : snapshot.getChildren()) {
                            taxista = ds.getValue(Taxistas.class);
                            // The node key becomes idTaxista, used for merging and as the extra
                            // passed to TaxistaActivity.
                            taxista.idTaxista = ds.getKey();

                            // A driver delivered again replaces its listed entry (matched by
                            // idTaxista), so each driver is listed once.
                            int listado = listaTaxistas.size();
                            for (int i = 0; i < listaTaxistas.size(); i++) {
                                if (taxista.idTaxista.equals(listaTaxistas.get(i).idTaxista)) listado = i;
                            }
                            // With three drivers listed and a match at index 1, listado ends at 1
                            // and that entry is replaced; with no match it stays 3 and the driver
                            // is appended.
                            if (listado < listaTaxistas.size()) {
                                listaTaxistas.set(listado, taxista);
                            } else {
                                listaTaxistas.add(taxista);
                            }
                        }

                        mAdapter.update(listaTaxistas);

                    } catch (Exception e) {
                            // A failure while decoding or merging is logged under tag CTaxi; the
                            // rest of that snapshot and the adapter update are skipped.
                            Log.e("CTaxi", e.getMessage());
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {}
            });

        }

    }

    /**
     * Detaches the taxi's listener on its "taxistas" query, drops its drivers from the list shown
     * and rebuilds the free-taxi list. Does nothing for an id that is not in refTaxiVector.
     */
    private void removeTaxi(String idTaxi) {

        if (refTaxiVector.containsKey(idTaxi)) {
            TaxiViewRef taxiViewRef = refTaxiVector.get(idTaxi);

            if (taxiViewRef.listener != null) {
                mDataBase.getReference().child("taxistas").orderByChild("idTaxi").equalTo(idTaxi).removeEventListener(taxiViewRef.listener);
                taxiViewRef.listener = null;
            }

            refTaxiVector.remove(idTaxi);
            // Its drivers leave the list shown.
            for (int i = listaTaxistas.size() - 1; i >= 0; i--) {
                if (idTaxi.equals(listaTaxistas.get(i).idTaxi)) listaTaxistas.remove(i);
            }
            mAdapter.update(listaTaxistas);
            actualizarListaTaxis();
        }

    }

    /**
     * Detaches the GeoFire query listeners and the "taxistas" query listener of each entry in
     * refTaxiVector.
     */
    private void listenersRemove() {
        if (circleQuery != null) {
            circleQuery.removeAllListeners(); // Eliminar listeners de GeoFire
        }

        for (HashMap.Entry<String, TaxistasValoracion2Activity.TaxiViewRef> entry : refTaxiVector.entrySet()) {
            String idTaxi = entry.getKey();
            TaxiViewRef taxiViewRef = entry.getValue();
            mDataBase.getReference().child("taxistas").orderByChild("idTaxi").equalTo(idTaxi).removeEventListener(taxiViewRef.listener); // Quitar listener
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sp = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);
        // If either stored value cannot be parsed, parseDouble throws, the catch swallows it and
        // no search starts; a missing key parses as 0.
        try {
            Double lat = Double.parseDouble(sp.getString("latitudActual", "0"));
            Double lng = Double.parseDouble(sp.getString("longitudActual", "0"));
            ubicacionBuscada = new LatLng(lat, lng);

            buscarTaxis(ubicacionBuscada);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners stay detached while the activity is in the background; onResume runs a new
        // search that rebuilds the list.
        listenersRemove();
        listaTaxistas.clear();
        mAdapter.update(listaTaxistas);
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

    /**
     * Rebuilds listaTaxis from refTaxiVector, keeping the taxis whose enServicio and libre both
     * hold; an exception on one entry skips only that entry.
     */
    private void actualizarListaTaxis() {
        listaTaxis = new ArrayList<>();

        for (HashMap.Entry<String, TaxiViewRef> entry : refTaxiVector.entrySet()) {
            TaxiViewRef taxiViewRef = entry.getValue();
            VMTaxis taxi = taxiViewRef.taxi;

            try {
                if (taxi.enServicio && taxi.libre)
                    listaTaxis.add(taxi);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Per-taxi entry: the taxi's view model and the listener that must be detached from its
     * "taxistas" query.
     */
    public static class TaxiViewRef {
        VMTaxis taxi = null;
        ValueEventListener listener = null;
    }

}
