/*
 * Lets the signed-in user change the email address of their account. The current address is shown
 * on create. The send menu item validates the new address, then asks for the current password in a
 * dialog. actualizarEmail reauthenticates with the old address and that password, updates the
 * address in Firebase Auth, and then copies it to the client's node in the Realtime Database. The
 * fields email and passwordActual carry the entered values from the UI handlers into the
 * asynchronous callbacks.
 */
package es.velravik.ctaxi;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class PerfilEmailActivity extends AppCompatActivity {
	private EditText txtEmail;
	private AlertDialog alert;
	
	/**
	 * Instance initializers run when the activity object is built, before onCreate, so user is the
	 * account signed in at that moment. onCreate and actualizarEmail dereference it without a null
	 * check, so a signed-in user is a precondition for opening this screen.
	 */
	FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
	DatabaseReference mDatabaseReferenceCliente;
	FirebaseAuth mAuth = FirebaseAuth.getInstance();
	FirebaseUser user = mAuth.getCurrentUser();
	
	String email, passwordActual;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil_email);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// The loader is shown and hidden within onCreate because the address comes from the
		// in-memory user, with no network wait.
		alert = Utilidades.mostrarCargando(this, alert);
		
		txtEmail = findViewById(R.id.txtEmail);
		txtEmail.setText(user.getEmail());
		
		Utilidades.ocultarCargando(alert);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_perfil_nombre, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.btnEnviar) {
			// This loader is closed at the end of the branch, before the password dialog is
			// answered; actualizarEmail opens its own when the update starts.
			alert = Utilidades.mostrarCargando(this, alert);
			
			if (comprobarCampos()) {
				LayoutInflater inflater = getLayoutInflater();
				final View dialogLayout = inflater.inflate(R.layout.dialog_solicitar_password, null);
				
				AlertDialog verificarPasswordDialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.dialog_title_cambiar_email))
						.setView(dialogLayout)
						.setPositiveButton(getString(R.string.dialog_action_enviar), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								EditText txtPasswordActual = dialogLayout.findViewById(R.id.txtPasswordActual);
								
								// The password is trimmed before the six-character minimum is
								// checked, so '  abc12 ' becomes 'abc12', length 5, and is
								// rejected with a toast without contacting Firebase.
								passwordActual = txtPasswordActual.getText().toString().trim();
								if (passwordActual.length() < 6) {
									Utilidades.mostrarToast(PerfilEmailActivity.this, getString(R.string.error_password_min_chars));
									txtPasswordActual.requestFocus();
								} else {
									actualizarEmail();
								}
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
							}
						})
						.create();
				verificarPasswordDialog.show();
			}
			Utilidades.ocultarCargando(alert);
			
			return true;
		} else {
			// Any other item, including the up arrow enabled in onCreate, leaves the screen.
			onBackPressed();
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private boolean comprobarCampos() {
		boolean campos = true;
		
		// The raw text is kept in the field so the later callbacks write exactly what passed this
		// check.
		email = txtEmail.getText().toString();
		
		if (email.isEmpty() || !Utilidades.validarEmail(email)) {
			campos = false;
			Utilidades.mostrarToast(this, getString(R.string.error_email_valido));
			txtEmail.requestFocus();
		}
		
		return campos;
	}
	
	private void actualizarEmail() {
		Utilidades.ocultarTeclado(PerfilEmailActivity.this, getCurrentFocus());
		alert = Utilidades.mostrarCargando(PerfilEmailActivity.this, alert);
		
		// The credential is built from the address still on the account, not the new one, because
		// Firebase requires proof of the current sign-in before it accepts updateEmail.
		AuthCredential credential = EmailAuthProvider.getCredential(user.getEmail(), passwordActual);
		
		// Prompt the user to re-provide their sign-in credentials
		user.reauthenticate(credential)
		    .addOnCompleteListener(new OnCompleteListener<Void>() {
			    @Override
			    public void onComplete(@NonNull Task<Void> task) {
				    if (task.isSuccessful()) {
					    user.updateEmail(email)
					        .addOnCompleteListener(new OnCompleteListener<Void>() {
						        @Override
						        public void onComplete(@NonNull Task<Void> task) {
							        if (task.isSuccessful()) {
								        // The database copy at clientes/<uid>/email is written
								        // only after Auth has accepted the new address, so an
								        // address Auth rejects never reaches the database.
								        mDatabaseReferenceCliente = mDataBase.getReference().child("clientes").child(user.getUid());
    
	                                    mDatabaseReferenceCliente.child("email").setValue(email).addOnCompleteListener(new OnCompleteListener<Void>() {
		                                    @Override
		                                    public void onComplete(@NonNull Task<Void> task) {
											    if (task.isSuccessful()) {
												    finish();
												    Log.d(Constantes.TAG, "User email updated.");
											    } else {
												    Utilidades.mostrarToast(PerfilEmailActivity.this, getString(R.string.error_actualizar_email));
												    Log.d(Constantes.TAG, "Error: " + task.getException().getMessage());
											    }
		                                    }
	                                    });
								        
							        } else {
								        Utilidades.mostrarToast(PerfilEmailActivity.this, getString(R.string.error_actualizar_email));
								        Log.d(Constantes.TAG, "Error: " + task.getException().getMessage());
							        }
    
							        // The loader closes on both updateEmail outcomes. The screen
							        // closes only once the database write has succeeded, so a
							        // failure can be retried.
							        Utilidades.ocultarCargando(alert);
						        }
					        });
				    } else {
					    Utilidades.mostrarToast(PerfilEmailActivity.this, getString(R.string.error_autenticacion));
					    Utilidades.ocultarCargando(alert);
				    }
			    }
		    });
	}
}
