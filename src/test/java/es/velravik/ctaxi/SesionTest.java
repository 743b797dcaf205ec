/*
 * Covers the client's session flows against the test auth and database: sign-in, registration,
 * password reminder, back-press confirmation and sign-out. login fills LoginActivity's e-mail and
 * password, clicks the button and idles so that the sign-in result arrives. Tests then check the
 * next started activity with follow, or check the toast text and the focused field for each
 * validation or server error. An account gets through to the map only if it has a client record
 * marked validado. Registration is walked field by field, and sign-out goes through the map's
 * navigation menu.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Sign-in, registration, password reset and sign-out. */
public class SesionTest extends AppTestBase {

    /**
     * Returns the login screen, still open, so a test can retype fields and click again.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity login = start(LoginActivity.class);
        escribir(login, R.id.email, email);
        escribir(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return login;
    }

    @Test
    public void clienteValidadoEntraAlMapa() {
        cliente("ana@correo.es", "secreta1", true);
        // The account cliente creates stays signed in, so it is signed out first to make the login
        // screen do the sign-in.
        FirebaseAuth.getInstance().signOut();
        login("ana@correo.es", "secreta1");
        follow(MapaActivity.class);
    }

    @Test
    public void erroresDeEntrada() {
        cliente("ana@correo.es", "secreta1", false);
        FirebaseAuth.getInstance().signOut();
        // "ana@" fails the e-mail length check before the password is looked at; the steps then go
        // through a short password, wrong credentials and correct credentials, in the order the
        // checks run.
        LoginActivity l = login("ana@", "secreta1");
        assertEquals(text(R.string.error_email_min_chars), toast());
        escribir(l, R.id.email, "ana@correo.es");
        escribir(l, R.id.password, "corta");
        l.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(text(R.string.error_password_min_chars), toast());

        escribir(l, R.id.password, "otra-clave");
        l.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(text(R.string.error_login_credentials), toast());
        // After wrong credentials, focus goes back to the e-mail field.
        assertTrue(l.findViewById(R.id.email).hasFocus());

        escribir(l, R.id.password, "secreta1");
        l.findViewById(R.id.btnLogin).performClick();
        idle();
        // Correct credentials on a record with validado false give their own toast and start
        // nothing.
        assertEquals(text(R.string.error_login_validado), toast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // an account with no client record
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva@correo.es", "secreta1");
        idle();
        FirebaseAuth.getInstance().signOut();
        // eva has an auth account but no clientes record, which the login treats like an
        // unvalidated client: same toast, no screen started.
        login("eva@correo.es", "secreta1");
        assertEquals(text(R.string.error_login_validado), toast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void atrasPideConfirmacion() {
        LoginActivity l = start(LoginActivity.class);
        // Back opens a confirmation dialog instead of closing. Only the positive button finishes
        // the activity, and it starts the home screen.
        l.onBackPressed();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(l.isFinishing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the first category of the started intent is checked; CATEGORY_HOME means the app
        // handed over to the launcher.
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).getNextStartedActivity().getCategories().iterator().next());
        assertTrue(l.isFinishing());
    }

    @Test
    public void registroCompruebaCadaCampoYCreaLaCuenta() {
        start(LoginActivity.class).findViewById(R.id.btnCrearCuenta).performClick();
        RegistroActivity r = follow(RegistroActivity.class);
        // Each row holds the field to fill, the value typed into it, and the error the button must
        // show before that value is typed. The loop clicks, checks the toast and the focus, then
        // types, so the next click moves on to the next check. txtTelefono appears twice: the
        // empty field gives error_telefono_vacio, then "abc" gives
        // error_telefono_formato_incorrecto, and only then is 600123456 typed. Likewise an empty
        // second password gives error_password_diferentes until secreta1 is typed there too.
        Object[][] pasos = {
                {R.id.txtNombre, "Luis", R.string.error_nombre_vacio},
                {R.id.txtApellidos, "Gil", R.string.error_apellidos_vacio},
                {R.id.txtTelefono, "abc", R.string.error_telefono_vacio},
                {R.id.txtTelefono, "600123456", R.string.error_telefono_formato_incorrecto},
                {R.id.txtEmail, "luis@correo.es", R.string.error_email_valido},
                {R.id.txtPasswordNuevo1, "secreta1", R.string.error_password_requisitos},
                {R.id.txtPasswordNuevo2, "secreta1", R.string.error_password_diferentes}};
        for (Object[] paso : pasos) {
            r.findViewById(R.id.btnRegistro).performClick();
            assertEquals(text((int) paso[2]), toast());
            assertTrue(r.findViewById((int) paso[0]).hasFocus());
            escribir(r, (int) paso[0], (String) paso[1]);
        }
        r.findViewById(R.id.btnRegistro).performClick();
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The stored record holds the five form values and is created already validated, so the
        // new client goes straight to the map.
        assertEquals(Map.of("nombre", "Luis", "apellidos", "Gil", "telefono", "600123456",
                "email", "luis@correo.es", "validado", true), valor("clientes/" + uid));
        follow(MapaActivity.class);
    }

    @Test
    public void registroConEmailYaUsadoNoCreaNada() {
        cliente("ana@correo.es", "secreta1", true);
        FirebaseAuth.getInstance().signOut();
        RegistroActivity r = start(RegistroActivity.class);
        escribir(r, R.id.txtNombre, "Luis");
        escribir(r, R.id.txtApellidos, "Gil");
        escribir(r, R.id.txtTelefono, "600123456");
        escribir(r, R.id.txtEmail, "ana@correo.es");
        escribir(r, R.id.txtPasswordNuevo1, "secreta2");
        escribir(r, R.id.txtPasswordNuevo2, "secreta2");
        r.findViewById(R.id.btnRegistro).performClick();
        idle();
        assertEquals(text(R.string.error_FirebaseAuthUserCollisionException), toast());
        // Only ana's record remains under clientes, so the collision wrote no new client record.
        assertEquals(1, ((Map<?, ?>) valor("clientes")).size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recordarConEmailConocidoAvisaYCierra() {
        cliente("ana@correo.es", "secreta1", true);
        start(LoginActivity.class).findViewById(R.id.btnRecuperarPassword).performClick();
        RecordarActivity r = follow(RecordarActivity.class);
        escribir(r, R.id.email, "ana@correo.es");
        r.findViewById(R.id.btnRecordar).performClick();
        idle();
        // A known e-mail gets the "reminder sent" toast and the screen closes.
        assertEquals(text(R.string.hint_recordatorio_enviado), toast());
        assertTrue(r.isFinishing());
    }

    @Test
    public void recordarConEmailDesconocidoOCortoAvisaYSigue() {
        RecordarActivity r = start(RecordarActivity.class);
        escribir(r, R.id.email, "nadie@correo.es");
        r.findViewById(R.id.btnRecordar).performClick();
        idle();
        // An unknown e-mail gets an error toast and leaves the screen open.
        assertEquals(text(R.string.error_recordar), toast());
        escribir(r, R.id.email, "a@b.c");
        r.findViewById(R.id.btnRecordar).performClick();
        assertEquals(text(R.string.error_email_min_chars), toast());
        assertFalse(r.isFinishing());
    }

    @Test
    public void cerrarSesionDesdeElMenuAbreElLogin() {
        cliente("ana@correo.es", "secreta1", true);
        MapaActivity mapa = start(MapaActivity.class);
        ((NavigationView) mapa.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        follow(LoginActivity.class);
        // The login is the only activity started, and the map finishes so that back cannot return
        // to it signed out.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(mapa.isFinishing());
    }
}
