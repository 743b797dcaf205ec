/*
 * Signs a client in with email and password through FirebaseAuth, then lets only clients whose
 * database record is marked validated go on to the map screen. attemptLogin checks the form, shows
 * a loading dialog and starts the sign-in. Its success callback calls goToMapActivity, which reads
 * clientes/<uid> once. From there it either stores the client's name in shared preferences and
 * opens MapaActivity on a fresh task, or shows a toast. The alert field carries the loading dialog
 * between these asynchronous steps so each callback can hide it.
 */
package es.velravik.ctaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Clientes;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class LoginActivity extends AppCompatActivity {

    /**
     * Database handle that goToMapActivity uses to build the clientes/<uid> reference; the
     * reference field below is replaced there before it is read.
     */
    FirebaseDatabase mDataBase;
    DatabaseReference mDatabaseReferenceCliente;

    // Firebase instancia
    private FirebaseAuth mAuth;

    // Listener del login en Firebase
    private FirebaseAuth.AuthStateListener mAuthListener;

    // Firebase user
    FirebaseUser user;
    /**
     * attemptLogin does not write these two fields, because its local variables of the same names
     * shadow them.
     */
    private String email;
    private String password;
    /**
     * Set by the auth-state listener whenever it sees a signed-in user.
     */
    private String uid;

    // UI references
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Loading dialog returned by Utilidades.mostrarCargando, kept as a field so the asynchronous
     * sign-in and database callbacks can hide it.
     */
    private AlertDialog alert;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mDataBase = FirebaseDatabase.getInstance();
        mDatabaseReferenceCliente = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                // Runs on each auth-state change while the listener is registered between onStart
                // and onStop, so user may already hold a signed-in account before any login
                // attempt.
                user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    uid = user.getUid();
                    // Usuario logado
                    Log.d(Constantes.TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                } else {
                    // Usuario NO logado
                    Log.d(Constantes.TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        // Set up the login form.
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Either the R.id.login action or IME_NULL, which a hardware Enter key reports,
                // submits the form. Returning true consumes the event, while other actions fall
                // through to default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView btnRecuperarPassword = findViewById(R.id.btnRecuperarPassword);
        btnRecuperarPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RecordarActivity.class);
                startActivity(intent);
            }
        });

        TextView btnCrearCuenta = findViewById(R.id.btnCrearCuenta);
        btnCrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistroActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the listener is attached only while the activity
        // is visible.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(Constantes.TAG,"LoginActivity ON STOP");
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(Constantes.TAG,"LoginActivity ON DESTROY");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(Constantes.TAG,"LoginActivity ON PAUSE");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(Constantes.TAG,"LoginActivity ON RESUME");
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour because super is not called, so nothing happens
        // until the user picks a button in the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Salir")
                .setMessage("¿Está seguro?")
                .setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Confirming opens the home screen through a MAIN/HOME intent and finishes
                        // this activity; Cancelar only dismisses the dialog.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();

                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();

        Log.d(Constantes.TAG,"LoginActivity ON BACK PRESSED");
    }

    private void attemptLogin() {

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Get values
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();

        if (email.isEmpty() || email.length() < 6)
        {
            Utilidades.mostrarToast(this, getString(R.string.error_email_min_chars));
            mEmailView.requestFocus();
            return;
        }

        // On a failed check, focus moves to the field at fault and the method returns without
        // contacting Firebase.
        if (password.isEmpty() || password.length() < 6)
        {
            Utilidades.mostrarToast(this, getString(R.string.error_password_min_chars));
            mPasswordView.requestFocus();
            return;
        }

        // The keyboard is hidden and the loading dialog shown only after the input passes
        // validation; from here every outcome must hide the dialog again.
        Utilidades.ocultarTeclado(this, getCurrentFocus());
        alert = Utilidades.mostrarCargando(this, alert);

        // Passing this activity as the first argument ties the listener to the activity lifecycle,
        // so the callback is dropped if the activity stops before the task completes.
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        Log.d(Constantes.TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful())
                        {
                            Log.d(Constantes.TAG, "createUserWithEmail:onComplete:NOT successful" + (task.getException() != null ? task.getException().getMessage() : null));
                            Utilidades.mostrarToast(LoginActivity.this, getString(R.string.error_login_credentials));

                            // Rethrowing the task's exception lets the catch clauses choose a
                            // field by exception type. A weak password focuses the password field,
                            // bad credentials or a user collision focus the email field, and
                            // anything else is only logged.
                            try {
                                throw task.getException();
                            } catch(FirebaseAuthWeakPasswordException e) {
                                mPasswordView.requestFocus();
                            } catch(FirebaseAuthInvalidCredentialsException e) {
                                mEmailView.requestFocus();
                            } catch(FirebaseAuthUserCollisionException e) {
                                mEmailView.requestFocus();
                            } catch(Exception e) {
                                Log.e(Constantes.TAG, e.getMessage());
                            }

                            // The dialog is hidden here only on failure; on success it stays up
                            // until goToMapActivity's database read finishes.
                            Utilidades.ocultarCargando(alert);
                        }
                        else
                        {
                            Log.d(Constantes.TAG, "createUserWithEmail:onComplete: SUCCESSFUL");
                            // goToMapActivity reads user.getUid(), so user must be refreshed from
                            // the just-signed-in account before that call.
                            user = mAuth.getCurrentUser();
                            // Login correcto
                            goToMapActivity();
                        }
                    }
                });

    }

    /**
     * Precondition: user is non-null, as set by a successful sign-in. The record is read once
     * rather than observed, so later changes to it have no effect on this decision.
     */
    public void goToMapActivity()
    {
        mDatabaseReferenceCliente = mDataBase.getReference().child("clientes").child(user.getUid());
        mDatabaseReferenceCliente.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Utilidades.ocultarCargando(alert);

                Clientes cliente = dataSnapshot.getValue(Clientes.class);
                // An account with no clientes record is treated as a client not yet validated.
                if (cliente == null) cliente = new Clientes();
                // The snapshot key is the uid; it is copied in by hand because a node's key is not
                // one of the values getValue maps onto fields.
                cliente.idCliente = dataSnapshot.getKey();


                // validado is checked against null before unboxing, so a record without the flag
                // counts as not validated, just like false.
                if (cliente.validado != null && cliente.validado)
                {
                    String clienteNombre = "";

                    try {
                        // String concatenation renders a missing nombre or apellidos as the text
                        // null rather than failing.
                        clienteNombre = cliente.nombre +  " " + cliente.apellidos;
                    } catch (Exception e) {

                    }

                    // The full name is stored under key cliente in the CTaxiTaxista preferences,
                    // and commit writes synchronously so the value is saved before MapaActivity
                    // starts.
                    SharedPreferences pref = getSharedPreferences("CTaxiTaxista",  Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("cliente", clienteNombre);
                    editor.commit();

                    Intent i = new Intent(LoginActivity.this, MapaActivity.class);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so MapaActivity
                    // becomes the task root and Back from it cannot return to this login screen.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                    finish();
                }
                else
                {
                    // Unvalidated clients stay signed in with FirebaseAuth but remain on this
                    // screen; the loading dialog was already hidden at the top of the callback.
                    Utilidades.mostrarToast(LoginActivity.this, getString(R.string.error_login_validado));
                }


            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read hides the dialog and shows only a generic error, leaving the
                // user on the login form.
                Utilidades.ocultarCargando(alert);
                Utilidades.mostrarToast(LoginActivity.this, getString(R.string.error_general));
            }
        });



    }





}
