/*
 * Lets the user set taxi search filters: four on/off options shown as icon buttons, and two
 * pickers for passenger count and taxi type where 0 means the filter is not applied. State lives
 * in the f* fields; each tap flips one flag and redraws all four icons. onResume reloads every
 * value from the "CTaxiTaxista" shared preferences and pushes it into the views, and onPause reads
 * the pickers back and writes all six values. The filters therefore persist across screens and
 * restarts.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.velravik.ctaxi.Utilidades.Utilidades;

public class FiltrosActivity extends AppCompatActivity {

    private ImageView btnWifi;
    private ImageView btnMascotas;
    private ImageView btnAdaptado;
    private ImageView btnTpv;

    private NumberPicker npPasajeros;
    private NumberPicker npTipoTaxi;

    /**
     * Defaults until cargarFiltros runs in onResume; the same defaults apply when a key is absent
     * from the preferences.
     */
    private Boolean fWifi = false;
    private Boolean fMascota = false;
    private Boolean fAdaptado = false;
    private Boolean fTPV = false;
    /**
     * Picker indexes: for fPasajeros 0 is "sin aplicar" and 1-10 are the counts; for fIdTaxiTipo
     * 1-4 index the type names.
     */
    private int fPasajeros = 0;
    private int fIdTaxiTipo = 0;

    /**
     * Assigned only in cargarFiltros; guardarFiltros relies on onResume having run before onPause,
     * which the activity lifecycle ensures.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filtros);

        // Activamos el botón de volver atrás
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        btnWifi = findViewById(R.id.btnWifi);
        btnWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleWifi();
            }
        });

        btnMascotas = findViewById(R.id.btnMascotas);
        btnMascotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMascotas();
            }
        });

        btnAdaptado = findViewById(R.id.btnAdaptado);
        btnAdaptado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAdaptado();
            }
        });

        btnTpv = findViewById(R.id.btnTpv);
        btnTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTpv();
            }
        });

        npPasajeros =  findViewById(R.id.npPasajeros);
        // Index i of this array is shown for value i, so min 0 and max 10 must match its 11
        // entries; picking "3" stores 3.
        String[] valuesPasajeros = {"sin aplicar", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        npPasajeros.setDisplayedValues(valuesPasajeros);
        npPasajeros.setMinValue(0);
        npPasajeros.setMaxValue(10);
        // No wrapping, so the wheel cannot jump from 10 back to "sin aplicar".
        npPasajeros.setWrapSelectorWheel(false);

        npTipoTaxi =  findViewById(R.id.npTipoTaxi);
        // Five labels for values 0-4; the stored id is the index, so "Furgoneta" is saved as 3.
        String[] valuesTipoTaxi = {"sin aplicar", "Turismo", "Monovolumen", "Furgoneta", "Ranchera"};
        npTipoTaxi.setDisplayedValues(valuesTipoTaxi);
        npTipoTaxi.setMinValue(0);
        npTipoTaxi.setMaxValue(4);
        npTipoTaxi.setWrapSelectorWheel(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the filters however the screen is left, by back, the up button or
        // switching apps.
        guardarFiltros();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume replaces the in-memory state with the saved values.
        cargarFiltros();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cualquier opción del menú vuelve atrás
        onBackPressed();
        finish();

        return super.onOptionsItemSelected(item);
    }

    /** UTILIDADES **/
    private void actualizarFiltros() {
        if (fWifi) {
            Utilidades.cambiarImagenFondo(this, btnWifi, R.mipmap.ic_wifi);
        } else {
            Utilidades.cambiarImagenFondo(this, btnWifi, R.mipmap.ic_no_wifi);
        }

        if (fMascota) {
            Utilidades.cambiarImagenFondo(this, btnMascotas, R.mipmap.ic_mascotas);
        } else {
            Utilidades.cambiarImagenFondo(this, btnMascotas, R.mipmap.ic_no_mascotas);
        }

        if (fAdaptado) {
            Utilidades.cambiarImagenFondo(this, btnAdaptado, R.mipmap.ic_adaptado);
        } else {
            Utilidades.cambiarImagenFondo(this, btnAdaptado, R.mipmap.ic_no_adaptado);
        }

        if (fTPV) {
            Utilidades.cambiarImagenFondo(this, btnTpv, R.mipmap.ic_tpv);
        } else {
            Utilidades.cambiarImagenFondo(this, btnTpv, R.mipmap.ic_no_tpv);
        }
    }

    private void actualizarValores() {
        // Values loaded from the preferences are applied as picker indexes, so they select the
        // matching label.
        npPasajeros.setValue(fPasajeros);
        npTipoTaxi.setValue(fIdTaxiTipo);
    }

    private void toggleWifi() {
        fWifi = !fWifi;
        actualizarFiltros();
    }

    private void toggleMascotas() {
        fMascota = !fMascota;
        actualizarFiltros();
    }

    private void toggleAdaptado() {
        fAdaptado = !fAdaptado;
        actualizarFiltros();
    }

    private void toggleTpv() {
        fTPV = !fTPV;
        actualizarFiltros();
    }

    private void cargarFiltros() {
        prefs = getSharedPreferences("CTaxiTaxista", Context.MODE_PRIVATE);
        fWifi = prefs.getBoolean("fWifi", false);
        fMascota = prefs.getBoolean("fMascota", false);
        fAdaptado = prefs.getBoolean("fAdaptado", false);
        fTPV = prefs.getBoolean("fTPV", false);
        fPasajeros = prefs.getInt("fPasajeros", 0);
        fIdTaxiTipo = prefs.getInt("fIdTaxiTipo", 0);

        actualizarFiltros();
        actualizarValores();
    }

    private void guardarFiltros() {
        // The flags are already current from the toggles; only the pickers are read back, since
        // their changes have no listener.
        fPasajeros = npPasajeros.getValue();
        fIdTaxiTipo = npTipoTaxi.getValue();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fWifi", fWifi);
        editor.putBoolean("fMascota", fMascota);
        editor.putBoolean("fAdaptado", fAdaptado);
        editor.putBoolean("fTPV", fTPV);
        editor.putInt("fPasajeros", fPasajeros);
        editor.putInt("fIdTaxiTipo", fIdTaxiTipo);
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }
}
