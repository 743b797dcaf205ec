/*
 * Sends a password-reset email through Firebase Auth to an address the user types. The button runs
 * recordar, which checks connectivity and a minimum length and then shows a loader. On success it
 * shows a confirmation and closes the screen; on failure the screen stays open for another try. An
 * auth-state listener that records the current user is built in onCreate and removed in onStop.
 */
package es.velravik.ctaxi;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class RecordarActivity extends AppCompatActivity {
	// Database vars
	FirebaseDatabase mDataBase;
	DatabaseReference mDatabaseReferenceCliente;
	FirebaseUser user;
	private FirebaseAuth mAuth;
	private FirebaseAuth.AuthStateListener mAuthListener;
	private String uid;
	
	private EditText mEmailView;
	private String email;
	
	private AlertDialog alert;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		mDataBase = FirebaseDatabase.getInstance();
		
		mDatabaseReferenceCliente = FirebaseDatabase.getInstance().getReference();
		
		mAuth = FirebaseAuth.getInstance();
		
		mAuthListener = new FirebaseAuth.AuthStateListener() {
			@Override
			public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
				user = firebaseAuth.getCurrentUser();
				if (user != null) {
					// User is signed in
					uid = user.getUid();
					Log.d(Constantes.TAG, "onAuthStateChanged:signed_in:" + user.getUid());
				} else {
					// User is signed out
					Log.d(Constantes.TAG, "onAuthStateChanged:signed_out");
				}
			}
		};
		
		// Set up the recordar
		mEmailView = findViewById(R.id.email);
		
		Button mEnviarButton = findViewById(R.id.btnRecordar);
		mEnviarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recordar();
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item goes back and closes the screen, including the up arrow enabled in
		// onCreate.
		onBackPressed();
		finish();
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(Constantes.TAG, "RecordarActivity ON STOP");
		if (mAuthListener != null) {
			mAuth.removeAuthStateListener(mAuthListener);
		}
	}
	
	/**
	 * These lifecycle overrides only log, leaving behaviour to the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(Constantes.TAG, "RecordarActivity ON DESTROY");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(Constantes.TAG, "RecordarActivity ON PAUSE");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(Constantes.TAG, "RecordarActivity ON RESUME");
	}
	
	/**
	 * Sends a password reset email to the address entered in the form.
	 * If there is no connection or the address is too short, an error
	 * is shown and nothing is sent.
	 */
	private void recordar() {
		// Reset errors.
		mEmailView.setError(null);
		
		// Connectivity is checked first, so offline nothing is validated or sent and only a toast
		// appears.
		boolean connected = Utilidades.isOnline(this);
		
		if (connected) {
			// Send recordar data
			email = mEmailView.getText().toString();
			if (!email.isEmpty() && email.length() >= 6) {
				Utilidades.ocultarTeclado(RecordarActivity.this, getCurrentFocus());
				alert = Utilidades.mostrarCargando(this, alert);
				
				mAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						// The loader is hidden before either branch, so it closes whether or not
						// the email was sent.
						Utilidades.ocultarCargando(alert);
						if (task.isSuccessful()) {
							// Success
							Utilidades.mostrarToast(RecordarActivity.this, getString(R.string.hint_recordatorio_enviado));
							// finish only follows a successful send; on failure the typed address
							// stays in the field so the user can correct it.
							finish();
						} else {
							Utilidades.mostrarToast(RecordarActivity.this, getString(R.string.error_recordar));
						}
					}
				});
			} else {
				Utilidades.mostrarToast(this, getString(R.string.error_email_min_chars));
				mEmailView.requestFocus();
			}
		} else {
			Utilidades.mostrarToast(this, getResources().getString(R.string.error_internet));
		}
	}
}
