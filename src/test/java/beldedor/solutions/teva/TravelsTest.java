/*
 * Robolectric tests of the travels screen: flight and train pages in a ViewFlipper, the
 * boarding-pass PDF, page swipes, and the transfer contact with dial, mail and a full-screen
 * picture. They also cover chat pushes and the alerts for no network, an expired session and a
 * failed request. Each test signs in through AppFlow, as ana or as luis through luisAt, then opens
 * the module with travels, which returns only once the loading dialog has closed. setUp registers
 * PicassoProvider so that images can load, and loaded advances the main looper's clock until an
 * image arrives. texts joins several TextViews into one string, and swipe sends a single down,
 * move and up gesture.
 */
package beldedor.solutions.teva;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.amulyakhare.textdrawable.TextDrawable;
import com.onesignal.OneSignal;
import com.sun.net.httpserver.HttpServer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import beldedor.solutions.teva.activities.*;
import beldedor.solutions.teva.activities.modules.ChatDetailActivity;
import beldedor.solutions.teva.activities.modules.MyTravelActivity;
import beldedor.solutions.teva.utils.Almacen;
import stubs.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelsTest {

    private final Almacen app = (Almacen) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppFlow.freshBackend();
        // Robolectric does not create content providers by itself, and Picasso.get() needs the
        // context that PicassoProvider picks up when it is created.
        Robolectric.setupContentProvider(PicassoProvider.class, "beldedor.solutions.teva.com.squareup.picasso");
    }

    private static MyTravelActivity travels(EventActivity home) {
        MyTravelActivity t = AppFlow.openModule(home, AppFlow.TRAVELS, MyTravelActivity.class);
        // The screen shows a dialog while it loads, so waiting for it to close hands the tests the
        // finished pages.
        AppFlow.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return t;
    }

    /** luis (two valid events) picks the event at this position of his list. */
    static EventActivity luisAt(int position) {
        AppFlow.start("luis", "luis123");
        ((ListView) AppFlow.next(EventListActivity.class).findViewById(R.id.eventlist)).performItemClick(null, position, position);
        return AppFlow.next(EventActivity.class);
    }

    /** Waits for Picasso to fill the view: it batches its deliveries after a delay, so the clock has to move. */
    static void loaded(ImageView v) {
        AppFlow.waitFor(() -> {
            // Every poll advances the main looper by 250 ms and runs what came due, then checks
            // for a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return v.getDrawable() != null;
        });
    }

    static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        // Every text is followed by |, so the expected strings end with one too.
        for (int id : ids) s.append(((TextView) v.findViewById(id)).getText()).append('|');
        return s.toString();
    }

    /** A finger down at from, moved to to (a tap when they are equal), and up. */
    private static void swipe(View v, int from, int to) {
        // The y coordinate stays at 100 and the event times at 0, so only x varies between
        // gestures.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        // Without a MOVE the gesture is a plain tap, which the last swipe of the first test relies
        // on.
        if (to != from) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void eachTravelIsAPageWithBoardingPassAndSwipe() {
        MyTravelActivity t = travels(AppFlow.signInAna());
        ViewFlipper pages = t.findViewById(R.id.vflipper);
        assertEquals(2, pages.getChildCount());
        View air = pages.getChildAt(0), train = pages.getChildAt(1);
        // The flight is expected on yesterday's date, formatted dd/MM/yyyy.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("Iberia|IB|IB3456|X7K2LM|" + yesterday + "|Sevilla San Pablo|T1|07:15|Madrid Barajas|T4|08:20|",
                texts(air, R.id.companyname, R.id.companycode, R.id.flightcode, R.id.confirmationnumbertext, R.id.departuredate,
                        R.id.departureairport, R.id.departureterminal, R.id.departurehour, R.id.arrivalairport, R.id.arrivalterminal, R.id.arrivalhour));
        ImageView icon = train.findViewById(R.id.arrivalimage);
        // The train page shows the trenllegada drawable, tinted #0E6BA8 with SRC_ATOP, and has no
        // PDF button.
        assertEquals(R.drawable.trenllegada, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#0E6BA8"), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());
        assertEquals(View.GONE, train.findViewById(R.id.pdfbuton).getVisibility());
        // The chat icon stays hidden when no chat push has come in.
        assertFalse(t.findViewById(R.id.chat).isShown());

        air.findViewById(R.id.pdfbuton).performClick();
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + BackendServer.BASE + "/boarding/1.pdf application/pdf",
                pdf.getAction() + " " + pdf.getData() + " " + pdf.getType());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and the app answers with the nopdfviewer toast.
        shadowOf(app).checkActivities(true); // no app views PDFs
        air.findViewById(R.id.pdfbuton).performClick();
        assertEquals(app.getString(R.string.nopdfviewer), ShadowToast.getTextOfLatestToast());

        // Moving from x 300 to 50 turns to the next page; moving from 50 to 300 turns back.
        swipe(pages, 300, 50);
        assertEquals(1, pages.getDisplayedChild());
        swipe(pages, 300, 50); // no page after the last
        assertEquals(1, pages.getDisplayedChild());
        swipe(pages, 50, 300);
        assertEquals(0, pages.getDisplayedChild());
        swipe(pages, 600, 600); // a tap turns no page
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void transferContactDialsMailsAndShowsPictureFullScreen() {
        MyTravelActivity t = travels(AppFlow.signInAna());
        assertEquals("Luis Martín", ((TextView) t.findViewById(R.id.persona)).getText().toString());
        ImageView badge = t.findViewById(R.id.imagenrecogida);
        // ana's transfer contact gets a TextDrawable badge, while luis's contact in the chat test
        // gets a loaded picture.
        assertTrue(badge.getDrawable() instanceof TextDrawable);

        t.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+34600111222", dial.getAction() + " " + dial.getData());
        t.findViewById(R.id.mail).performClick();
        // The mail click starts a chooser, so the mail intent itself is read from its
        // EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("luis@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        badge.performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        // A tap on the full-screen picture closes it; back closes it as well, and a later tap on
        // the badge must show it again.
        full.findViewById(R.id.imagen).performClick();
        assertFalse(full.isShowing());
        badge.performClick();
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idling lets the dismissal caused by back run before the badge is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        badge.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void chatPushShowsChatIconThatOpensTheContactsChat() throws Exception {
        EventActivity home = luisAt(0);
        // A push for chat 9 comes in with false as the last argument, after which the travels
        // screen shows the chat icon.
        OneSignal.handleNotification(null, null, new JSONObject().put("idchat", 9), false);
        MyTravelActivity t = travels(home);
        ImageView photo = t.findViewById(R.id.imagenrecogida);
        loaded(photo);
        assertFalse(photo.getDrawable() instanceof TextDrawable);

        assertTrue(t.findViewById(R.id.chat).isShown());
        t.findViewById(R.id.chat).performClick();
        ChatDetailActivity chat = AppFlow.next(ChatDetailActivity.class);
        // The icon opens the chat with idchat 1 and the contact's image, not with the 9 carried by
        // the push.
        assertEquals(1, chat.getIntent().getIntExtra("idchat", 0));
        assertEquals(BackendServer.BASE + "/images/contact1.png", chat.getIntent().getStringExtra("image"));
        assertEquals("Ana García", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void openedPushOpensItsChatWhenSignedInElseTheStart() throws Exception {
        // With true as the last argument the push is handled as opened; before sign-in, both this
        // one and one without an idchat only start SplashActivity.
        OneSignal.handleNotification("Ana García", null, new JSONObject().put("idchat", 5), true);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        OneSignal.handleNotification(null, null, new JSONObject(), true);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        luisAt(0);
        // Once luis is signed in, the opened push goes straight to ChatDetailActivity, stores
        // idchat 5 and passes on its title and image.
        OneSignal.handleNotification("Ana García", BackendServer.BASE + "/images/contact1.png", new JSONObject().put("idchat", 5), true);
        ChatDetailActivity chat = AppFlow.next(ChatDetailActivity.class);
        assertEquals(5, app.getIdChat());
        assertEquals("Ana García", ((TextView) chat.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(BackendServer.BASE + "/images/contact1.png", chat.getIntent().getStringExtra("image"));
    }

    @Test
    public void travelWithAMissingFieldIsLeftOutAndNoTransferShowsNoContact() throws Exception {
        EventActivity home = AppFlow.signInAna();
        // The getflightinfourl reply is fetched and altered before being served back: the transfer
        // block is removed, and so is the first travel's PNR.
        JSONObject reply = new JSONObject(AppFlow.fetch(R.string.getflightinfourl));
        reply.remove("transfer");
        reply.getJSONArray("data").getJSONObject(0).remove("PNR");
        HttpServer canned = AppFlow.serve(reply.toString());
        try {
            MyTravelActivity t = travels(home);
            // Only the complete travel gets a page, and with no transfer the contact name stays
            // hidden.
            assertEquals(1, ((ViewFlipper) t.findViewById(R.id.vflipper)).getChildCount());
            assertFalse(t.findViewById(R.id.persona).isShown());
        } finally {
            canned.stop(0);
        }
    }

    @Test
    public void noTravelsShowsTheEmptyLayout() {
        // luis's second event has no travels.
        MyTravelActivity t = travels(luisAt(1));
        ArrayList<View> found = new ArrayList<>();
        // The empty layout is found by its sindatos text, which must appear exactly once in the
        // window.
        t.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.sindatos), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d.isShowing() ? d.findViewById(android.R.id.message) : null;
        return m == null ? null : m.getText().toString();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineExpiredOrFailedRequestShowTheirAlerts() {
        EventActivity home = AppFlow.signInAna();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network the screen finishes during creation and shows the nointernet
        // toast; the saved network info is put back afterwards for the next steps.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(AppFlow.openModule(home, AppFlow.TRAVELS, MyTravelActivity.class).isFinishing());
        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(net);

        BackendServer.reset(); // the session is gone
        AppFlow.openModule(home, AppFlow.TRAVELS, MyTravelActivity.class);
        // The expired session shows its alert, and OK leads back to MainActivity.
        AppFlow.waitFor(() -> app.getString(R.string.sessionexpired).equals(alert()));
        ok();
        AppFlow.next(MainActivity.class);

        // With the backend stopped the request fails, and OK on the errorinrequest alert finishes
        // the screen instead of going to sign-in.
        BackendServer.stop();
        MyTravelActivity t = AppFlow.openModule(home, AppFlow.TRAVELS, MyTravelActivity.class);
        AppFlow.waitFor(() -> app.getString(R.string.errorinrequest).equals(alert()));
        ok();
        assertTrue(t.isFinishing());
    }
}
