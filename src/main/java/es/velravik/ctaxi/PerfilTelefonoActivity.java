/*
 * Edits the phone number stored at clientes/<uid>/telefono for the signed-in user. onCreate loads
 * the current value once from the Realtime Database into the text field. The send menu item
 * validates the text and writes it back before closing.
 */
package es.velravik.ctaxi;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Clientes;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class PerfilTelefonoActivity extends AppCompatActivity {
	Clientes cliente = null;
	FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
	DatabaseReference mDatabaseReferenceCliente;
	FirebaseAuth mAuth = FirebaseAuth.getInstance();
	/**
	 * Field initializers run before onCreate, which dereferences user when building the path, so a
	 * signed-in user is required.
	 */
	FirebaseUser user = mAuth.getCurrentUser();
	
	private TextView txtTelefono;
	
	String telefono;
	
	private AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil_telefono);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		alert = Utilidades.mostrarCargando(this, alert);
		
		txtTelefono = findViewById(R.id.txtTelefono);
		
		mDatabaseReferenceCliente = mDataBase.getReference().child("clientes").child(user.getUid());
		// Loaded only in onCreate, so the field keeps the user's edits across stops and restarts
		// of the same activity instance.
		mDatabaseReferenceCliente.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				try {
					// A missing node gives a null cliente and the setText throws; the catch logs
					// it and the loader is hidden either way.
					cliente = dataSnapshot.getValue(Clientes.class);
					
					txtTelefono.setText(cliente.telefono);
				} catch (Exception e) {
					Log.d(Constantes.TAG, "Perfil addListenerForSingleValueEvent: " + e.getMessage());
				}
				
				Utilidades.ocultarCargando(alert);
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
				// Hiding the loader here keeps it from staying up after a denied or failed read.
				Utilidades.ocultarCargando(alert);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_perfil_nombre, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.btnEnviar) {
			alert = Utilidades.mostrarCargando(this, alert);
			
			if (comprobarCampos()) {
				actualizarCliente();
			}
			Utilidades.ocultarCargando(alert);
			
			return true;
		} else {
			onBackPressed();
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private boolean comprobarCampos() {
		telefono = txtTelefono.getText().toString();
		
		if (telefono.isEmpty()) {
			Utilidades.mostrarToast(this, getString(R.string.error_telefono_vacio));
			txtTelefono.requestFocus();
			return false;
		} else if (PhoneNumberUtils.formatNumber(telefono, "ES")==null) {
			Utilidades.mostrarToast(this, getString(R.string.error_telefono_formato_incorrecto));
			txtTelefono.requestFocus();
			return false;
		} else {
			return true;
		}
	}
	
	private void actualizarCliente() {
		Utilidades.ocultarTeclado(PerfilTelefonoActivity.this, getCurrentFocus());
		// Only the telefono child is written, leaving the rest of the node as is; finish does not
		// wait for the write to complete.
		mDatabaseReferenceCliente.child("telefono").setValue(telefono);
		
		finish();
	}
}
