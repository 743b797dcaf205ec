/*
 * Starts the app the way a launch from the home screen would and saves a picture of where it ends
 * up. It points Constantes.URL_MAPS_API at a local WebServicesServer and grants both location
 * permissions. It then builds the launcher activity and each activity that goes on to start, up to
 * ten, letting the main looper run for two seconds after each one. The last screen reached is
 * drawn at 1080 by 1920 into target/screen.png, and the server is stopped.
 */
package es.velravik.ctaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.maps.webservices.WebServicesServer;

import es.velravik.ctaxi.Utilidades.Constantes;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: launches the manifest's launcher activity as the phone would (the user
 * grants the location permission), follows each activity it starts, prints the screen reached
 * and saves it as target/screen.png. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any activity is created, so that map web-service calls made during startup go
        // to the local server.
        Constantes.URL_MAPS_API = WebServicesServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        // launch becomes null when a screen starts nothing; the limit of ten ends a chain of
        // screens that keep starting one another.
        for (int i = 0; launch != null && i < 10; i++) {
            screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Twenty steps of 100 ms move the clock on by two seconds, so delayed posts and
            // asynchronous callbacks run before the next start is read.
            for (int t = 0; t < 20; t++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            launch = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        View root = screen.getWindow().getDecorView();
        // No real window sizes the decor view, so it is measured and laid out at a fixed phone
        // size; drawing it to a bitmap relies on the NATIVE graphics mode.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist;
        // try-with-resources closes the stream.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
        WebServicesServer.stop();
    }
}
