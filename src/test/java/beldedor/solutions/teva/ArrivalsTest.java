/*
 * Robolectric tests of the arrivals module, where R.id.ll holds three children per vehicle: a
 * HeaderComponent with the vehicle id and phone, a HeaderListComponent with date and type spinner,
 * and a ListView of passengers backed by TransferAdapter. Helpers read that layout: ids collects
 * vehicle ids, lists the ListViews, names and passenger the adapter data, and row the laid-out row
 * at a passenger's adapter position. drag replays the system's drag sequence, and since the app
 * saves changes in the background with nothing to await, reloadUntil taps refresh until the
 * backend's state shows.
 */
package beldedor.solutions.teva;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beldedor.solutions.teva.activities.EventActivity;
import beldedor.solutions.teva.activities.EventListActivity;
import beldedor.solutions.teva.activities.modules.ArrivalsListActivity;
import beldedor.solutions.teva.activities.modules.LogoActivity;
import beldedor.solutions.teva.adapters.TransferAdapter;
import beldedor.solutions.teva.components.HeaderComponent;
import beldedor.solutions.teva.components.HeaderListComponent;
import beldedor.solutions.teva.model.PassengerModel;
import beldedor.solutions.teva.utils.Almacen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {

    /**
     * Expected passenger order of vehicles 301 and 302; the lower-case name sits between B and E,
     * so the order is not plain case-sensitive string order.
     */
    private static final List<String> V301 = Arrays.asList("Ana García", "Carlos Pérez");
    private static final List<String> V302 = Arrays.asList("Beatriz Sola", "david Ortega", "Eva Núñez");

    @Before
    public void setUp() {
        AppFlow.freshBackend();
    }

    @Test
    public void showsOneSortedBlockPerVehicle() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        assertEquals(a.getString(R.string.allterminals), ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
        // Vehicle ids in header order.
        assertEquals(Arrays.asList(301, 302, 303), ids(a));
        LinearLayout ll = a.findViewById(R.id.ll);
        HeaderComponent h = (HeaderComponent) ll.getChildAt(0);
        assertEquals("Coche 1 - Juan", ((TextView) h.findViewById(R.id.headertext)).getText().toString());
        // The header's phone button starts a dial intent with the vehicle's number rather than
        // placing a call.
        h.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+34600333444", dial.getDataString());
        // Child 3 is the second vehicle's header, whose phone button is hidden.
        assertEquals(View.GONE, ll.getChildAt(3).findViewById(R.id.phone).getVisibility());
        HeaderListComponent hl = (HeaderListComponent) ll.getChildAt(4);
        // Child 4 is that vehicle's HeaderListComponent; its date reads as today in yyyy/MM/dd
        // followed by the time.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " 12:15", ((TextView) hl.findViewById(R.id.datehour)).getText().toString());
        Spinner type = hl.findViewById(R.id.spinner);
        // The type spinner starts at position 1 and its selected view carries a left-hand icon.
        assertEquals(1, type.getSelectedItemPosition());
        TextView shown = (TextView) type.getSelectedView();
        assertEquals("Monovolumen", shown.getText().toString());
        assertNotNull(shown.getCompoundDrawables()[0]);
        List<ListView> lists = lists(a);
        assertEquals(V301, names(lists.get(0)));
        assertEquals(V302, names(lists.get(1)));
        // Each ListView lays out every adapter row as a child, which row relies on to index
        // children by adapter position.
        for (ListView lv : lists) assertEquals(lv.getAdapter().getCount(), lv.getChildCount());
    }

    @Test
    public void searchScrollsToTheListHoldingThePassenger() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        ListView third = lists(a).get(2);
        // The third list starts outside the visible area.
        assertFalse(third.getLocalVisibleRect(new Rect()));
        ((SearchView) a.findViewById(R.id.searchview)).setQuery("fernando", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(third.getLocalVisibleRect(new Rect()));
    }

    @Test
    public void droppingAPassengerOnAnotherVehicleMovesThem() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        // Dropping on the list the passenger came from moves nothing and leaves no dialog showing.
        drag(a, 0, "Carlos Pérez", 0);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        drag(a, 0, "Carlos Pérez", 1);
        // The drag's clip data carries the passenger's name.
        assertEquals("Carlos Pérez", ShadowWindowManagerGlobal.getLastDragClipData().getItemAt(0).getText().toString());
        List<String> moved = Arrays.asList("Beatriz Sola", "Carlos Pérez", "david Ortega", "Eva Núñez");
        // The target list updates at once, sorted, before the server has answered.
        assertEquals(moved, names(lists(a).get(1)));
        // Reloading until the same order comes from the server shows the move was saved.
        reloadUntil(a, () -> names(lists(a).get(1)).equals(moved));
        assertEquals(Arrays.asList("Ana García"), names(lists(a).get(0)));
    }

    @Test
    public void role4CanNeitherDragNorDrop() {
        // This account has several events; position 0 picks the one where a long press starts no
        // drag.
        AppFlow.start("luis", "luis123");
        EventListActivity events = AppFlow.next(EventListActivity.class);
        ((ListView) events.findViewById(R.id.eventlist)).performItemClick(null, 0, 0);
        ArrivalsListActivity a = open(AppFlow.next(EventActivity.class));
        ShadowWindowManagerGlobal.clearLastDragClipData();
        drag(a, 0, "Carlos Pérez", 1);
        // No drag started, so no clip data was recorded, and a reload shows both lists unchanged.
        assertNull(ShadowWindowManagerGlobal.getLastDragClipData());
        assertEquals(V302, names(lists(a).get(1)));
        reload(a);
        assertEquals(V301, names(lists(a).get(0)));
    }

    @Test
    public void choosingAnotherTypeSavesTheVehicle() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        // Choosing position 3 on the first vehicle's spinner is saved; reloads continue until the
        // server returns it.
        spinner(a).setSelection(3);
        reloadUntil(a, () -> spinner(a).getSelectedItemPosition() == 3);
    }

    @Test
    public void statusIsSavedAndTheReloadIconRebuildsFromTheServer() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        // Tapping the status of a passenger's row saves status 1.
        row(lists(a).get(0), "Ana García").findViewById(R.id.status).performClick();
        reloadUntil(a, () -> passenger(lists(a).get(0), "Ana García").getStatus() == 1);
        // Three vehicles times three children each gives 9, so the reload replaced the layout
        // instead of appending to it.
        assertEquals(9, ((LinearLayout) a.findViewById(R.id.ll)).getChildCount());
    }

    @Test
    public void editingAPassengerReloadsTheListWithTheNewData() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        ListView before = lists(a).get(0);
        row(before, "Carlos Pérez").findViewById(R.id.edit).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.flight)).setText("UX1111");
        // Confirming the edit dialog sends the new flight number.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A new ListView instance in first place shows the list was rebuilt from the server.
        AppFlow.waitFor(() -> lists(a).size() == 3 && lists(a).get(0) != before);
        assertEquals("UX1111", ((TextView) row(lists(a).get(0), "Carlos Pérez").findViewById(R.id.flight)).getText().toString());
    }

    @Test
    public void newVehicleReloadsTheListWithThePassengerInIt() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        // newcar puts this passenger into a new vehicle.
        row(lists(a).get(0), "Carlos Pérez").findViewById(R.id.newcar).performClick();
        AppFlow.waitFor(() -> lists(a).size() == 4);
        // The new vehicle 306 comes first, holding only this passenger, and the old vehicle keeps
        // the other one.
        assertEquals(Arrays.asList(306, 301, 302, 303), ids(a));
        assertEquals(Arrays.asList("Carlos Pérez"), names(lists(a).get(0)));
        assertEquals(Arrays.asList("Ana García"), names(lists(a).get(1)));
    }

    @Test
    public void aReloadAfterTheDropVehicleEmptiedClosesItsDialog() {
        ArrivalsListActivity a = open(AppFlow.signInAna());
        // Dropping on its own list keeps the passenger in place before newcar moves them out.
        drag(a, 2, "Fernando Gil", 2);
        row(lists(a).get(2), "Fernando Gil").findViewById(R.id.newcar).performClick();
        AppFlow.waitFor(() -> ids(a).contains(306)); // vehicle 303, the drop's, is empty now
        reload(a);
        // Ten simulated seconds let delayed main-thread tasks run; the last dialog must be closed
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoOpensTheEventLogo() {
        // Registers Picasso's content provider under the app's authority so Picasso can obtain its
        // context in the test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "beldedor.solutions.teva.com.squareup.picasso");
        ArrivalsListActivity a = open(AppFlow.signInAna());
        a.findViewById(R.id.displaylogo).performClick();
        ImageView logo = AppFlow.next(LogoActivity.class).findViewById(R.id.logo);
        AppFlow.waitFor(() -> { // Picasso delivers its results in batches 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return logo.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(256, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void leavingClearsTheTransferFlags() {
        EventActivity home = AppFlow.signInAna();
        Almacen almacen = (Almacen) RuntimeEnvironment.getApplication();
        ArrivalsListActivity a = open(home);
        // Ten simulated seconds let loading finish, after which both Almacen flags are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(almacen.isFinishedLoading() && almacen.isTransferItemClicked());
        // The back arrow finishes the activity and clears both flags.
        a.findViewById(R.id.flecha).performClick();
        assertTrue(a.isFinishing());
        assertFalse(almacen.isFinishedLoading() || almacen.isTransferItemClicked());
        a = open(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The system back button clears them as well.
        a.onBackPressed();
        assertFalse(almacen.isFinishedLoading() || almacen.isTransferItemClicked());
    }

    private static ArrivalsListActivity open(EventActivity home) {
        // Waits for R.id.ll to get children, meaning the first reply was shown.
        ArrivalsListActivity a = AppFlow.openModule(home, AppFlow.ARRIVALS, ArrivalsListActivity.class);
        AppFlow.waitFor(() -> ((LinearLayout) a.findViewById(R.id.ll)).getChildCount() > 0);
        return a;
    }

    private static void reload(Activity a) {
        // Taps the refresh icon and waits until R.id.ll has children.
        a.findViewById(R.id.refresh).performClick();
        AppFlow.waitFor(() -> ((LinearLayout) a.findViewById(R.id.ll)).getChildCount() > 0);
    }

    /** The app's POSTs run in the background with nothing to wait for: reloads until the change shows. */
    private static void reloadUntil(Activity a, java.util.concurrent.Callable<Boolean> shown) {
        AppFlow.waitFor(() -> {
            reload(a);
            return shown.call();
        });
    }

    /** Long-presses the passenger's row, then delivers the drag as the system does: start and end to every list, the drop to one. */
    private static void drag(Activity a, int from, String name, int to) {
        List<ListView> lists = lists(a);
        // The model is taken before the long press; it travels as the events' local state.
        PassengerModel p = passenger(lists.get(from), name);
        row(lists.get(from), name).performLongClick();
        // Every list gets the start and end, as the system sends them to all listening views,
        // while only the target gets the drop.
        for (ListView lv : lists) lv.dispatchDragEvent(event(DragEvent.ACTION_DRAG_STARTED, p));
        lists.get(to).dispatchDragEvent(event(DragEvent.ACTION_DROP, p));
        for (ListView lv : lists) lv.dispatchDragEvent(event(DragEvent.ACTION_DRAG_ENDED, p));
        // A simulated second lets work posted after the drop finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static DragEvent event(int action, PassengerModel p) {
        // Events at point (5, 5) with the passenger's name as plain clip data and a successful
        // result.
        return DragEventBuilder.newBuilder().setAction(action).setX(5).setY(5).setLocalState(p)
                .setClipData(ClipData.newPlainText("value", p.getName())).setResult(true).build();
    }

    private static Spinner spinner(Activity a) {
        // Child 1 of R.id.ll is the first vehicle's HeaderListComponent.
        return ((LinearLayout) a.findViewById(R.id.ll)).getChildAt(1).findViewById(R.id.spinner);
    }

    private static List<Integer> ids(Activity a) {
        LinearLayout ll = a.findViewById(R.id.ll);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            // Only HeaderComponent children carry vehicle ids, so ListViews and header lists are
            // skipped.
            if (ll.getChildAt(i) instanceof HeaderComponent) ids.add(((HeaderComponent) ll.getChildAt(i)).getIdVehiculo());
        }
        return ids;
    }

    private static List<ListView> lists(Activity a) {
        LinearLayout ll = a.findViewById(R.id.ll);
        List<ListView> lists = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) if (ll.getChildAt(i) instanceof ListView) lists.add((ListView) ll.getChildAt(i));
        return lists;
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (PassengerModel p : ((TransferAdapter) lv.getAdapter()).getDatos()) names.add(p.getName());
        return names;
    }

    private static PassengerModel passenger(ListView lv, String name) {
        // A name not in the list gives index -1, and get then throws.
        return ((TransferAdapter) lv.getAdapter()).getDatos().get(names(lv).indexOf(name));
    }

    private static View row(ListView lv, String name) {
        // Idles first so pending layout and data changes reach the list before its children are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return lv.getChildAt(names(lv).indexOf(name));
    }
}
