/*
 * Robolectric tests of the agenda module, run against BackendServer after a reset in setUp. Each
 * test signs in through AppFlow, taps the agenda button of the event home, and then reads the
 * ViewFlipper whose children are day pages, each holding its session rows in an R.id.ll container.
 * Sessions arrive from network threads, so item polls with AppFlow.waitFor until the asked page
 * and row exist before returning them. Tests that need another reply take over the backend port
 * with AppFlow.serve and stop that server in finally.
 */
package beldedor.solutions.teva;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.amulyakhare.textdrawable.TextDrawable;
import com.aurelhubert.simpleratingbar.SimpleRatingBar;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.EventListActivity;
import beldedor.solutions.teva.activities.modules.AgendaActivity;
import beldedor.solutions.teva.activities.modules.LocationDetailActivity;
import stubs.backend.BackendServer;

import static beldedor.solutions.teva.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    @Before
    public void setUp() {
        // Restarts BackendServer, which AppFlow.serve stops, and clears its state, so ratings,
        // questions and tokens from an earlier test do not carry over.
        AppFlow.freshBackend();
    }

    @Test
    public void agendaShowsDayPagesFromTodayAndTakesRatingsQuestionsAndLocationTaps() throws Exception {
        EventActivity home = AppFlow.signInAna();
        AgendaActivity a = open(home);
        ViewFlipper flipper = a.findViewById(R.id.vflipper);
        // Waiting for the third page's first row makes sure all three day pages are built before
        // the displayed page is checked.
        item(a, 2, 0);
        // The flipper opens on page 1, the page dated today, not on the first date.
        waitFor(() -> flipper.getDisplayedChild() == 1);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()), text(flipper.getChildAt(1), R.id.date));
        // Today's page holds two sessions and the pages before and after it one each.
        for (int p = 0; p < 3; p++) assertEquals(p == 1 ? 2 : 1, list(a, p).getChildCount());
        // s is today's first session and photo the second; the chained text below checks seven
        // fields of s in one assertion.
        View s = item(a, 1, 0), photo = item(a, 1, 1);
        assertEquals("10:00 11:30 Immunotherapy today Main auditorium Recent results and new combinations. Elena Hospital La Paz",
                text(s, R.id.timein) + " " + text(s, R.id.timeout) + " " + text(s, R.id.eventtitle) + " " + text(s, R.id.location)
                        + " " + text(s, R.id.eventsubtitle) + " " + text(s, R.id.speaker) + " " + text(s, R.id.speakersubtitle));
        // The first session shows a TextDrawable badge, while the second's image is awaited until
        // a drawable other than a badge replaces it.
        assertTrue(((ImageView) s.findViewById(R.id.imagen)).getDrawable() instanceof TextDrawable);
        assertEquals(View.VISIBLE, s.findViewById(R.id.askbutton).getVisibility());
        assertEquals(View.GONE, photo.findViewById(R.id.askbutton).getVisibility()); // askView false
        ImageView face = photo.findViewById(R.id.imagen);
        waitFor(() -> face.getDrawable() != null && !(face.getDrawable() instanceof TextDrawable));

        // swipes stop at the last and the first page
        for (int i = 0; i < 2; i++) swipe(flipper, 300, 100, 10);
        assertEquals(2, flipper.getDisplayedChild());
        for (int i = 0; i < 3; i++) swipe(flipper, 100, 300, 10);
        assertEquals(0, flipper.getDisplayedChild());
        // a swipe below the day's only session turns the page too
        swipe(flipper, 300, 100, flipper.getHeight() - 5);
        assertEquals(1, flipper.getDisplayedChild());

        // With equal from and to, swipe sends only down and up, a tap on the location text, which
        // starts LocationDetailActivity with the session's location id 11.
        swipe(s.findViewById(R.id.location), 50, 50, 10);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(11, detail.getIntExtra("locationId", 0));

        View bar = s.findViewById(R.id.ratingbar);
        // A single release at 70% of the bar's width rates the session; the last assertion expects
        // it back as 4 stars once the agenda is reloaded.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, 5, 0));

        // The first dialog is cancelled and the second sends a question; the toast count of 1
        // shows that the cancel sent nothing.
        s.findViewById(R.id.askbutton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelbutton).performClick();
        s.findViewById(R.id.askbutton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.question)).setText("Dose?");
        ask.findViewById(R.id.okbutton).performClick();
        waitFor(() -> a.getString(R.string.questionsent).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ask.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());

        // The bar's declared rating field is read by reflection, with access forced on.
        Field stars = SimpleRatingBar.class.getDeclaredField("rating");
        stars.setAccessible(true);
        // Opening the agenda again fetches it from the backend, so the 4 shows the rating was
        // stored there.
        assertEquals(4, stars.getInt(item(open(home), 1, 0).findViewById(R.id.ratingbar)));
    }

    @Test
    public void dateWithoutSessionsInTheLanguageGetsNoPageAndSpeakerWithoutLastNameABadge() throws Exception {
        EventActivity home = AppFlow.signInAna();
        // AppFlow.fetch gets the same agenda reply the app would, using the signed-in token and
        // event id.
        JSONObject reply = new JSONObject(AppFlow.fetch(R.string.obteneragenda));
        JSONArray data = reply.getJSONArray("data"), kept = new JSONArray();
        String last = reply.getJSONArray("dates").getString(2);
        for (int i = 0; i < data.length(); i++) {
            // Every session loses its speaker last name; for the last date only es sessions are
            // kept, so that date has none in the language the agenda shows.
            JSONObject e = data.getJSONObject(i).put("speakersLastName", "");
            if (e.getString("language").equals("es") || !e.getString("date").equals(last)) kept.put(e);
        }
        // canned answers every request with the trimmed reply; it is stopped in finally so the
        // port is free for the next BackendServer.start.
        HttpServer canned = AppFlow.serve(reply.put("data", kept).toString());
        try {
            AgendaActivity a = open(home);
            // A session whose speaker has an empty last name still gets a badge, and the last date
            // gets no page, leaving two.
            assertTrue(((ImageView) item(a, 1, 0).findViewById(R.id.imagen)).getDrawable() instanceof TextDrawable);
            assertEquals(2, ((ViewGroup) a.findViewById(R.id.vflipper)).getChildCount());
        } finally {
            canned.stop(0);
        }
    }

    @Test
    @Config(qualifiers = "fr")
    public void deviceLanguageWithoutSessionsFallsBackToTheDefaultLanguage() {
        // Under the fr qualifier no session matches the device language, so the Spanish title of
        // the default language is shown.
        assertEquals("Inmunoterapia hoy", text(item(open(AppFlow.signInAna()), 1, 0), R.id.eventtitle));
    }

    @Test
    public void eventWithoutQuestionsHidesTheAskButton() {
        // This account lands on EventListActivity; position 1 picks its second event, whose agenda
        // has no questions.
        AppFlow.start("luis", "luis123");
        ((ListView) AppFlow.next(EventListActivity.class).findViewById(R.id.eventlist)).performItemClick(null, 1, 1);
        AgendaActivity a = open(AppFlow.next(EventActivity.class));
        assertEquals(View.GONE, item(a, 0, 0).findViewById(R.id.askbutton).getVisibility());
    }

    @Test
    public void emptyAgendaShowsTheEmptyLayoutAndFailuresTheirAlerts() throws Exception {
        EventActivity home = AppFlow.signInAna();
        // A reply with no dates and no sessions makes the screen replace the flipper layout.
        HttpServer empty = AppFlow.serve("{\"data\":[],\"dates\":[],\"evento\":\"E\",\"questions\":true}");
        AgendaActivity a = open(home);
        try {
            waitFor(() -> a.findViewById(R.id.vflipper) == null);
        } finally {
            empty.stop(0);
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The replacement root's second child carries the no-data text.
        assertEquals(a.getString(R.string.sindatos), ((TextView) root.getChildAt(1)).getText().toString());

        // BackendServer was stopped by serve and empty is now stopped too, so this request fails
        // with the request-error alert.
        open(home);
        alert(R.string.errorinrequest);
        // Restarting and resetting the backend makes the current token unknown, giving the
        // session-expired alert.
        AppFlow.freshBackend();
        open(home);
        alert(R.string.sessionexpired);
        // With no active network the app reports no internet instead of sending the request.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(home);
        alert(R.string.nointernet);
    }

    private static AgendaActivity open(EventActivity home) {
        return AppFlow.openModule(home, AppFlow.AGENDA, AgendaActivity.class);
    }

    /**
     * Each day page keeps its session rows in R.id.ll.
     */
    private static ViewGroup list(AgendaActivity a, int page) {
        return ((ViewFlipper) a.findViewById(R.id.vflipper)).getChildAt(page).findViewById(R.id.ll);
    }

    private static View item(AgendaActivity a, int page, int n) {
        // Polls until the flipper has the page and the page has row n; without this getChildAt
        // would return null while loading.
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.vflipper)).getChildCount() > page && list(a, page).getChildCount() > n);
        return list(a, page).getChildAt(n);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Sends down, an optional move and up at height y; equal from and to make a tap.
     */
    private static void swipe(View v, float from, float to, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        if (from != to) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, y, 0));
    }

    /**
     * Polls until the latest dialog is showing with this message; a missing dialog or message view
     * keeps it waiting.
     */
    private static void alert(int message) {
        String want = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView m = d == null ? null : d.findViewById(android.R.id.message);
            return m != null && d.isShowing() && want.contentEquals(m.getText());
        });
    }
}
