/*
 * Drives the app through real activity launches for the Robolectric tests. start stores
 * credentials in the prefs file and launches SplashActivity, next takes the next intent the app
 * started and builds that activity, and signInAna and openModule chain the two. waitFor is the
 * only synchronisation: it runs the main looper and polls, so results posted by the app's network
 * threads land. freshBackend and serve decide what answers on BackendServer.PORT, and fetch
 * replays an app request with the session headers.
 */
package beldedor.solutions.teva;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.SplashActivity;
import beldedor.solutions.teva.utils.Almacen;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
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
        // Starts the server again in case serve stopped it, then resets it, so earlier tokens and
        // changes are gone.
        BackendServer.start();
        BackendServer.reset();
    }

    /** Stops the stand-in and answers every request with 200 and this body until the returned server stops. */
    public static HttpServer serve(String body) throws IOException {
        BackendServer.stop();
        // Binds the same host and port the app's urls use, so the app reaches this server
        // unchanged.
        HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", BackendServer.PORT), 0);
        // Every path gets the same body, status 200 and its exact byte length.
        canned.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        canned.start();
        return canned;
    }

    /** The stand-in's reply to the app's request at this url, with the session's token and event id. */
    public static String fetch(int url) throws IOException {
        Almacen app = (Almacen) RuntimeEnvironment.getApplication();
        // Needs a signed-in session: getEvento() must hold the chosen event for the eid header.
        Request req = new Request.Builder().url(app.getString(url)).addHeader("token", app.getToken())
                .addHeader("eid", String.valueOf(app.getEvento().getId())).build();
        // try-with-resources closes the response after its body is read.
        try (Response res = new OkHttpClient().newCall(req).execute()) {
            return res.body().string();
        }
    }

    /** Runs the main looper (and waits for the app's network threads) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Runs tasks queued on the main thread, such as those posted when a response
                // arrives, before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                // The deadline is ten seconds with 20 ms pauses; fail throws an AssertionError, an
                // Error, so it passes the catch below unwrapped.
                if (System.currentTimeMillis() > deadline) fail("condition not reached in time");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition or an interrupted sleep become test failures.
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts, checks its class and launches it as the system would. */
    public static <T extends Activity> T next(Class<T> expected) {
        // One-element array so the lambda can hand the intent out.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // setup takes the activity through create, start and resume with the app's own intent.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** Saves the user as MainActivity does, and starts the app at its launcher. */
    public static SplashActivity start(String username, String pass) {
        // commit writes synchronously, so SplashActivity finds the credentials.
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
        // Children of R.id.modulesll are indexed by the AGENDA to LINKEDIN constants.
        modules.getChildAt(module).performClick();
        return next(expected);
    }
}
