/*
 * Drives the profile screen and its name, phone, e-mail and password editors end to end. perfil
 * creates a validated client, keeps its uid and opens PerfilActivity. abrir clicks a profile row
 * and takes the screen that click starts. enviar saves through the send menu item, and
 * confirmarPassword answers the e-mail screen's password dialog. Each test then checks that the
 * editor closes and that the profile row, the stored client record or the signed-in account shows
 * the change, or that a toast names the error and nothing changes.
 */
package es.velravik.ctaxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen and its four edit screens, saved through the action bar's send item. */
public class PerfilTest extends AppTestBase {
    /**
     * Set only by perfil from what cliente returns and used to build paths such as
     * clientes/<uid>/email, so it stays null in a test that never calls perfil.
     */
    private String uid;

    private PerfilActivity perfil() {
        uid = cliente("ana@correo.es", "secreta1", true);
        return start(PerfilActivity.class);
    }

    /**
     * Clicks the row with id fila on desde and passes the activity that click started to follow,
     * typed as pantalla, so the row must launch exactly that screen.
     */
    private <T extends Activity> T abrir(Activity desde, int fila, Class<T> pantalla) {
        desde.findViewById(fila).performClick();
        return follow(pantalla);
    }

    /**
     * Saves through the action bar item rather than a button, then idles so the save and its
     * callbacks finish before the test asserts.
     */
    private static void enviar(Activity a) {
        shadowOf(a).clickMenuItem(R.id.btnEnviar);
        idle();
    }

    /** Types the password into the e-mail screen's dialog and sends it. */
    private static void confirmarPassword(String password) {
        // Takes whatever dialog opened last, so it must run straight after enviar on the e-mail
        // screen, before anything else opens a dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.txtPasswordActual)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void desdeElMenuMuestraLosDatosYGuardaNombreYTelefono() {
        cliente("ana@correo.es", "secreta1", true);
        // Reaches the profile through the map's menu instead of perfil, so uid stays unset and
        // only the screens are checked here.
        start(MapaActivity.class).findViewById(R.id.btn_menu_perfil).performClick();
        PerfilActivity p = follow(PerfilActivity.class);
        assertEquals("Ana López", texto(p, R.id.txtNombre));
        assertEquals("600111222", texto(p, R.id.txtTelefono));
        assertEquals("ana@correo.es", texto(p, R.id.txtEmail));

        // The name editor shows only the first name, while the profile row joins name and surname:
        // Ana with the surname Ruiz gives "Ana Ruiz".
        PerfilNombreActivity n = abrir(p, R.id.btnNombre, PerfilNombreActivity.class);
        assertEquals("Ana", texto(n, R.id.txtNombre));
        escribir(n, R.id.txtApellidos, "Ruiz");
        enviar(n);
        // The editor closes itself after saving, and the profile p, still open, already shows the
        // new value without being reopened.
        assertTrue(n.isFinishing());
        assertEquals("Ana Ruiz", texto(p, R.id.txtNombre));

        PerfilTelefonoActivity t = abrir(p, R.id.btnTelefono, PerfilTelefonoActivity.class);
        escribir(t, R.id.txtTelefono, "611222333");
        enviar(t);
        assertTrue(t.isFinishing());
        assertEquals("611222333", texto(p, R.id.txtTelefono));
    }

    @Test
    public void cambiaElEmailTrasPedirLaPassword() {
        PerfilEmailActivity e = abrir(perfil(), R.id.btnEmail, PerfilEmailActivity.class);
        escribir(e, R.id.txtEmail, "ana.nueva@correo.es");
        enviar(e);
        confirmarPassword("secreta1");
        // Both the auth account and the stored client record must carry the new e-mail.
        assertEquals("ana.nueva@correo.es", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals("ana.nueva@correo.es", valor("clientes/" + uid + "/email"));
        assertTrue(e.isFinishing());
    }

    @Test
    public void cambiaLaPasswordYLaNuevaSirveParaEntrar() {
        PerfilPasswordActivity w = abrir(perfil(), R.id.btnPassword, PerfilPasswordActivity.class);
        escribir(w, R.id.txtPasswordActual, "secreta1");
        escribir(w, R.id.txtPasswordNuevo1, "nueva-clave");
        escribir(w, R.id.txtPasswordNuevo2, "nueva-clave");
        enviar(w);
        assertTrue(w.isFinishing());
        // Signing out and back in with the new password proves that the change reached the auth
        // account, not only the screen.
        FirebaseAuth.getInstance().signOut();
        com.google.android.gms.tasks.Task<?> entrada = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.es", "nueva-clave");
        idle();
        assertTrue(entrada.isSuccessful());
    }

    @Test
    public void cadaPantallaAvisaDeSuError() {
        PerfilActivity p = perfil();
        PerfilTelefonoActivity t = abrir(p, R.id.btnTelefono, PerfilTelefonoActivity.class);
        escribir(t, R.id.txtTelefono, "abc");
        enviar(t);
        assertEquals(text(R.string.error_telefono_formato_incorrecto), toast());
        // The rejected phone leaves the stored phone at the value cliente wrote.
        assertEquals("600111222", valor("clientes/" + uid + "/telefono"));

        PerfilEmailActivity e = abrir(p, R.id.btnEmail, PerfilEmailActivity.class);
        escribir(e, R.id.txtEmail, "ana.nueva@correo.es");
        enviar(e);
        // A wrong password in the dialog must leave the account's e-mail as it was.
        confirmarPassword("equivocada");
        assertEquals(text(R.string.error_autenticacion), toast());
        assertEquals("ana@correo.es", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        PerfilPasswordActivity w = abrir(p, R.id.btnPassword, PerfilPasswordActivity.class);
        escribir(w, R.id.txtPasswordActual, "secreta1");
        escribir(w, R.id.txtPasswordNuevo1, "nueva-clave");
        // The two new passwords differ only in their last letter, which is enough for the mismatch
        // error.
        escribir(w, R.id.txtPasswordNuevo2, "nueva-clavo");
        enviar(w);
        assertEquals(text(R.string.error_password_diferentes), toast());
        // None of the three editors closes on an error, so the user can correct the field and send
        // again.
        assertFalse(t.isFinishing() || e.isFinishing() || w.isFinishing());
    }
}
