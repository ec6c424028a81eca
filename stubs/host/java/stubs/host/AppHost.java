/*
 * Stand-in for the Android device that hosts the app: runs the app's launcher activity under
 * Robolectric against the backend stand-in, launches each activity the app starts in turn, as the
 * system would, saves a PNG of each screen reached and prints its path. It stops at the first
 * screen that waits for the user. Run it with the README's start command.
 */
package stubs.host;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import beldedor.solutions.teva.activities.SplashActivity;
import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(System.getProperty("screens", "target/screens"));
        dir.mkdirs();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int n = 1; screen != null; n++) {
            Intent next = waitForNextScreen(app);
            File png = new File(dir, String.format("%02d-%s.png", n, screen.getClass().getSimpleName()));
            save(screen, png);
            System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
            // Unlike a device, the previous activity is never paused, stopped or finished, and
            // intent flags are not applied: every started intent gets a fresh activity.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        BackendServer.stop();
    }

    /** Runs the main looper until the app starts another activity, or until it is quiet for 3 s. */
    private static Intent waitForNextScreen(Application app) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only one started intent is taken per screen; any others stay queued and are picked
            // up on later rounds.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
