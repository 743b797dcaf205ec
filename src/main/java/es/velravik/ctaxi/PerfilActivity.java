/*
 * Shows the signed-in client's name, phone and email, and links each row to a separate edit
 * screen. Name and phone come from a live listener on clientes/<uid>, attached in onCreate and
 * removed in onDestroy, so changes saved by the edit screens show up on return. The email is read
 * from the FirebaseAuth user instead, and onResume sets it again each time the screen comes back.
 */
package es.velravik.ctaxi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.velravik.ctaxi.Clases.Clientes;
import es.velravik.ctaxi.Utilidades.Constantes;
import es.velravik.ctaxi.Utilidades.Utilidades;

public class PerfilActivity extends AppCompatActivity {

    // UI
    private TextView txtNombre, txtTelefono, txtEmail;
    private RelativeLayout btnNombre, btnTelefono, btnEmail, btnPassword;

    // Firebase
    FirebaseDatabase mDataBase = FirebaseDatabase.getInstance();
    /**
     * The Firebase handles and the current user are taken when the activity object is created, so
     * a user must already be signed in; onCreate and onDestroy both call user.getUid().
     */
    Clientes cliente = null;
    private ValueEventListener clienteListener;
    FirebaseAuth mAuth = FirebaseAuth.getInstance();
    FirebaseUser user = mAuth.getCurrentUser();

    private AlertDialog alert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // The loading dialog stays up until the first snapshot or a cancellation arrives.
        alert = Utilidades.mostrarCargando(this, alert);

        txtNombre = findViewById(R.id.txtNombre);
        txtTelefono = findViewById(R.id.txtTelefono);
        txtEmail = findViewById(R.id.txtEmail);

        btnNombre = findViewById(R.id.btnNombre);
        btnTelefono = findViewById(R.id.btnTelefono);
        btnEmail = findViewById(R.id.btnEmail);
        btnPassword = findViewById(R.id.btnPassword);

        btnNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PerfilActivity.this, PerfilNombreActivity.class);
                startActivity(i);
            }
        });

        btnTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PerfilActivity.this, PerfilTelefonoActivity.class);
                startActivity(i);
            }
        });

        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PerfilActivity.this, PerfilEmailActivity.class);
                startActivity(i);
            }
        });

        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PerfilActivity.this, PerfilPasswordActivity.class);
                startActivity(i);
            }
        });


        // Obtener usuario
        clienteListener = mDataBase.getReference().child("clientes").child(user.getUid()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // A missing record makes cliente null and the following line throws. The catch
                // logs this and leaves the views unchanged, and the dialog below is still hidden.
                try {
                    cliente = dataSnapshot.getValue(Clientes.class);

                    txtNombre.setText(cliente.nombre + " " + cliente.apellidos);
                    txtTelefono.setText(cliente.telefono);
                    txtEmail.setText(user.getEmail());

                } catch (Exception e) {
                    Log.d(Constantes.TAG, "Perfil addListenerForSingleValueEvent: " + e.getMessage());
                }

                Utilidades.ocultarCargando(alert);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Utilidades.ocultarCargando(alert);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal matches the listener at this path, so rebuilding the same clientes/<uid>
        // reference detaches the one added in onCreate.
        mDataBase.getReference().child("clientes").child(user.getUid()).removeEventListener(clienteListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the email is refreshed here, because it lives on the auth user rather than in the
        // observed record.
        txtEmail.setText(user.getEmail());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the Up arrow included, is treated as going back and closes this screen.
        this.onBackPressed();
        finish();

        return super.onOptionsItemSelected(item);
    }
}
