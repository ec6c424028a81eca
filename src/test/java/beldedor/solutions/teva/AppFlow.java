package beldedor.solutions.teva;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.SplashActivity;
import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app as the device would, against the backend stand-in. */
public final class AppFlow {

    /** Module buttons of EventActivity, in the order it adds them. */
    public static final int AGENDA = 0, TRAVELS = 1, LOCATIONS = 2, MAP = 3, QUESTIONS = 4, ARRIVALS = 5,
            ACCOUNT = 6, QR = 7, LINKEDIN = 8;

    private AppFlow() {}

    /** Fresh backend state; every earlier token is unknown afterwards. */
    public static void freshBackend() {
        BackendServer.start();
        BackendServer.reset();
    }

    /** Runs the main looper (and waits for the app's network threads) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > deadline) fail("condition not reached in time");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts, checks its class and launches it as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Saves the user as MainActivity does, and starts the app at its launcher. */
    public static SplashActivity start(String username, String pass) {
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("pass", pass).commit();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Signs in ana (one valid event) and returns the event home the app opens. */
    public static EventActivity signInAna() {
        start("ana", "ana123");
        return next(EventActivity.class);
    }

    /** Taps the module button of the event home and returns the screen it opens. */
    public static <T extends Activity> T openModule(EventActivity home, int module, Class<T> expected) {
        LinearLayout modules = home.findViewById(R.id.modulesll);
        modules.getChildAt(module).performClick();
        return next(expected);
    }
}
