/*
 * Edits the first name and surnames stored for the signed-in user under clientes/<uid> in the
 * Realtime Database. onCreate resolves the user's node, and onStart fills both fields from a
 * one-time read. The send menu item validates the fields and writes each one as a separate child
 * value before closing the screen.
 */
package es.velravik.ctaxi;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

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

public class PerfilNombreActivity extends AppCompatActivity {
	Clientes cliente = null;
	FirebaseDatabase mDataBase;
	DatabaseReference mDatabaseReferenceCliente;
	FirebaseAuth mAuth;
	FirebaseUser user;
	
	private EditText txtNombre, txtApellidos;
	
	String nombre, apellidos;
	
	private AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil_nombre);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		alert = Utilidades.mostrarCargando(this, alert);
		
		txtNombre = findViewById(R.id.txtNombre);
		txtApellidos = findViewById(R.id.txtApellidos);
		
		mDataBase = FirebaseDatabase.getInstance();
		mAuth = FirebaseAuth.getInstance();
		user = mAuth.getCurrentUser();
		// getCurrentUser is dereferenced here, so a signed-in user must exist before this screen
		// opens. The reference is kept for both the read in onStart and the writes in
		// actualizarCliente.
		mDatabaseReferenceCliente = mDataBase.getReference().child("clientes").child(user.getUid());
		
		Utilidades.ocultarCargando(alert);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The read runs on every onStart, so coming back to this screen refills the fields from
		// the database and replaces any unsent edits.
		mDatabaseReferenceCliente.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// If the node is missing, getValue yields null and reading nombre throws; the
				// catch logs it and the loader is still hidden below.
				try {
					cliente = dataSnapshot.getValue(Clientes.class);
					
					txtNombre.setText(cliente.nombre);
					txtApellidos.setText(cliente.apellidos);
				} catch (Exception e) {
					Log.d(Constantes.TAG, "Perfil addListenerForSingleValueEvent: " + e.getMessage());
				}
				
				Utilidades.ocultarCargando(alert);
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {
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
		// No trimming is done, so only a truly empty field fails: a single space counts as a valid
		// name.
		nombre = txtNombre.getText().toString();
		apellidos = txtApellidos.getText().toString();
		
		if (nombre.isEmpty()) {
			Utilidades.mostrarToast(this, getString(R.string.error_nombre_vacio));
			txtNombre.requestFocus();
			return false;
		}
		
		if (apellidos.isEmpty()) {
			Utilidades.mostrarToast(this, getString(R.string.error_apellidos_vacio));
			txtApellidos.requestFocus();
			return false;
		}
		
		return true;
	}
	
	private void actualizarCliente() {
		Utilidades.ocultarTeclado(PerfilNombreActivity.this, getCurrentFocus());
		// Two independent child writes leave the rest of the client node untouched; finish runs
		// right after they are queued, without waiting for them to complete.
		mDatabaseReferenceCliente.child("nombre").setValue(nombre);
		mDatabaseReferenceCliente.child("apellidos").setValue(apellidos);
		
		finish();
	}
}
