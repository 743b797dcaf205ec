/*
 * Registers a new customer: the form is checked field by field, then an email and password account
 * is created with Firebase Authentication, and on success a Clientes record built from the form is
 * written under clientes/<uid> in the Realtime Database. Only after that write succeeds does the
 * activity store the full name in the "CTaxiTaxista" preferences under "cliente", open
 * MapaActivity as the only activity of the task and finish itself. comprobarDatos fills the string
 * fields that crearUsuario and its asynchronous callbacks read later, so it must run first. A
 * loading dialog stays open from the account request until the request fails or the database write
 * completes.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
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
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import es.velravik.ctaxi.Clases.Clientes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class RegistroActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    private TextView txtNombre;
    private TextView txtTelefono;
    private TextView txtApellidos;
    private TextView txtEmail;
    private TextView txtPasswordNuevo1;
    private TextView txtPasswordNuevo2;
    private TextView txtCondiciones;

    private Button btnRegistro;

    /**
     * Filled by comprobarDatos from the form at the moment of the tap and read later inside the
     * asynchronous callbacks.
     */
    String nombre;
    String apellidos;
    String telefono;
    String email;
    String passwordNuevo1;
    String passwordNuevo2;

    /**
     * Built only once the account exists, and read again in the database completion callback to
     * compose the stored name.
     */
    Clientes cliente = null;
    DatabaseReference mDataBase;

    /**
     * Dialog handle passed to mostrarCargando and ocultarCargando; it stays shown across both
     * asynchronous steps, the account creation and the database write.
     */
    private AlertDialog cargando;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDataBase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();

        txtNombre = findViewById(R.id.txtNombre);
        txtApellidos = findViewById(R.id.txtApellidos);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtEmail = findViewById(R.id.txtEmail);
        txtPasswordNuevo1 = findViewById(R.id.txtPasswordNuevo1);
        txtPasswordNuevo2 = findViewById(R.id.txtPasswordNuevo2);
        txtCondiciones = findViewById(R.id.txtCondiciones);

        // Tapping the conditions text opens the conditions page in whatever app handles
        // ACTION_VIEW for that address.
        txtCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aviso-legal.example/condiciones/"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        btnRegistro = findViewById(R.id.btnRegistro);
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crearUsuario();
            }
        });
    }

    /**
     * Every menu item, including the up arrow enabled in onCreate, acts as back, because the
     * switch has only a default branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registration here is paired with removal in onStop so no listener stays attached while the
     * activity is stopped; nothing happens while mAuthListener is null.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mAuthListener != null) {
            mAuth.addAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Runs on each tap of the register button. Nothing reaches the network unless every field
     * passes validation and a connection is present; otherwise only a toast is shown.
     */
    private void crearUsuario() {
        Utilidades.ocultarTeclado(this, getCurrentFocus());

        if (comprobarDatos()) {

            if (Utilidades.isOnline(this)) {
                email = txtEmail.getText().toString();

                cargando = Utilidades.mostrarCargando(this, cargando);
                // The listener is tied to this activity, so the callback is not delivered after
                // the activity stops.
                mAuth.createUserWithEmailAndPassword(email, passwordNuevo1).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success the new account is signed in, so the current user is the
                            // account just created and its uid keys the record.
                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            FirebaseUser currentUser = firebaseAuth.getCurrentUser();

                            cliente = new Clientes();
                            cliente.nombre = nombre;
                            cliente.apellidos = apellidos;
                            cliente.telefono = telefono;
                            cliente.email = email;
                            // Registration marks the customer as validated at once, which is the
                            // condition SplashActivity checks before sending a user straight to
                            // the map.
                            cliente.validado = true;

                            // The record key is the auth uid, so SplashActivity can find it from
                            // the signed-in user alone. The dialog is hidden only when this write
                            // completes, whether it failed or not.
                            mDataBase.child("clientes").child(currentUser.getUid()).setValue(cliente, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError error, DatabaseReference ref) {
                                    Utilidades.ocultarCargando(cargando);

                                    if (error != null) {
                                        // On a write error the account already exists but the user
                                        // stays on the form with only a toast.
                                        Utilidades.mostrarToast(RegistroActivity.this, getString(R.string.error_creacion_usuario));
                                    } else {

                                        // Full name as "nombre apellidos", e.g. "Ana" and "Ruiz"
                                        // give "Ana Ruiz"; this local shadows the field of the
                                        // same name.
                                        String nombre = "";

                                        try{
                                            nombre = cliente.nombre + " " + cliente.apellidos;
                                        }catch (Exception e){
                                            nombre = "";
                                        }

                                        // Actualizar SharedPreferences
                                        SharedPreferences prefs = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("cliente", nombre);
                                        // commit writes synchronously, so the name is on disk
                                        // before MapaActivity starts and reads it.
                                        editor.commit();

                                        // NEW_TASK with CLEAR_TASK leaves MapaActivity as the only
                                        // activity in the task, so back does not return to
                                        // registration.
                                        Intent intent = new Intent(RegistroActivity.this, MapaActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                        finish();
                                    }
                                }
                            });

                        } else {
                            // Rethrowing the task's exception lets the catch clauses choose a
                            // message by its type; a null exception becomes a NullPointerException
                            // and falls to the generic message. The weak-password clause must stay
                            // before the invalid-credentials one, because
                            // FirebaseAuthWeakPasswordException is a subclass of
                            // FirebaseAuthInvalidCredentialsException.
                            try {
                                throw task.getException();
                            } catch (FirebaseAuthWeakPasswordException e) {
                                Utilidades.mostrarToast(RegistroActivity.this, getResources().getString(R.string.error_FirebaseAuthWeakPasswordException));
                            } catch (FirebaseAuthInvalidCredentialsException e) {
                                Utilidades.mostrarToast(RegistroActivity.this, getResources().getString(R.string.error_FirebaseAuthInvalidCredentialsException));
                            } catch (FirebaseAuthUserCollisionException e) {
                                Utilidades.mostrarToast(RegistroActivity.this, getResources().getString(R.string.error_FirebaseAuthUserCollisionException));
                            } catch (Exception e) {
                                Utilidades.mostrarToast(RegistroActivity.this, getResources().getString(R.string.error_FirebaseRegisterGenericException));
                            }

                            Log.d("LoginActivity", "createUserWithEmail:onComplete:NOT successful" + ((task.getException() != null) ? task.getException().getMessage() : null));
                            // On this failure path the dialog is hidden here, after the toast; on
                            // success it is hidden in the database callback instead.
                            Utilidades.ocultarCargando(cargando);
                        }

                    }
                });
            } else {
                Utilidades.mostrarToast(this, getString(R.string.error_internet));
            }
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, showing a toast and focusing
     * that field; returns true only if all pass. The raw texts are stored in the fields with no
     * trimming, so a name of only spaces counts as filled.
     */
    private boolean comprobarDatos() {
        nombre = txtNombre.getText().toString();
        apellidos = txtApellidos.getText().toString();

        if (nombre.isEmpty()) {
            // mostrar error
            Utilidades.mostrarToast(this, getString(R.string.error_nombre_vacio));
            txtNombre.requestFocus();
            return false;
        }

        if (apellidos.isEmpty()) {
            // mostrar error
            Utilidades.mostrarToast(this, getString(R.string.error_apellidos_vacio));
            txtApellidos.requestFocus();
            return false;
        }

        telefono = txtTelefono.getText().toString();

        if (telefono.isEmpty()) {
            // mostrar error
            Utilidades.mostrarToast(this, getString(R.string.error_telefono_vacio));
            txtTelefono.requestFocus();
            return false;
        }

        // formatNumber with region ES returns null for input it cannot format, which is treated as
        // a wrong number. The formatted value is only a check; telefono keeps the raw text.
        String telefonoFormateado = PhoneNumberUtils.formatNumber(telefono, "ES");
        if (telefonoFormateado == null) {
            // telefono incorrecto
            Utilidades.mostrarToast(this, getString(R.string.error_telefono_formato_incorrecto));
            txtTelefono.requestFocus();
            return false;
        }

        email = txtEmail.getText().toString();

        if (email.isEmpty() || !Utilidades.validarEmail(email)) {
            // email vacio o no valido
            Utilidades.mostrarToast(this, getString(R.string.error_email_valido));
            txtEmail.requestFocus();
            return false;
        }

        passwordNuevo1 = txtPasswordNuevo1.getText().toString();
        passwordNuevo2 = txtPasswordNuevo2.getText().toString();

        //passwords con al menos 6 caracteres
        if (passwordNuevo1.length() < 6) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_password_requisitos));
            txtPasswordNuevo1.requestFocus();
            return false;
        }

        //passwords iguales
        if (!passwordNuevo1.equals(passwordNuevo2)) {
            Utilidades.mostrarToast(this, getResources().getString(R.string.error_password_diferentes));
            txtPasswordNuevo2.requestFocus();
            return false;
        }

        return true;
    }

}
