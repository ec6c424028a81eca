/*
 * Robolectric tests of the start flow: the splash screen, sign-in on MainActivity, and the choice
 * of an event and its module screens, each starting from AppFlow.freshBackend. The application is
 * read back as Almacen to check what sign-in and the event choice stored there. alert and ok are
 * package-static so that other tests reuse them to read the message of the dialog on screen and to
 * press its positive button. signIn builds a new MainActivity every time, fills its two fields and
 * presses the button, and AppFlow.next then picks up the screens that follow.
 */
package beldedor.solutions.teva;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import beldedor.solutions.teva.activities.*;
import beldedor.solutions.teva.activities.modules.*;
import beldedor.solutions.teva.utils.Almacen;
import stubs.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Almacen almacen;

    @Before
    public void setUp() {
        AppFlow.freshBackend();
        // The cast gives access to the state the tests check: token, current user, event, colours,
        // chat flag and register data.
        almacen = (Almacen) RuntimeEnvironment.getApplication();
    }

    /** Message of the alert on screen, or null. */
    static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when no dialog has been shown yet, when the latest one is dismissed or when
        // it has no message view, so callers can poll it inside waitFor.
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the caller checks the
        // result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void signIn(String user, String pass) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.usernameet)).setText(user);
        ((EditText) main.findViewById(R.id.passet)).setText(pass);
        main.findViewById(R.id.loginbutton).performClick();
    }

    @Test
    public void backendDownShowsRequestErrorAndOkCloses() {
        BackendServer.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request error shows up later than setup, so the test polls until an alert with that
        // text is on screen.
        AppFlow.waitFor(() -> splash.getString(R.string.errorinrequest).equals(alert()));
        ok();
        // OK on the request-error alert finishes the splash screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noSavedUserLoadsRegisterDataAndOpensSignIn() throws Exception {
        // A push carrying an idchat sets the chat flag in Almacen, as the next line checks.
        OneSignal.handleNotification(null, null, new JSONObject().put("idchat", 5), false);
        assertTrue(almacen.isHabemusChat());
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppFlow.next(MainActivity.class);
        // With no saved user the splash loads three register entries, the second with token reg34,
        // before sign-in opens.
        assertEquals(3, almacen.getRegisterData().size());
        assertEquals("reg34", almacen.getRegisterData().get(1).getToken());
    }

    @Test
    public void signInRoutesByValidEvents() {
        // The stand-in accepts only the SHA-512 hex of the password.
        signIn("ana", "ana123");
        // ana passes through the splash again and goes straight to EventActivity with event 12,
        // with her user and a token stored.
        AppFlow.next(SplashActivity.class);
        AppFlow.next(EventActivity.class);
        assertEquals(12, almacen.getEvento().getId());
        assertEquals("ana", almacen.getCurrentUser().getUserName());
        assertNotNull(almacen.getToken());

        // marta is sent from the splash back to MainActivity, and the noevents alert is shown.
        signIn("marta", "marta123");
        AppFlow.next(SplashActivity.class);
        AppFlow.next(MainActivity.class);
        assertEquals(almacen.getString(R.string.noevents), alert());
    }

    @Test
    public void signInReplyWithoutSessionShowsItsMessageAndGoesNoFurther() throws Exception {
        // This canned body has a msg but no session, so its text is expected as the alert.
        HttpServer canned = AppFlow.serve("{\"msg\":\"Cuenta bloqueada\"}");
        try {
            AppFlow.start("ana", "ana123");
            AppFlow.waitFor(() -> "Cuenta bloqueada".equals(alert()));
            // getShownDialogs keeps every dialog shown since the test began, in order, which is
            // why the second attempt is checked at a later index.
            AppFlow.waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
            canned.stop(0);
            // An empty object is tried next, and it too must leave no activity started and no
            // token stored, as checked after the finally.
            canned = AppFlow.serve("{}");
            AppFlow.start("ana", "ana123");
            AppFlow.waitFor(() -> !ShadowDialog.getShownDialogs().get(2).isShowing());
        } finally {
            // canned always names the latest server here, the first one having been stopped inside
            // the try; stop(0) closes it at once so the port is free again.
            canned.stop(0);
        }
        assertNull(shadowOf(almacen).getNextStartedActivity());
        assertNull(almacen.getToken());
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnSignIn() {
        signIn("ana", "");
        // An empty password is refused at once: no activity starts, no username reaches the prefs,
        // and the emptyfields toast shows.
        assertNull(shadowOf(almacen).getNextStartedActivity());
        assertFalse(almacen.getSharedPreferences("prefs", 0).contains("username"));
        assertEquals(almacen.getString(R.string.emptyfields), ShadowToast.getTextOfLatestToast());

        // A wrong password gets as far as the splash, which returns to MainActivity with the
        // badsaveduser toast and no token.
        signIn("ana", "ana124");
        AppFlow.next(SplashActivity.class);
        AppFlow.next(MainActivity.class);
        assertEquals(almacen.getString(R.string.badsaveduser), ShadowToast.getTextOfLatestToast());
        assertNull(almacen.getToken());
    }

    @Test
    public void chosenEventShowsItsModules() {
        AppFlow.start("luis", "luis123");
        EventListActivity events = AppFlow.next(EventListActivity.class);
        // no event chosen yet: the theme's dark colour under the white title
        assertEquals(almacen.getColor(R.color.frontcolor), ((ColorDrawable) events.findViewById(R.id.toolbar_top).getBackground()).getColor());
        ListView list = events.findViewById(R.id.eventlist);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Simposio de Hematología", list.getAdapter().getItem(1));
        // Position and id 1 choose luis's second event, id 34, whose colours and logo are stored
        // next.
        list.performItemClick(null, 1, 1);
        EventActivity home = AppFlow.next(EventActivity.class);
        assertEquals(34, almacen.getEvento().getId());
        // Colour, background colour and logo URL are joined into one string so that one assertion
        // reports all three.
        assertEquals("#8E24AA #F3E5F5 " + BackendServer.BASE + "/images/logo34.png",
                almacen.getColor() + " " + almacen.getBgColor() + " " + almacen.getUrlLogo());

        // The module rows are expected in exactly this order, and AppFlow.QUESTIONS and
        // AppFlow.ARRIVALS are used as indexes into it.
        Class<?>[] screens = {AgendaActivity.class, MyTravelActivity.class, LocationsActivity.class, MapProvidersActivity.class,
                QuestionsActivity.class, ArrivalsListActivity.class, MyAccountActivity.class, ScanCardActivity.class, LinkedinActivity.class};
        LinearLayout modules = home.findViewById(R.id.modulesll);
        assertEquals(screens.length, modules.getChildCount());
        Intent[] started = new Intent[screens.length];
        for (int i = 0; i < screens.length; i++) {
            modules.getChildAt(i).performClick();
            // Reading the next started intent right after each click ties started[i] to row i.
            started[i] = shadowOf(almacen).getNextStartedActivity();
            assertEquals(screens[i].getName(), started[i].getComponent().getClassName());
        }
        // The questions screen receives the event id as tid and its name as title.
        assertEquals(34, started[AppFlow.QUESTIONS].getIntExtra("tid", 0));
        assertEquals("Simposio de Hematología", started[AppFlow.QUESTIONS].getStringExtra("title"));
        assertEquals("ALTTODO", started[AppFlow.ARRIVALS].getStringExtra("terminal"));
        assertEquals("arrivals", started[AppFlow.ARRIVALS].getStringExtra("content"));
    }
}
