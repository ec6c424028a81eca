/*
 * Loads the transfer list for one terminal from a server and shows it as a scrollable stack, with
 * a header, a vehicle selector and a passenger list for each vehicle that has passengers. A GET
 * request's JSON is parsed into the vehicles field and the vehicle types, which are also stored in
 * the shared Almacen application object. generateLayout then builds the views. Users whose role is
 * not 4 can long-press a passenger and drag it onto another vehicle's list. DragListener moves it
 * between the passenger lists, posts the origin and destination vehicle ids when they differ, and
 * rebuilds the layout half a second later. A non-cancellable progress dialog covers each load, and
 * all network callbacks switch to the UI thread with runOnUiThread before touching views or
 * dialogs.
 */
package beldedor.solutions.teva.activities.modules;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.adapters.TransferAdapter;
import beldedor.solutions.teva.components.HeaderComponent;
import beldedor.solutions.teva.components.HeaderListComponent;
import beldedor.solutions.teva.components.MyScrollView;
import beldedor.solutions.teva.model.PassengerModel;
import beldedor.solutions.teva.model.VehicleModel;
import beldedor.solutions.teva.model.VehicleTypeModel;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalsListActivity extends AppCompatActivity {
    private String action;
    /**
     * Sent as the "current" header when fetching the list, and as a form field by the passenger
     * edit and new-vehicle requests.
     */
    private String content;
    private View.DragShadowBuilder shadowBuilder;
    private Almacen almacen;
    /**
     * Replaced by each parse and sorted in place by generateLayout. The search, the drag listener
     * and the item-click logging all index into it, so it is null until the first successful
     * response.
     */
    private ArrayList<VehicleModel> vehicles;
    /**
     * Parsed vehicle types, also handed to Almacen, where generateLayout and NewVehicle read them.
     */
    private ArrayList<VehicleTypeModel> vehicleTypes;
    private LinearLayout ll;
    private Dialog dialog;
    private SearchView sView;
    private MyScrollView myScrollView;
    private ImageView displayLogo;
    private ImageView reload;
    private String terminal;
    private TransferAdapter adapter;
    private PassengerModel passenger;
    private ArrayList<ListView> lvs;
    /**
     * One adapter per displayed vehicle, in display order, recreated on every layout build.
     */
    private ArrayList<TransferAdapter> arrayAdapter;
    /**
     * Dragged passenger, recorded by the listener whose list holds it. At drag end its id locates
     * the destination vehicle.
     */
    private PassengerModel pasajero;
    /**
     * Id of the dragged passenger, sent as "id" when reporting a vehicle change.
     */
    private int idItinerario;
    /**
     * Vehicle that held the dragged passenger when the drag began. It is frozen once dragStarted
     * is true.
     */
    private int idVehiculoOrigen;
    /**
     * Vehicle found holding the passenger after the drop. The post-drag rebuild also uses it to
     * pick which list to scroll to.
     */
    private int idVehiculoDestino;
    /**
     * True from the first ACTION_DRAG_STARTED until ACTION_DRAG_ENDED is handled. While true, the
     * origin vehicle is not recomputed, and only while true does a drop move a passenger.
     */
    private boolean dragStarted = false;
    /**
     * Set when a drag ends and cleared by the next generateLayout, which then scrolls and
     * dismisses the dialog itself.
     */
    private boolean dragDone = false;
    /**
     * Every list's listener gets ACTION_DRAG_ENDED, so this flag lets only the first one handle
     * it. generateLayout resets it.
     */
    private boolean dropEnded = false;
    /**
     * Current vertical scroll offset of the scroll view, used to turn a drag position into a
     * position on screen.
     */
    private int mScrollDistance;
    /**
     * Written whenever the progress dialog is shown or dismissed.
     */
    private boolean showingDialog = true;
    /**
     * Resets the shared Almacen flags, wires up the toolbar, search, logo and reload controls,
     * shows the progress dialog and starts the first fetch. The layout is built later, when that
     * fetch answers.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.arrivals_list_layout);
        lvs = new ArrayList<>();
        arrayAdapter = new ArrayList<>();
        action = getIntent().getStringExtra("action");
        content = getIntent().getStringExtra("content");
        almacen = (Almacen)getApplication();
        // Clears the origin and destination lists left by an earlier drag. finishedLoading stays
        // false until the delayed task in generateLayout sets it.
        almacen.setArrayOrigen(null);
        almacen.setArrayDestino(null);
        almacen.setTransferItemClicked(true);
        almacen.setFinishedLoading(false);
        // Must be non-null: it is dereferenced for the title and sent as a request header.
        terminal = getIntent().getStringExtra("terminal");
        sView = findViewById(R.id.searchview);
        // Tapping anywhere on the collapsed search view expands it for typing.
        sView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sView.setIconified(false);
            }
        });

        // Shown before the fetch and not cancellable. It is closed by the delayed tasks in
        // generateLayout, so a failed request leaves it up under the error alert.
        ShowDialog();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView title = toolbar.findViewById(R.id.toolbar_title);

            // "ALTTODO", compared ignoring case, selects the localized all-terminals title. Any
            // other value is shown as it stands.
            if (terminal.equalsIgnoreCase("ALTTODO")) {
                title.setText(getString(R.string.allterminals));
            } else {
                title.setText(terminal);
            }

        ImageView flecha = toolbar.findViewById(R.id.flecha);
        // The back arrow clears the same Almacen flags that onBackPressed clears.
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                almacen.setFinishedLoading(false);
                almacen.setTransferItemClicked(false);
            }
        });
        setSupportActionBar(toolbar);
        // Ocultamos el título por defecto del toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myScrollView = findViewById(R.id.sv);
        // Keeps mScrollDistance in step with the scroll position, because DragEvent coordinates do
        // not include the scroll.
        myScrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView.OnScrollViewListener listener) {
                mScrollDistance = myScrollView.getScrollY();
            }
        });
        ll = findViewById(R.id.ll);
        displayLogo = findViewById(R.id.displaylogo);
        displayLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ArrivalsListActivity.this, LogoActivity.class);
                startActivity(i);
            }
        });
        reload = toolbar.findViewById(R.id.refresh);
        // Tints the platform sync icon white with SRC_ATOP. onResume repeats this.
        Drawable sync = getDrawable(android.R.drawable.stat_notify_sync);
        sync.setColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        // Reload clears every generated view and marks loading unfinished. It shows a fresh
        // dialog, whose reference replaces the old one in the dialog field, and then refetches.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll.removeAllViews();
                almacen.setFinishedLoading(false);
                ShowDialog();
                CallApi();
            }
        });
        CallApi();
        // On submit, each passenger whose name contains the query, ignoring case, triggers a scan
        // of every ListView in the stack. The view scrolls to the top of each list whose adapter
        // has a match, so the last matching list wins. For example, with matches in the second and
        // fifth lists, the view ends at the fifth.
        sView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.i("Tomas", "Texto: " + query);
                // Throws if submitted before the first response has been parsed, since vehicles is
                // still null then.
                for (int i = 0; i < vehicles.size(); i++) {
                    VehicleModel v = vehicles.get(i);
                    for (int j = 0; j < v.getPassengers().size(); j++) {
                        if (v.getPassengers().get(j).getName().toUpperCase().contains(query.toUpperCase())) {
                            Log.i("Tomas", "pasajero encontrado: " + v.getPassengers().get(j).getName());
                            Log.i("Tomas", "En el spot: " + i);
                            // The scroll view's first child is the layout that holds the headers,
                            // selectors and lists. Only the ListView children are searched.
                            LinearLayout ll = (LinearLayout)myScrollView.getChildAt(0);
                            for (int k = 0; k < ll.getChildCount(); k++) {
                                if (ll.getChildAt(k) instanceof ListView) {
                                    Log.i("Tomas", "k: " + k);
                                    Log.i("Tomas", "Vamos a buscar la listview con el índice " + k);
                                    ListView lv = ((ListView)ll.getChildAt(k));
                                    TransferAdapter adapter = (TransferAdapter)lv.getAdapter();
                                    for (int l = 0; l < adapter.getDatos().size(); l++) {
                                        if (adapter.getDatos().get(l).getName().toUpperCase().contains(query.toUpperCase())) {
                                            myScrollView.scrollTo(0, lv.getTop());
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
                // Returning false leaves the SearchView to carry on with its default submit
                // handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }
    /**
     * Builds a new non-cancellable progress dialog and stores it in dialog. Later dismiss calls
     * reach only the latest one.
     */
    public void ShowDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progressdialog);
        dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Sends an asynchronous GET with the session token, event id, content and terminal as headers.
     * OkHttp runs the callbacks on a background thread, which is why every UI step is posted back
     * with runOnUiThread.
     */
    private void CallApi() {
        OkHttpClient client = new OkHttpClient();
        // HttpUrl.parse returns null for a string that is not an http or https URL, so the
        // resource must hold a valid one.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.gettransferallurl)).newBuilder();

        String url = urlBuilder.build().toString();
        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .addHeader("current", content)
                .addHeader("terminal", terminal)
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                // On success, parsing and the layout build both run on the UI thread, one after
                // the other, so the vehicles field is never replaced while the UI reads it.
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");
                    // The body can be read only once, so it is read here in the callback thread
                    // and the resulting string is handed to the UI thread.
                    final String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);

                    // Parsing is posted to the UI thread with the view work, because the UI thread
                    // also reads vehicles.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getArrivalListFromJSON(myResponse);
                            generateLayout();
                        }
                    });
                } else {
                    Log.i("Tomas", "Not succesful");
                    String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);
                    // A failing response whose body equals the session-expired string opens the
                    // login dialog. Any other failure shows the closing error alert.
                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });

    }
    /**
     * Appends, for each sorted vehicle with passengers, a header, a selector and a passenger list
     * to the stack, in that order. Each rebuild schedules the 10-second loading finish. After a
     * drag, the same call scrolls to the destination vehicle's list.
     */
    @SuppressLint("ResourceType")
    private void generateLayout() {
        arrayAdapter = new ArrayList<>();
        Log.i("Tomas", "A generar el layout");
        // Four drawables passed to every vehicle selector together with the vehicle type names.
        ArrayList<Integer> iconList = new ArrayList<>();
        iconList.add(R.drawable.spinnercar);
        iconList.add(R.drawable.spinnerminivan);
        iconList.add(R.drawable.spinnermicrobus);
        iconList.add(R.drawable.spinnerbus);
        // Shadows the field: it holds only the type names, read from Almacen.
        ArrayList<String> vehicleTypes = new ArrayList<>();
        for (int x = 0; x < almacen.getVehicleTypes().size(); x++) {
            vehicleTypes.add(almacen.getVehicleTypes().get(x).getName());
        }
        // Sorts in place using VehicleModel's own ordering, so the indexes used below and in the
        // item-click listener follow the display order.
        Collections.sort(vehicles);
        for (int i = 0; i < vehicles.size(); i++) {
            // Vehicles with no passengers get no views. Each shown vehicle adds exactly three
            // children, which the post-drag scroll below relies on.
            if (vehicles.get(i).getPassengers().size() > 0) {
                HeaderComponent hc = new HeaderComponent(ArrivalsListActivity.this);
                hc.setText(vehicles.get(i).getObservations());
                // A null or empty phone number, compared ignoring case, hides the phone control
                // instead of showing it.
                if (vehicles.get(i).getPhoneNumber() != null && !vehicles.get(i).getPhoneNumber().equalsIgnoreCase("")) {
                    hc.setPhoneNumber(vehicles.get(i).getPhoneNumber());
                } else {
                    hc.hidePhone();
                }
                hc.setIdVehiculo(vehicles.get(i).getId());
                hc.setBackgroundColor(Color.parseColor(almacen.getColor()));
                ll.addView(hc);
                HeaderListComponent vehicleSelector = new HeaderListComponent(ArrivalsListActivity.this, vehicles.get(i), vehicleTypes, iconList, almacen, ArrivalsListActivity.this);
                ll.addView(vehicleSelector);

                ArrayList<String> names = new ArrayList<>();
                for (int j = 0; j < vehicles.get(i).getPassengers().size(); j++) {
                    names.add(vehicles.get(i).getPassengers().get(j).getName());
                }
                final ListView lv = new ListView(ArrivalsListActivity.this);
                // Passengers are sorted before the adapter is built, so adapter positions match
                // the order of the vehicle's list.
                Collections.sort(vehicles.get(i).getPassengers());
                // The adapter and this list's DragListener share the vehicle's own passenger list,
                // so a drop edits the data the next rebuild shows.
                final TransferAdapter adapter = new TransferAdapter(ArrivalsListActivity.this, vehicles.get(i).getPassengers(), ArrivalsListActivity.this, almacen);
                arrayAdapter.add(adapter);
                lv.setAdapter(adapter);
                // The 70-pixel height is temporary. The same params object is later resized to fit
                // every row, so the list shows all passengers inside the scroll view.
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 70);
                lv.setLayoutParams(lp);
                setListViewHeightBasedOnChildren(lv);

                // A long press starts a drag unless the user's role is 4. The local state is the
                // PassengerModel itself, which DragListener reads back with getLocalState.
                lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        if (almacen.getCurrentUser().getRole() != 4) {
                            Log.i("Tomas", "onItemLongClickListener");
                            ClipData data = ClipData.newPlainText("value", ((PassengerModel) adapter.getItem(position)).getName());
                            View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
                            // startDragAndDrop exists from API 24 (N). Older devices use the
                            // deprecated startDrag with the same arguments.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                view.startDragAndDrop(data, shadow, adapter.getItem(position), 0);
                            } else {
                                view.startDrag(data, shadow, adapter.getItem(position), 0);
                            }
                        }
                        return false;
                    }
                });
                // Captures the vehicle index for the click listener, so that index must keep
                // pointing to this vehicle until the next rebuild.
                final int qposition = i;
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i("Tomas", "Pasajero pulsado: " + vehicles.get(qposition).getPassengers().get(position).getName());
                    }
                });
                // Only users whose role is not 4 get drop targets, matching the long-press check.
                if (almacen.getCurrentUser().getRole() != 4) {
                    lv.setOnDragListener(new DragListener(ArrivalsListActivity.this, vehicles.get(i).getPassengers(), almacen));
                }
                // Adds the list with lp, the params object that setListViewHeightBasedOnChildren
                // resized.
                ll.addView(lv, lp);
            }
        }
        // Every build posts one of these tasks and none is cancelled, so a reload or drag within
        // 10 seconds leaves earlier tasks pending. Each pending task still sets finishedLoading
        // and may dismiss whatever dialog is current then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("Tomas", "Colocamos setFinishedLoading a true");
                almacen.setFinishedLoading(true);
                // While dragDone is true, a drag has ended and its rebuild has not run yet, so the
                // dialog is left to that rebuild. Otherwise it is closed 10 s after the rebuild.
                if (!dragDone) {
                    // The second check repeats the first with a null guard. A null dialog would
                    // already have failed on the first.
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                    showingDialog = false;

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, (10000));
        // Re-arms ACTION_DRAG_ENDED handling for the next drag.
        if (dropEnded == true) {
            dropEnded = false;
        }
        // Only the rebuild right after a drag takes this branch. It clears dragDone, scrolls to the
        // destination vehicle and dismisses the dialog here. Later rebuilds, including a reload,
        // leave the dialog to the 10 s close above.
        if (dragDone == true) {
            Log.i("Tomas", "DragDone a true");
            dragDone = false;

            final ArrayList<VehicleModel> newVehicleArray = new ArrayList<>();
            for (int w = 0; w < vehicles.size(); w++) {
                if (vehicles.get(w).getPassengers().size() > 0) {
                    newVehicleArray.add(vehicles.get(w));
                }
            }
            // Searches the rebuilt stack for the header of the destination vehicle. If that
            // vehicle has no passengers left, nothing matches and this branch leaves the dialog
            // open.
            final LinearLayout ll2 = (LinearLayout) myScrollView.getChildAt(0);
            for (int i = 0; i < ll2.getChildCount(); i++) {
                if (ll2.getChildAt(i) instanceof HeaderComponent) {
                    if (((HeaderComponent) ll2.getChildAt(i)).getIdVehiculo() == idVehiculoDestino) {
                        Log.i("Tomas", "Movemos al índice " + i);
                        // La lista de pasajeros va dos vistas después de la cabecera
                        final int finalI = i+2;
                        // Posted 200 ms later, giving the new views time to be laid out. getTop is
                        // 0 until then. For example, with the header at child 6 the list is child
                        // 8, and the view scrolls to that list's top.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ListView lv2 = (ListView) ll2.getChildAt(finalI);
                                Log.i("Tomas", "ll2.getTop(): " + lv2.getTop());
                                myScrollView.scrollTo(0, lv2.getTop());
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showingDialog = false;
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }, 200);
                        break;
                    }
                }
            }
        }
        Log.i("Tomas", "Final de generateLayout");
    }
    /**
     * Sizes a ListView to show every row, so it can sit inside a ScrollView without scrolling on
     * its own. A null adapter leaves the height unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        // getWidth is 0 before the list has been laid out, and the UNSPECIFIED mode lets each row
        // take its natural width anyway.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        int i;
        // Each row is created with the previous one as convertView, so an adapter that recycles
        // reuses one view. Only the first row gets explicit layout params.
        for (i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        // Adds one divider per row. The line after adds dividers for count minus 1 rows and a
        // fixed 20 pixels.
        totalHeight += (listView.getDividerHeight() * i);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example with three rows of 100 px and 2 px dividers: 300 + 6 = 306, so the height is 306
        // + 20 + 4 = 330. With an empty adapter the height is 20 minus one divider.
        params.height = totalHeight + 20 + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
    /**
     * Inner class, one per passenger list, holding that vehicle's passenger list as arrayDestino.
     * It reads and writes the activity's drag fields and its vehicles list. Android delivers the
     * start and end of a drag to every registered listener, and the drop only to the list under
     * the finger.
     */
    public class DragListener implements View.OnDragListener {
        private Context ctx;
        private ArrayList<PassengerModel> arrayDestino;
        private Almacen almacen;
        public DragListener(Context ctx, ArrayList<PassengerModel> arrayDestino, Almacen almacen) {
            this.ctx = ctx;
            this.arrayDestino = arrayDestino;
            this.almacen = almacen;
        }
        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            // The local state set by the long press. Every event in this listener assumes it is a
            // PassengerModel.
            PassengerModel p = (PassengerModel) event.getLocalState();
            Log.i("Tomas", "En onDrag, el pasajero es " + p.getName() + ", con la id: " + p.getId());
            // Matches by name, ignoring case, over all vehicles. If two vehicles hold the same
            // name, the later one in sorted order becomes the origin. This is only computed until
            // dragStarted is set.
            for (int i = 0; i < vehicles.size(); i++) {
                VehicleModel vm = vehicles.get(i);
                for (int j = 0; j < vm.getPassengers().size(); j++) {
                    PassengerModel p2 = vm.getPassengers().get(j);
                    if (p.getName().equalsIgnoreCase(p2.getName())) {
                        if (dragStarted == false) {
                            idVehiculoOrigen = vm.getId();
                        }
                    }
                }
            }
            // Case-sensitive name match against this listener's own list. The listener owning the
            // dragged passenger records its list as the origin list in Almacen.
            for (int i = 0; i < arrayDestino.size(); i++) {
                if (arrayDestino.get(i).getName().equals(p.getName())) {
                    almacen.setArrayOrigen(arrayDestino);
                    idItinerario = p.getId();
                    pasajero = p;
                }
            }
            // Each handled branch, and any other action, falls through to the final return true.
            switch(action){
                case DragEvent.ACTION_DRAG_STARTED:
                    if (dragStarted == false) {
                        dragStarted = true;
                    }
                    Log.i("Tomas", "En onDragStarted el pasajero es: " + p.getName() + " con la id: " + p.getId());
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    break;

                // Auto-scrolls while dragging. y is the list's offset in the stack plus the touch
                // offset inside the list, minus the scroll. Below 400 px it scrolls up by 50,
                // above 700 px down by 50. For example, a list at 1200, touch at 30 and scroll 900
                // give y = 330, so the view moves up 50.
                case DragEvent.ACTION_DRAG_LOCATION:
                    int y = 0;

                    y = Math.round(v.getY()) + Math.round(event.getY()) - mScrollDistance;

                    if (y < 400) {
                        myScrollView.scrollBy(0, -50);
                    }
                    if (y > 700) {
                        myScrollView.scrollBy(0, 50);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // Runs once per drag. It shows the dialog for the rebuild, finds where the
                    // passenger ended up by id, reports a change of vehicle and schedules the
                    // rebuild.
                    if (!dropEnded) {
                        ShowDialog();
                        showingDialog = true;
                        almacen.setFinishedLoading(false);
                        dropEnded = true;
                        Log.i("Tomas", "ended");
                        dragStarted = false;
                        dragDone = true;
                        Handler handler = new Handler();
                        Log.i("Tomas", "Drop terminado");
                        // Runs after any drop, so the passenger has already been moved into the
                        // destination list. pasajero must have been set by a listener holding the
                        // passenger, or this throws.
                        for (int i = 0; i < vehicles.size(); i++) {
                            VehicleModel vm = vehicles.get(i);
                            for (int j = 0; j < vehicles.get(i).getPassengers().size(); j++) {
                                PassengerModel p2 = vm.getPassengers().get(j);
                                if (p2.getId() == pasajero.getId()) {
                                    idVehiculoDestino = vm.getId();
                                }
                            }
                        }
                        // Dropping on the vehicle it came from sends no request but still
                        // rebuilds.
                        if (idVehiculoDestino != idVehiculoOrigen) {
                            Log.i("Vehiculos", "Enviamos. IdItinerario: " + idItinerario + ", idVehiculoOrigen: " + idVehiculoOrigen + ", idVehiculoDestino: " + idVehiculoDestino);
                            SendNewVehiclesData();
                        }
                        // The rebuild does not wait for the server's answer. It redraws from the
                        // locally edited lists 500 ms later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ll.removeAllViews();
                                generateLayout();
                            }
                        }, (500));
                    }
                    break;
                // Delivered only to the list under the drop point. It moves each passenger with
                // the dragged id from the origin list recorded in Almacen into this list, and
                // records this list as the destination.
                case DragEvent.ACTION_DROP:
                    Log.i("Tomas", "drop");
                    Log.i("Tomas", "En DROP, el pasajero es : " + p.getName() + ", con la id: " + p.getId());
                    if (dragStarted == true) {
                        for (int i = 0; i < almacen.getArrayOrigen().size(); i++) {
                            PassengerModel p2 = almacen.getArrayOrigen().get(i);
                            if (p2.getId() == p.getId()) {
                                arrayDestino.add(p2);
                                Log.i("Tomas", "Eliminamos");
                                almacen.getArrayOrigen().remove(i);
                            }
                        }
                        almacen.setArrayDestino(arrayDestino);
                    }

                    break;
            }
            // Returning true, above all for ACTION_DRAG_STARTED, keeps this view receiving the
            // rest of the drag's events.
            return true;
        }

    }
    /**
     * Posts a vehicle's id, hour, date, type and observations as a multipart form. A successful
     * answer is only logged, with no reload.
     */
    public void saveVehicle(VehicleModel mp) {
        Log.i("Tomas", "Salvamos vehículo");
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.updatevehicleurl)).newBuilder();

        String url = urlBuilder.build().toString();
        // Parsing stores vehicleType minus 1, and this adds the 1 back. For example, a server "3"
        // is held as "2" and sent again as "3". A non-numeric value throws here.
        int vehicleType = Integer.parseInt(mp.getVehicleType());
        vehicleType++;
        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("tvid", String.valueOf(mp.getId()))
                .addFormDataPart("hora", mp.getHour())
                .addFormDataPart("date", mp.getDate())
                .addFormDataPart("type", String.valueOf(vehicleType))
                .addFormDataPart("observations", mp.getObservations())
                .build();
        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .post(postData)
                .url(url)
                .build();
        // Failure and error handling repeats CallApi's: login dialog for an expired session,
        // closing alert otherwise.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");
                    final String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);
                } else {
                    Log.i("Tomas", "Not succesful");
                    String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);
                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Fills vehicles from the "data" array and vehicle types from "typevehicle". Every listed key
     * except "phone" is required, and a missing key throws JSONException.
     */
    private void getArrivalListFromJSON (String response) {
        // Both lists are replaced before parsing. If "data" or "typevehicle" is missing, vehicles
        // stays empty. If a later entry fails, vehicles keeps the entries parsed before it and the
        // vehicle types are not stored. Either way the error alert, which closes the screen, is shown.
        vehicles = new ArrayList<>();
        // A vehicle lacking any required key other than "phone" ends the parse at that entry.
        vehicleTypes = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(response);
            JSONArray arr = object.getJSONArray("data");
            JSONArray arr2 = object.getJSONArray("typevehicle");
            for (int i = 0; i < arr.length(); i++) {
                ArrayList<PassengerModel> passengers = new ArrayList<>();
                JSONObject obj = arr.getJSONObject(i);
                VehicleModel vm = new VehicleModel();
                vm.setId(obj.getInt("idvehicle"));
                vm.setType(obj.getString("type"));
                vm.setTerminal(obj.getString("terminal"));
                vm.setAirport(obj.getString("airport"));
                // Stored one lower than the server's value and raised again by saveVehicle. For
                // example, "1" becomes "0". Parse errors here are NumberFormatException, which the
                // catch below does not handle.
                int vehicletype = Integer.parseInt(obj.getString("vehicleType")) - 1;
                vm.setVehicleType(String.valueOf(vehicletype));
                vm.setDate(obj.getString("dateAt"));
                vm.setHour(obj.getString("hour"));
                // "phone" is optional. Its absence is stored as an empty string, which
                // generateLayout treats as no phone.
                if (obj.has("phone")) {
                    vm.setPhoneNumber(obj.getString("phone"));
                } else {
                    vm.setPhoneNumber("");
                }
                vm.setObservations(obj.getString("observations"));
                // Joins date and hour with a space for the shared date parser, which produces the
                // date object used when vehicles are sorted.
                vm.setDateObject(Utils.getDateFromStringWithHourAndBar(vm.getDate() + " " + vm.getHour()));
                JSONArray pass = obj.getJSONArray("passengers");

                for (int j = 0; j<pass.length(); j++) {
                    PassengerModel p = new PassengerModel();
                    JSONObject jobj = pass.getJSONObject(j);
                    p.setAirport(jobj.getString("airport"));
                    p.setId(jobj.getInt("id"));
                    p.setName(jobj.getString("name"));
                    p.setIdProposal(jobj.getString("idProposal"));
                    p.setType(jobj.getString("type"));
                    p.setTerminal(jobj.getString("terminal"));
                    p.setFlight(jobj.getString("flight"));
                    p.setDate(jobj.getString("date"));
                    p.setHour(jobj.getString("hour"));
                    p.setStatus(jobj.getInt("status"));
                    p.setOrigin(jobj.getString("origin"));
                    p.setStatusTime(jobj.getString("statusTime"));
                    passengers.add(p);
                }
                vm.setPassengers(passengers);
                vehicles.add(vm);
            }
            for (int j = 0; j<arr2.length(); j++ ) {
                JSONObject obj = arr2.getJSONObject(j);
                VehicleTypeModel vtm = new VehicleTypeModel();
                vtm.setId(obj.getInt("id"));
                vtm.setName(obj.getString("name"));
                vtm.setMaxPax(obj.getInt("maxpax"));
                vehicleTypes.add(vtm);
            }
            // Reached only when every entry parsed, so Almacen keeps the previous types after a
            // failure.
            almacen.setVehicleTypes(vehicleTypes);
        } catch (JSONException e) {
            e.printStackTrace();
            // Runs on the UI thread, since this method is only called from the posted runnable in
            // CallApi. The layout build that follows still runs with whatever was parsed.
            Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
        }
    }
    /**
     * Posts a passenger's id, the first known vehicle type's id, content and the passenger's
     * proposal id. Almacen's type list must not be empty. A successful answer clears the stack and
     * refetches everything.
     */
    public void NewVehicle(PassengerModel ev) {
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.newvehicleurl)).newBuilder();

        String url = urlBuilder.build().toString();

        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(ev.getId()))
                .addFormDataPart("vtype", String.valueOf(almacen.getVehicleTypes().get(0).getId()))
                .addFormDataPart("type", content)
                .addFormDataPart("keyid", String.valueOf(ev.getIdProposal()))
                .build();
        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .post(postData)
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);

                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");
                    // The body is closed unread on success to release the connection.
                    response.body().close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll.removeAllViews();
                        }
                    });
                    // Called from the OkHttp thread. It only builds and enqueues a new request,
                    // and view work waits for that request's own callback. No progress dialog is
                    // shown for this reload.
                    CallApi();
                } else {
                    Log.i("Tomas", "Not succesful");
                    String myResponse = response.body().string();
                    Log.i("Tomas", "Response: " + myResponse);
                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Posts a passenger's id, travel fields and content. A successful answer clears the stack and
     * refetches on the UI thread.
     */
    public void savePassengerData(PassengerModel pm) {

        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.editpassengerurl)).newBuilder();

        String url = urlBuilder.build().toString();

        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(pm.getId()))
                .addFormDataPart("current", content)
                .addFormDataPart("airport", pm.getAirport())
                .addFormDataPart("terminal", pm.getTerminal())
                .addFormDataPart("flight", pm.getFlight())
                .addFormDataPart("date", pm.getDate())
                .addFormDataPart("hour", pm.getHour())
                .build();

        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .post(postData)
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                    }
                });

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");
                    final String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);
                    // Hacemos la recarga pertinente para traer los datos actualizados de la BB.DD
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll.removeAllViews();
                            CallApi();
                        }
                    });
                } else {
                    Log.i("Tomas", "Not succesful");
                    String myResponse = response.body().string();
                    Log.i("Tomas", myResponse);
                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Posts a passenger id with its new status. A successful answer is only logged, so the shown
     * list is not refreshed.
     */
    public void UpdatePassengerStatus(int status, int id) {
        Log.i("Tomas", "UpdatePassengerStatus para la id: " + id);
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.updatepassengerstatsurl)).newBuilder();

        String url = urlBuilder.build().toString();

        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(id))
                .addFormDataPart("status", String.valueOf(status))
                .build();
        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .post(postData)
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");
                    final String myResponse = response.body().string();
                    Log.i("Tomas", "Resp: " + myResponse);
                } else {
                    Log.i("Tomas", "Not succesful");
                    final String myResponse = response.body().string();
                    Log.i("Tomas", "Resp: " + myResponse);
                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Tests a screen point against the part of the view that is visible on screen.
     */
    public static boolean isTouchInsideOfView(View view, Point touchPosition) {
        Rect visibleViewArea = new Rect();
        view.getGlobalVisibleRect(visibleViewArea);
        return isTouchInsideOfRect(touchPosition, visibleViewArea);
    }
    /**
     * Strict comparisons put points on the border outside. For example, with left 0 and right 100,
     * x = 0 and x = 100 fail while x = 1 passes.
     */
    public static boolean isTouchInsideOfRect(Point touchPosition, Rect visibleViewArea) {
        return touchPosition.x > visibleViewArea.left
                && touchPosition.x < visibleViewArea.right
                && touchPosition.y > visibleViewArea.top
                && touchPosition.y < visibleViewArea.bottom;
    }
    /**
     * Reports a passenger moved from the origin to the destination vehicle, using the ids the drag
     * listener set. A successful answer is only logged, because the rebuild is already scheduled.
     */
    private void SendNewVehiclesData() {
        Log.i("Tomas", "Send new vehicles data");
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.updatevehicledataurl)).newBuilder();

        String url = urlBuilder.build().toString();

        RequestBody postData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(idItinerario))
                .addFormDataPart("otvid", String.valueOf(idVehiculoOrigen))
                .addFormDataPart("dtvid", String.valueOf(idVehiculoDestino))
                .build();

        Request request = new Request.Builder()
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .post(postData)
                .url(url)
                .build();

        // Error handling matches the other requests.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Tomas", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("Tomas", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Tomas", "Succesful");

                    final String myResponse = response.body().string();
                    Log.i("Tomas", "Aquí");
                    Log.i("Tomas", "Resp: " + myResponse);

                } else {
                    Log.i("Tomas", "Not succesful");
                    String myResponse = response.body().string();
                    Log.i("Tomas", "Resp: " + myResponse);

                    if (myResponse.equals(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), ArrivalsListActivity.this, ArrivalsListActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Clears the same Almacen flags as the toolbar back arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        almacen.setFinishedLoading(false);
        almacen.setTransferItemClicked(false);
    }
    /**
     * Tints the chat drawable white when the screen loses focus. onResume switches it back to
     * black.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getResources().getDrawable(R.drawable.chat, getTheme()).setColorFilter(new PorterDuffColorFilter(getColor(R.color.white), PorterDuff.Mode.MULTIPLY));
    }
    @Override
    protected void onResume() {
        super.onResume();
        getResources().getDrawable(R.drawable.chat, getTheme()).setColorFilter(new PorterDuffColorFilter(getColor(R.color.black), PorterDuff.Mode.MULTIPLY));
        Drawable sync = getDrawable(android.R.drawable.stat_notify_sync);
        sync.setColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }
    /**
     * Converts a drag position, local to the item, into screen coordinates using the item's
     * visible top-left corner. For example, a corner at (40, 300) and event (10.4, 20.6) give (50,
     * 321). If the item is clipped at the top, the visible top is used instead of its true top.
     */
    public static Point getTouchPositionFromDragEvent(View item, DragEvent event) {
        Rect rItem = new Rect();
        item.getGlobalVisibleRect(rItem);
        return new Point(rItem.left + Math.round(event.getX()), rItem.top + Math.round(event.getY()));
    }

}
