/*
 * Robolectric tests for an event's questions screen, which AppFlow opens for a signed-in user
 * before every test. setUp points screen and list at the opened activity and its RecyclerView,
 * then waits for the adapter to be set, because the tests read rows only after the first list has
 * arrived. row binds a throwaway view holder to read the text of one cell, and askDialog opens the
 * new-question dialog from the floating button. The tests cover the sorted list, reload and
 * posting. They also cover the alerts for a failed request and an expired session, and a post sent
 * while the first list is still loading.
 */
package beldedor.solutions.teva;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import beldedor.solutions.teva.activities.MainActivity;
import beldedor.solutions.teva.activities.modules.QuestionsActivity;
import beldedor.solutions.teva.utils.Utils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import stubs.backend.BackendServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

    private QuestionsActivity screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        AppFlow.freshBackend();
        screen = AppFlow.openModule(AppFlow.signInAna(), AppFlow.QUESTIONS, QuestionsActivity.class);
        list = screen.findViewById(R.id.rview);
        // The list arrives later than the activity, so without this wait row and getItemCount
        // would meet a null adapter.
        AppFlow.waitFor(() -> list.getAdapter() != null);
    }

    private String row(int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A fresh holder of view type 0 is bound on every call instead of reading laid-out
        // children, so rows that were never laid out can be read too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private Dialog askDialog() {
        screen.findViewById(R.id.fab).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsSortedQuestionsAndPostsANewOne() {
        assertEquals("Congreso de Oncología", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Luis Martín", row(0, R.id.user));
        assertEquals("¿Habrá material de las ponencias?", row(0, R.id.question));
        // Only the time must be exactly 11:20; the date part is checked by its dd/dd/dddd shape
        // alone.
        assertTrue(row(0, R.id.date).matches("\\d\\d/\\d\\d/\\d{4} 11:20"));
        assertEquals("¿Dónde se recogen las acreditaciones?", row(2, R.id.question));

        askDialog().findViewById(R.id.cancelbutton).performClick();
        // A reload sets a new adapter while the count stays 3, so the wait compares adapter
        // identity rather than the count.
        Object before = list.getAdapter();
        screen.findViewById(R.id.reload).performClick();
        AppFlow.waitFor(() -> list.getAdapter() != before);
        assertEquals(3, list.getAdapter().getItemCount());

        Dialog ask = askDialog();
        ((EditText) ask.findViewById(R.id.question)).setText("¿Hay wifi?");
        ask.findViewById(R.id.okbutton).performClick();
        AppFlow.waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("¿Hay wifi?", row(3, R.id.question));
        assertEquals("Ana García", row(3, R.id.user));
        // The new row's date is today's as Utils.getFecha gives it, followed by a space and the
        // time.
        assertTrue(row(3, R.id.date).startsWith(Utils.getFecha() + " "));
    }

    @Test
    public void failedRequestAndExpiredSessionShowTheirAlerts() {
        BackendServer.stop();
        screen.findViewById(R.id.reload).performClick();
        AppFlow.waitFor(() -> screen.getString(R.string.errorinrequest).equals(StartTest.alert()));
        BackendServer.reset(); // a fresh server: the signed-in token is unknown
        screen.findViewById(R.id.reload).performClick();
        AppFlow.waitFor(() -> screen.getString(R.string.sessionexpired).equals(StartTest.alert()));
        // Confirming the session-expired alert leads back to MainActivity, the sign-in screen.
        StartTest.ok();
        AppFlow.next(MainActivity.class);
    }

    @Test
    public void postingBeforeTheListArrivesShowsTheList() throws Exception {
        BackendServer.stop();
        MockWebServer server = new MockWebServer();
        // The 2 s body delay keeps the first list pending while the question is posted.
        server.enqueue(new MockResponse().setBody("{\"data\":[]}").setBodyDelay(2, TimeUnit.SECONDS)); // a slow first list
        server.enqueue(new MockResponse().setBody("{\"data\":{}}")); // the post
        server.enqueue(new MockResponse().setBody("{\"data\":[]}")); // the list after it
        // The server takes BackendServer.PORT on loopback only after BackendServer.stop(), so the
        // rebuilt activity's requests meet these three queued replies in order.
        server.start(InetAddress.getByName("127.0.0.1"), BackendServer.PORT);
        try {
            // A new activity is built from the same intent so that its first list request goes to
            // this server.
            screen = Robolectric.buildActivity(QuestionsActivity.class, screen.getIntent()).setup().get();
            list = screen.findViewById(R.id.rview);
            // Blocks until the slow first list request has arrived, so the post is made while that
            // reply is still held back.
            server.takeRequest();
            Dialog ask = askDialog();
            ((EditText) ask.findViewById(R.id.question)).setText("¿Hay wifi?");
            ask.findViewById(R.id.okbutton).performClick();
            // Passes once the post and the list after it have both been requested and a list has
            // been set, so the pending first load did not block the list.
            AppFlow.waitFor(() -> server.getRequestCount() == 3 && list.getAdapter() != null);
        } finally {
            // Shutting down in finally frees the port even when a wait above fails.
            server.shutdown();
        }
    }
}
