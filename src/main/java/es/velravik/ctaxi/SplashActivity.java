/*
 * Decides where the app goes at start-up: it asks for fine location permission and, through an
 * auth state listener, reads the signed-in user's record under clientes/<uid>. Both paths call
 * saltar, which chooses using three shared flags: permisoGPS, esperandoRespuesta (a permission
 * dialog is pending) and esperandoCliente (the lookup has not finished). A validated customer goes
 * to MapaActivity after the name is saved in preferences; anyone else goes to LoginActivity. No
 * move happens until permission is granted, so whichever of the permission answer and the lookup
 * finishes last triggers it.
 */
package es.velravik.ctaxi;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

public class SplashActivity extends AppCompatActivity{

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;

    FirebaseDatabase mDataBase;
    DatabaseReference mDatabaseReferenceCliente;
    Clientes cliente = null;

    /**
     * esperandoCliente starts true so that saltar, reached from the permission path before the
     * lookup answers, does not open the login too early.
     */
    Boolean permisoGPS = false, esperandoRespuesta = false, esperandoCliente = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the listener exists; if permission is already granted, saltar runs now with
        // cliente null and esperandoCliente true, so it does nothing and the lookup's own call to
        // saltar makes the move.
        checkLocationPermissions();

        mAuth = FirebaseAuth.getInstance();
        // Registered in onStart, so it first fires after onCreate; it may fire again on later auth
        // changes while the activity is started.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

                FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                if (currentUser != null) {
                    mDataBase = FirebaseDatabase.getInstance();
                    mDatabaseReferenceCliente = mDataBase.getReference().child("clientes").child(currentUser.getUid());
                    // A single read; on every outcome esperandoCliente is cleared before saltar is
                    // called.
                    mDatabaseReferenceCliente.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            esperandoCliente = false;

                            // A missing record is handled like an unvalidated one: a toast, with
                            // cliente still null, so saltar heads for the login.
                            if (dataSnapshot.getValue() == null) {
                                // cliente no encontrado
                                Utilidades.mostrarToast(SplashActivity.this, getResources().getString(R.string.error_no_validado));
                                saltar();
                            } else {
                                cliente = null;

                                try {
                                    // A record that cannot be mapped to Clientes is logged and
                                    // leaves cliente null, which saltar treats as not validated.
                                    cliente = dataSnapshot.getValue(Clientes.class);
                                } catch (Exception e) {
                                    Log.e(Constantes.TAG, e.getMessage());
                                }

                                // validado must be exactly Boolean true; null or false counts as
                                // not validated.
                                if (cliente != null && cliente.validado != null && cliente.validado == true) {
                                    // cargamos valores en sharedpreferences
                                    String nombre = "";
                                    try {
                                        nombre = cliente.nombre + " " + cliente.apellidos;
                                    } catch (Exception ex) {
                                        nombre = "";
                                    }

                                    // Same preferences file and key as written at registration, so
                                    // later screens find the name in one place.
                                    SharedPreferences prefs = getSharedPreferences("CTaxiTaxista", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("cliente", nombre);
                                    editor.commit();
                                } else {
                                    // cliente no validado
                                    Utilidades.mostrarToast(SplashActivity.this, getResources().getString(R.string.error_no_validado));
                                }

                                saltar();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Unreadable: on to the login, as with no client.
                            esperandoCliente = false;
                            saltar();
                        }
                    });


                } else {
                    // No hay un usuario logeado
                    // Vamos al login
                    esperandoCliente = false;
                    saltar();
                }

            }
        };
    }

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
     * A missing or unvalidated client goes to login only with permission and after the lookup; a
     * validated client goes to the map once permission exists. Without permission it asks again
     * unless a dialog is already pending, so repeated calls never stack requests.
     */
    private void saltar() {
        Log.d(Constantes.TAG, "Cliente: " + cliente);
        if (cliente == null || cliente.validado == null || cliente.validado == false) {
            Log.d(Constantes.TAG, "Permiso: " + permisoGPS);
            if (permisoGPS) {
                Log.d(Constantes.TAG, "A login: " + permisoGPS);
                if (!esperandoCliente) {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    finish();
                }
            } else {
                if (!esperandoRespuesta) {
                    checkLocationPermissions();
                }
            }
        } else {
            Log.d(Constantes.TAG, "Permiso: " + permisoGPS);
            if (permisoGPS) {
                Intent intent = new Intent(SplashActivity.this, MapaActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            } else {
                if (!esperandoRespuesta) {
                    checkLocationPermissions();
                }
            }
        }
    }

    /**
     * esperandoRespuesta is set before requesting so saltar does not ask again until
     * onRequestPermissionsResult clears it; both branches make the same request. When permission
     * is already held it is recorded and saltar runs directly.
     */
    private void checkLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permisos no concedidos aún
            esperandoRespuesta = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        } else {
            esperandoRespuesta = false;
            permisoGPS = true;
            saltar();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case Constantes.MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permisoGPS = true;
                } else {
                    // permiso denegado
                    permisoGPS = false;
                    Utilidades.mostrarToast(this,"Es necesario aceptar el permiso de localización para utilizar la app.");
                }

                esperandoRespuesta = false;
                // After a denial the permission is asked again only while the system still lets
                // the app ask; a permanent denial leaves the toast and asks no more.
                if (permisoGPS || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    saltar();
                }

                return;
            }
        }
    }
}
