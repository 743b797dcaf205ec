/*
 * Changes the signed-in user's Firebase Auth password. The send menu item checks the three fields
 * locally. If the device is online, it then reauthenticates with the current email and the old
 * password and calls updatePassword with the new one. The screen closes only when the update
 * succeeds; otherwise a toast is shown and the form stays open.
 */
package es.velravik.ctaxi;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class PerfilPasswordActivity extends AppCompatActivity {
	EditText txtPasswordActual, txtPasswordNuevo1, txtPasswordNuevo2;
	AlertDialog alert;
	
	/**
	 * Read when the activity object is built; actualizarPassword uses it without a null check, so
	 * a user must be signed in before this screen opens.
	 */
	FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
	
	String passwordActual, passwordNuevo1, passwordNuevo2;
	
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil_password);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		dialog = new ProgressDialog(this);
		
		txtPasswordActual = findViewById(R.id.txtPasswordActual);
		txtPasswordNuevo1 = findViewById(R.id.txtPasswordNuevo1);
		txtPasswordNuevo2 = findViewById(R.id.txtPasswordNuevo2);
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
			if (comprobarPassword()) {
				actualizarPassword();
			}
			
			return true;
		} else {
			// Any other item, including the up arrow enabled in onCreate, goes back through
			// onBackPressed.
			onBackPressed();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Checks stop at the first failure in this order: current password length, new password
	 * length, then match. For example, current 'abcdef' with new '12345' fails the second check
	 * and focuses the new-password field. Passwords are not trimmed, so spaces count toward the
	 * six characters. The second new field needs no length check of its own, because it must equal
	 * the first.
	 */
	private boolean comprobarPassword() {
		passwordActual = txtPasswordActual.getText().toString();
		passwordNuevo1 = txtPasswordNuevo1.getText().toString();
		passwordNuevo2 = txtPasswordNuevo2.getText().toString();
		
		if (passwordActual.length() < 6) {
			Utilidades.mostrarToast(this, getResources().getString(R.string.error_password_requisitos));
			txtPasswordActual.requestFocus();
			return false;
		} else if (passwordNuevo1.length() < 6) {
			Utilidades.mostrarToast(this, getResources().getString(R.string.error_password_requisitos));
			txtPasswordNuevo1.requestFocus();
			return false;
		} else if (!passwordNuevo1.equals(passwordNuevo2)) {
			Utilidades.mostrarToast(this, getResources().getString(R.string.error_password_diferentes));
			txtPasswordNuevo2.requestFocus();
			return false;
		} else {
			return true;
		}
	}
	
	private void actualizarPassword() {
		Utilidades.ocultarTeclado(PerfilPasswordActivity.this, getCurrentFocus());
		
		// Connectivity is tested before the loader is shown, so offline the user only sees a toast
		// and no Firebase call is made.
		boolean connected = Utilidades.isOnline(this);
		
		if (connected) {
			alert = Utilidades.mostrarCargando(PerfilPasswordActivity.this, alert);
			// Reauthenticating with the old password first is needed because Firebase can reject
			// updatePassword for a sign-in that is not recent.
			AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), passwordActual);
			
			// Prompt the user to re-provide their sign-in credentials
			user.reauthenticate(credential)
			    .addOnCompleteListener(new OnCompleteListener<Void>() {
				    @Override
				    public void onComplete(@NonNull Task<Void> task) {
					    if (task.isSuccessful()) {
						    user.updatePassword(passwordNuevo1)
						        .addOnCompleteListener(new OnCompleteListener<Void>() {
							        @Override
							        public void onComplete(@NonNull Task<Void> task) {
								        if (task.isSuccessful()) {
									        finish();
									        Log.d(Constantes.TAG, "User password updated.");
								        } else {
									        Utilidades.mostrarToast(PerfilPasswordActivity.this, getString(R.string.error_actualizar_password));
									        Log.d(Constantes.TAG, "Error: " + task.getException().getMessage());
								        }
								        
								        // This runs after both updatePassword outcomes; after a
								        // failure the screen stays open so the user can retry.
								        Utilidades.ocultarCargando(alert);
							        }
						        });
					    } else {
						    Utilidades.mostrarToast(PerfilPasswordActivity.this, getString(R.string.error_autenticacion));
						    Utilidades.ocultarCargando(alert);
					    }
				    }
			    });
		} else {
			Utilidades.mostrarToast(this, getString(R.string.error_internet));
		}
	}
}
