/*
 * Shows the trips for the current event as swipeable pages. onCreate sets up the toolbar and the
 * swipe listener, and then, if a connection is available, getTravelInformation fetches the trips
 * with OkHttp. parseFlightJSON turns the reply into TravelModel objects and also fills the shared
 * transfer-contact fields. generateLayout then inflates one page per trip into a
 * DecentViewFlipper; when no trip comes back, the response handler swaps in an empty layout
 * instead. The network callbacks run off the main thread, so changes to displayed views are posted
 * with runOnUiThread. Horizontal swipes move pageIndex between 1 and totalPages, and the contact
 * row offers a full-screen photo, mail, dialing and a chat request that opens ChatDetailActivity.
 */
package beldedor.solutions.teva.activities.modules;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.components.DecentViewFlipper;
import beldedor.solutions.teva.model.TravelModel;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de detalle de un vuelo
 */
public class MyTravelActivity extends AppCompatActivity {

    /**
     * The Application object cast to Almacen. It supplies the event id and color, the toolbar
     * color, the session token and the chat flag, and it receives the id of a chat created here.
     */
    private Almacen almacen;
    /**
     * One-based number of the flipper page on screen. The swipe handler changes it only together
     * with showPrevious or showNext and keeps it between 1 and totalPages, so the number and the
     * displayed child stay in step.
     */
    private int pageIndex = 1;
    /**
     * Number of trip pages, set from the list size in generateLayout. It is 0 until then, so the
     * pageIndex < totalPages test blocks forward swipes before any page exists.
     */
    private int totalPages;

    /**
     * Gesture positions written by parentListener. The X values come from getX and the Y values
     * from getRawY, so the two axes are measured in different frames.
     */
    private float startX;
    private float endX;
    private float startY;
    private float endY;

    /**
     * Loading dialog created by ShowDialog at the start of onCreate and dismissed by the request
     * callbacks or by generateLayout.
     */
    private Dialog dialog;
    /**
     * Full-screen photo dialog, built anew on each showImage call.
     */
    private Dialog customDialog;

    /**
     * Transfer contact data copied by parseFlightJSON from the reply's "transfer" object. These
     * fields stay null when that object is absent, and they hold the text "null" when the server
     * sent a JSON null, so readers test for both.
     */
    private String imageTransfer;
    private String nameTransfer;
    private String phoneTransfer;
    private String mailTransfer;
    private ImageView separador;
    /**
     * Set while the photo dialog is open so that a second tap on the contact image does not stack
     * another dialog.
     */
    private boolean isImageShowing = false;
    private ActionBar actionBar;

    /**
     * Receiver id sent by CrearChat. It is 0 when the transfer's idUser is JSON null.
     */
    private int idUser;

    /**
     * Trips parsed from the last successful reply; generateLayout gets the same list as its
     * argument.
     */
    private ArrayList<TravelModel> listTravels;

    /**
     * Flipper holding one inflated page per trip, in list order.
     */
    private DecentViewFlipper vFlipper;

    /**
     * Swipe handler built in onCreate but only attached to the flipper when generateLayout adds
     * pages, so swipes before that point reach nothing.
     */
    private View.OnTouchListener parentListener;

    /**
     * Contact views taken from the activity layout, not from the per-trip pages, so a single
     * contact row serves every page.
     */
    private ImageView phone;
    private ImageView mail;
    private ImageView imagenRecogida;
    private TextView persona;
    private TextView infoRecogida;
    private TextView personaHeader;

    private ImageView chat;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout has to be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.flights_layout);

        // Shown before the request starts so that it covers the whole wait for the server.
        ShowDialog();

        vFlipper = (DecentViewFlipper) this.findViewById(R.id.vflipper);
        almacen = (Almacen) getApplication();
        // The flipper's background must be a GradientDrawable in the layout, or this cast throws;
        // it is tinted with the event color.
        GradientDrawable bgShape = (GradientDrawable)vFlipper.getBackground();
        bgShape.setTint(Color.parseColor(almacen.getEvento().getColor()));

        // The custom toolbar stands in for the action bar. The built-in title is switched off so
        // that only the toolbar_title view shows text.
        Toolbar tool = (Toolbar) findViewById(R.id.toolbar_top);
        tool.setBackgroundColor(Color.parseColor(almacen.getColor()));
        ImageView flecha = (ImageView) tool.findViewById(R.id.flecha);
        TextView titulo = (TextView) tool.findViewById(R.id.toolbar_title);
        titulo.setText(getString(R.string.travels));
        setSupportActionBar(tool);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();


        // The back arrow closes the screen, as onSupportNavigateUp does.
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Turns a finished drag into a page change. A drag to the right shows the previous trip
        // and a drag to the left shows the next one, but only when horizontal travel exceeds
        // vertical travel and the target page exists.
        parentListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // startX and endX are relative to the view, while the Y values are raw screen
                // coordinates. endX starts at startX and follows ACTION_MOVE.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Get the position of the finger
                        startX = endX = event.getX();
                        startY = event.getRawY();
                        break;
                    }
                    // On release, the sign of startX - endX picks the direction; a negative value
                    // means the finger last moved to the right of where it went down.
                    case MotionEvent.ACTION_UP: {
                        if(startX-endX<0) {
                            float abs = Math.abs(startX - endX);
                            // Vertical travel between press and release, in raw screen pixels.
                            // With the branch below, abs1 ends up as the absolute vertical
                            // distance either way.
                            float abs1 = Math.abs(Math.max(event.getRawY(), startY) - Math.min(event.getRawY(), startY));
                            if (abs < abs1) {
                                abs1 = Math.abs(event.getRawY() - startY);
                            }
                            // Worked example: startX 100, endX 400, startY 500 and release rawY
                            // 550 give abs 300 and abs1 50. With pageIndex 2 the index drops to 1
                            // and the previous page is shown.
                            if ((abs > abs1) && pageIndex>1) {
                                pageIndex--;
                                // The animations are set before showPrevious so this transition
                                // slides in the direction of the drag.
                                vFlipper.setInAnimation(MyTravelActivity.this, R.anim.transition_in_right);
                                vFlipper.setOutAnimation(MyTravelActivity.this, R.anim.transition_out_right);
                                vFlipper.showPrevious();

                            }
                        }
                        else {
                            // Reached when the finger ended to the left, and also for a tap with
                            // no ACTION_MOVE. In that case abs is 0, it cannot exceed abs1, and no
                            // page turns.
                            float abs = Math.abs(startX - endX);
                            float abs1 = Math.abs(Math.max(event.getRawY(), startY) - Math.min(event.getRawY(), startY));
                            if (abs < abs1) {
                                abs1 = Math.abs(event.getRawY() - startY);
                            }
                            // Worked example: startX 400, endX 120 and a vertical travel of 30
                            // give abs 280 > 30. With pageIndex 1 and totalPages 3 the index
                            // becomes 2 and showNext runs; at pageIndex 3 nothing happens.
                            if ((abs > abs1) && pageIndex<totalPages) {
                                pageIndex++;
                                vFlipper.setInAnimation(MyTravelActivity.this, R.anim.transition_in_left);
                                vFlipper.setOutAnimation(MyTravelActivity.this, R.anim.transition_out_left);
                                vFlipper.showNext();

                            }
                        }
                        break;
                    }
                    // Only the last move position is kept, so a drag that goes out and comes back
                    // is judged by where it ended, not by how far it went.
                    case MotionEvent.ACTION_MOVE: {
                        // Get the position of the finger
                        endX = event.getX();
                        endY = event.getRawY();
                        break;
                    }
                    // A cancelled gesture is judged by the same rules as a release, using the raw
                    // Y of the cancel event.
                    case MotionEvent.ACTION_CANCEL:{
                        if(startX-endX<0) {
                            float abs = Math.abs(startX - endX);
                            float abs1 = Math.abs(Math.max(event.getRawY(), startY) - Math.min(event.getRawY(), startY));
                            if (abs < abs1) {
                                abs1 = Math.abs(event.getRawY() - startY);
                            }
                            if ((abs > abs1) && pageIndex>1) {
                                pageIndex--;
                                vFlipper.setInAnimation(MyTravelActivity.this, R.anim.transition_in_right);
                                vFlipper.setOutAnimation(MyTravelActivity.this, R.anim.transition_out_right);
                                vFlipper.showPrevious();

                            }
                        }
                        else {
                            float abs = Math.abs(startX - endX);
                            float abs1 = Math.abs(Math.max(event.getRawY(), startY) - Math.min(event.getRawY(), startY));
                            if (abs < abs1) {
                                abs1 = Math.abs(event.getRawY() - startY);
                            }
                            if ((abs > abs1) && pageIndex<totalPages) {
                                pageIndex++;
                                vFlipper.setInAnimation(MyTravelActivity.this, R.anim.transition_in_left);
                                vFlipper.setOutAnimation(MyTravelActivity.this, R.anim.transition_out_left);
                                vFlipper.showNext();

                            }
                        }
                        break;
                    }
                }
                // Returning true consumes each event, which keeps the MOVE and UP events of the
                // gesture coming to this listener.
                return true;
            }
        };

        // Views
        separador = (ImageView) findViewById(R.id.separador);
        // These are the activity-level contact views that generateLayout shows or hides.
        persona = (TextView)findViewById(R.id.persona);
        infoRecogida = (TextView)findViewById(R.id.inforecogida);
        imagenRecogida = (ImageView)findViewById(R.id.imagenrecogida);
        phone = (ImageView)findViewById(R.id.phone);
        mail = (ImageView)findViewById(R.id.mail);
        chat = (ImageView)findViewById(R.id.chat);

        // Obtenemos la información
        if (Utils.isInternetAvailable(this))
            getTravelInformation();
        else {
            // Without a connection no request is made; the user sees a toast and the screen
            // closes.
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    //Muestra un cargando
    private void ShowDialog(){
        // Wraps the progressdialog layout in an AlertDialog and keeps it in the dialog field so
        // the network callbacks can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progressdialog);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Peticion al servidor para conseguir la información de los vuelos
     */
    private void getTravelInformation() {
        OkHttpClient client = new OkHttpClient();
        // The URL comes from a string resource and gets no query parameters; the builder only
        // normalises it.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.getflightinfourl)).newBuilder();
        String url = urlBuilder.build().toString();


        // The event id and the session token travel as headers, not as URL parameters.
        Request request = new Request.Builder()
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .addHeader("token", almacen.getToken())
                .url(url)
                .build();

        // enqueue returns at once, and OkHttp runs both callbacks on a background thread, so
        // anything that touches views below goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Lucas", "onFailure");
                // The loading dialog is closed before the error alert appears.
                if (dialog.isShowing()) dialog.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyTravelActivity.this, MyTravelActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("Lucas", "onResponse");

                // isSuccessful is true for HTTP 2xx codes. The body is read into a string once,
                // because an OkHttp body can be consumed only a single time.
                if (response.isSuccessful()) {
                    Log.i("Lucas", "Succesful");
                    final String respuesta = response.body().string();
                    Log.i("Lucas", "Resp: " + respuesta);

                    // Besides returning the trips, parsing fills the transfer fields that
                    // generateLayout reads, so it must run first.
                    listTravels = parseFlightJSON(respuesta);
                    if (listTravels.size() > 0) {
                        // Runs on the OkHttp thread. generateLayout inflates pages there and posts
                        // every change to displayed views to the main thread.
                        generateLayout(listTravels);
                    } else {
                        // si no hay ningún vuelo, mostramos el empyt layout
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Replacing the content view drops the toolbar wired in onCreate,
                                // so it is looked up and set up again for the empty layout.
                                setContentView(R.layout.emptytravels);

                                Toolbar tool = (Toolbar) findViewById(R.id.toolbar_top);
                                tool.setBackgroundColor(Color.parseColor(almacen.getColor()));
                                TextView titulo = (TextView) tool.findViewById(R.id.toolbar_title);
                                titulo.setText(getString(R.string.travels));
                                ImageView flecha = (ImageView) tool.findViewById(R.id.flecha);
                                flecha.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });
                                setSupportActionBar(tool);
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                actionBar = getSupportActionBar();

                                // The loading dialog is closed only after the empty layout is in
                                // place.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }

                        });
                    }
                } else {
                    String respuesta = response.body().string();
                    Log.i("Lucas", "No succesful :( " + respuesta);
                    if (dialog.isShowing()) dialog.dismiss();

                    // The error body is searched for the text of the sessionexpired string
                    // resource. A match asks the user to log in again through Utils, and any other
                    // failure shows the generic request error.
                    if (respuesta.contains(getString(R.string.sessionexpired))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(MyTravelActivity.this, MyTravelActivity.this);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyTravelActivity.this, MyTravelActivity.this);
                            }
                        });
                    }
                }

            }
        });
    }


    /**
     * Generamos el layout a partir del array list que nos llega de vuelos tomado del JSON devuelto por el servidor
     * @param list lista de vuelos
     */
    private void generateLayout(ArrayList<TravelModel> list) {

        // Set before pages are added so the swipe bounds match the number of trips.
        totalPages = list.size();
        LayoutInflater inflater = LayoutInflater.from(this);

        // Por cada viaje, creamos una "página" y le aplicamos los datos que obtuvimos del servidor
        for (int i = 0; i < list.size(); i++) {
            final TravelModel travel = list.get(i);

            // Inflated without a parent; it joins the view tree only later, when addView runs on
            // the main thread.
            final View view = inflater.inflate(R.layout.flightpage, null);

            //-------Textviews
            TextView companyname = (TextView) view.findViewById(R.id.companyname);
            // Text highlights use almacen's color, while the transport icons below use the event's
            // color.
            companyname.setTextColor(Color.parseColor(almacen.getColor()));

            TextView companycode = (TextView) view.findViewById(R.id.companycode);

            TextView flightcode = (TextView) view.findViewById(R.id.flightcode);

            TextView confirmationnumbertext = (TextView) view.findViewById(R.id.confirmationnumbertext);
            confirmationnumbertext.setTextColor(Color.parseColor(almacen.getColor()));

            TextView departuredate = (TextView) view.findViewById(R.id.departuredate);

            ImageView departureimage = (ImageView) view.findViewById(R.id.departureimage);

            TextView departureairport = (TextView) view.findViewById(R.id.departureairport);

            TextView departureterminal = (TextView) view.findViewById(R.id.departureterminal);

            TextView departurehour = (TextView) view.findViewById(R.id.departurehour);
            departurehour.setTextColor(Color.parseColor(almacen.getColor()));

            TextView arrivaldate = (TextView) view.findViewById(R.id.arrivaldate);

            ImageView arrivalimage = (ImageView) view.findViewById(R.id.arrivalimage);

            TextView arrivalairport = (TextView) view.findViewById(R.id.arrivalairport);

            TextView arrivalterminal = (TextView) view.findViewById(R.id.arrivalterminal);

            TextView arrivalhour = (TextView) view.findViewById(R.id.arrivalhour);
            arrivalhour.setTextColor(Color.parseColor(almacen.getColor()));


            ImageButton pdfbutton = (ImageButton) view.findViewById(R.id.pdfbuton);
            pdfbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Building a URL and then a URI checks the link first. A
                        // MalformedURLException or URISyntaxException only prints a stack trace,
                        // so the tap shows nothing to the user.
                        URL boarding = new URL(travel.getPdfUrl());

                        Uri path = Uri.parse(boarding.toURI().toString());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // setDataAndType is used because setData and setType each clear the other
                        // on an Intent.
                        intent.setDataAndType(path, "application/pdf");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ActivityNotFoundException e) {
                        // No installed app can show a PDF at this link, so the user gets a toast
                        // instead.
                        Toast.makeText(MyTravelActivity.this, getString(R.string.nopdfviewer), Toast.LENGTH_LONG).show();
                    }
                }
            });
            //Si no tine pdf boarding pass escondemos el botón
            if (travel.getPdfUrl().equalsIgnoreCase("")) {
                pdfbutton.setVisibility(View.GONE);
            }

            // Vamos cargando todos los campos con la información del servidor si los obtenemos
            companyname.setText(travel.getCompany());
            // org.json's getString returns the text "null" for a JSON null, so both tests keep
            // that word off screen; otherwise the layout's own text stays.
            if ((travel.getCompanyCode() != null) && (!travel.getCompanyCode().equalsIgnoreCase("null"))) {
                companycode.setText(travel.getCompanyCode());
            }
            if ((travel.getFlightCode() != null) && (!travel.getFlightCode().equalsIgnoreCase("null"))) {
                flightcode.setText(travel.getFlightCode());
            }
            confirmationnumbertext.setText(travel.getPnr());
            departuredate.setText(travel.getDepartureDate());


            // The type string picks the departure icon. Air, Train, Bus and Cab load a drawable by
            // name and tint it with the event color, while Ship, Teleportation and any other type
            // keep the image defined in the layout.
            switch (travel.getType()) {
                case "Air": {
                    // getIdentifier resolves the drawable by name at run time and returns 0 when
                    // no such resource exists.
                    int id = getResources().getIdentifier("@drawable/vuelosalida", null, getPackageName());
                    departureimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    departureimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Train": {
                    int id = getResources().getIdentifier("@drawable/trensalida", null, getPackageName());
                    departureimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    departureimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Bus": {
                    int id = getResources().getIdentifier("@drawable/bussalida", null, getPackageName());
                    departureimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    departureimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Cab": {
                    int id = getResources().getIdentifier("@drawable/cochesalida", null, getPackageName());
                    departureimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    departureimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Ship": {
                    break;
                }
                case "Teleportation": {
                    break;
                }
            }

            departureairport.setText(travel.getDepartureAirport());
            departureterminal.setText(travel.getDepartureTerminal());
            departurehour.setText(travel.getDepartureHour());
            arrivaldate.setText(travel.getArrivalDate());

            // The arrival icon uses the same type mapping with the arrival drawables.
            switch (travel.getType()) {
                case "Air": {
                    int id = getResources().getIdentifier("@drawable/vuelollegada", null, getPackageName());
                    arrivalimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    arrivalimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Train": {
                    int id = getResources().getIdentifier("@drawable/trenllegada", null, getPackageName());
                    arrivalimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    arrivalimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Bus": {
                    int id = getResources().getIdentifier("@drawable/busentrada", null, getPackageName());
                    arrivalimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    arrivalimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Cab": {
                    int id = getResources().getIdentifier("@drawable/cochellegada", null, getPackageName());
                    arrivalimage.setImageDrawable(getResources().getDrawable(id, getTheme()));
                    arrivalimage.setColorFilter(Color.parseColor(almacen.getEvento().getColor()));
                    break;
                }
                case "Ship": {
                    break;
                }
                case "Teleportation": {
                    break;
                }
            }

            arrivalairport.setText(travel.getArrivalAirport());
            arrivalterminal.setText(travel.getArrivalTerminal());
            arrivalhour.setText(travel.getArrivalHour());


            // ---------Final de ajustar campos
            // En algunas ocasiones no se obtienen los datos de recogida desde la fuente, si no lo obtenemos los ocultamos
            // Una vez creado el layout se añade a nuestro viewflipper
            if ((nameTransfer != null) && (!nameTransfer.equalsIgnoreCase("null"))) {
                // The contact row depends only on the transfer fields, not on this trip, so every
                // pass of the loop posts the same update to the same activity views.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        persona.setVisibility(View.VISIBLE);
                        infoRecogida.setVisibility(View.VISIBLE);
                        mail.setVisibility(View.VISIBLE);
                        phone.setVisibility(View.VISIBLE);
                        imagenRecogida.setVisibility(View.VISIBLE);
                        persona.setText(nameTransfer);
                        // The chat icon is made visible only when the chat flag is set; the else
                        // branch below leaves it untouched.
                        if (almacen.isHabemusChat()) {
                            chat.setVisibility(View.VISIBLE);
                        }
                        infoRecogida.setText(getString(R.string.inforecogida));

                        // genera la imagen con la foto, si no la hay se crea un círculo negro con la inicial del nombre
                        if ((imageTransfer != null) && (!imageTransfer.equalsIgnoreCase("null"))) {
                            // Picasso loads the photo asynchronously and places it in the view
                            // when it arrives.
                            Picasso.get().load(Uri.parse(imageTransfer)).into(imagenRecogida);
                        } else {
                            // Without a photo, a round black badge shows the first character of
                            // the name; for the name "Ana" the badge shows "A".
                            TextDrawable drawable = TextDrawable.builder()
                                    .buildRound(nameTransfer.substring(0, 1), Color.BLACK);
                            imagenRecogida.setImageDrawable(drawable);
                        }

                        imagenRecogida.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The flag stops a quick second tap from opening another photo
                                // dialog.
                                if (!isImageShowing)
                                    showImage(imageTransfer);
                            }
                        });

                        // -------enviar mail
                        mail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendEmail(mailTransfer);
                            }
                        });
                        // ---------- enviar chat
                        chat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // idUser is read at tap time, after parseFlightJSON has set it.
                                CrearChat(idUser);
                            }
                        });

                        // -------- llamar por tlf
                        phone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // ACTION_DIAL opens the dialer with the number filled in and
                                // leaves placing the call to the user.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + phoneTransfer));
                                startActivity(callIntent);
                            }
                        });
                    }
                });

            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        persona.setVisibility(View.GONE);
                        infoRecogida.setVisibility(View.GONE);
                        mail.setVisibility(View.GONE);
                        phone.setVisibility(View.GONE);
                        imagenRecogida.setVisibility(View.GONE);
                    }
                });

            }

            // Pages are posted in loop order, so flipper child 0 is the first trip and matches
            // pageIndex 1. The same listener is set again on each pass.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    vFlipper.addView(view);

                    vFlipper.setOnTouchListener(parentListener);
                }
            });

        }
        // Runs after every page has been posted to the main thread, even though those posts may
        // not have run yet.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    /**
     * Abrir cliente de correo
     * @param to mail destino
     */
    private void sendEmail(String to) {
        // Builds a send intent addressed to the transfer's mail and lets the user pick the app.
        Log.i("Send email", "");

        Intent email = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail-capable apps, and the subject and
        // body are fixed texts.
        email.setType("message/rfc822");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
        email.putExtra(Intent.EXTRA_TEXT, "body of email");

        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(email, "Send mail..."));

        } catch (ActivityNotFoundException ex) {
            // No app can handle the send intent, so a toast tells the user no mail account is set
            // up.
            Toast.makeText(this, getString(R.string.nomailconfigured), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * muestra la imagen en fullscreen
     * @param url url de la imagen
     */
    public void showImage(String url) {
        // This flag is set before showing and cleared by tapping the image or the close button,
        // or by Back.
        isImageShowing = true;
        // A new translucent dialog is built on each call and stretched to the full window below.
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cancels the dialog, which fires the cancel listener that clears the flag; taps
        // outside are ignored.
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(false);
        customDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                isImageShowing = false;
            }
        });
        customDialog.setContentView(R.layout.view_image_layout);
        customDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        PhotoView imageView = (PhotoView) customDialog.findViewById(R.id.imagen);
        ImageView close = (ImageView) customDialog.findViewById(R.id.closebutton);
        ImageView download = (ImageView) customDialog.findViewById(R.id.downloadbutton);
        download.setVisibility(View.GONE); // escondemos el botón de descargar

        Uri path = Uri.parse(url);
        // The image loads asynchronously from the parsed link into a PhotoView, which allows
        // zooming.
        Picasso.get().load(path).into(imageView);

        // dismiss() does not fire the OnCancelListener, so both tap handlers clear the flag
        // themselves.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isImageShowing = false;
                customDialog.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isImageShowing = false;
                customDialog.dismiss();
            }
        });

        customDialog.show();
    }

    /**
     * A partir del JSON devuelto por el servidor generamos un array list de vuelos
     * @param json respuesta del servidor
     * @return array list de vuelos
     */
    private ArrayList<TravelModel> parseFlightJSON(String json) {
        // A fresh list is built on each call; it is empty when the reply has no usable trips.
        ArrayList<TravelModel> list = new ArrayList<>();
        try {
            JSONObject object = new JSONObject(json);
            // A reply without a "data" array throws here and yields the empty list.
            JSONArray array = object.getJSONArray("data");
            // Without a "transfer" block the contact fields stay null and no contact is shown.
            JSONObject transferObject = object.optJSONObject("transfer");
            if (transferObject != null) {
                // Once a transfer object is present, all four keys are required; a missing one
                // throws and ends parsing before any trip is read.
                imageTransfer = transferObject.getString("image");
                nameTransfer = transferObject.getString("name");
                phoneTransfer = transferObject.getString("telephone");
                mailTransfer = transferObject.getString("email");
                // Worked example: idUser null gives the text "null" and 0, while idUser 17 or "17"
                // passes to getInt, which gives 17.
                if(transferObject.getString("idUser").equalsIgnoreCase("null")) {
                    Log.i("Lucas", "null");
                    idUser = 0;
                }
                else
                    idUser = transferObject.getInt("idUser");
            }

            for (int i = 0; i < array.length(); i++) {
                try {
                    // Each entry must carry every key read below; getInt also accepts numeric
                    // strings for idf and idi.
                    JSONObject object2 = array.getJSONObject(i);

                    TravelModel travel = new TravelModel();
                    travel.setIdFlight(object2.getInt("idf"));
                    travel.setIdItinerario(object2.getInt("idi"));
                    travel.setType(object2.getString("type"));
                    travel.setCompanyCode(object2.getString("companycode"));
                    travel.setCompany(object2.getString("company"));
                    travel.setFlightCode(object2.getString("flightCode"));
                    travel.setPnr(object2.getString("PNR"));
                    travel.setCity(object2.getString("city"));
                    travel.setDepartureAirport(object2.getString("departureAirport"));
                    travel.setDepartureAirportCode(object2.getString("departureAirportCode"));
                    travel.setDepartureTerminal(object2.getString("departureTerminal"));
                    travel.setDepartureDate(object2.getString("departureDate"));
                    travel.setDepartureHour(object2.getString("departureHour"));
                    travel.setArrivalAirport(object2.getString("arrivalAirport"));
                    travel.setArrivalAirportCode(object2.getString("arrivalAirportCode"));
                    travel.setArrivalTerminal(object2.getString("arrivalTerminal"));
                    travel.setArrivalDate(object2.getString("arrivalDate"));
                    travel.setArrivalHour(object2.getString("arrivalHour"));
                    travel.setFlightStatus(object2.getString("flightStatus"));
                    travel.setPdfUrl(object2.getString("boardingPass"));

                    list.add(travel);
                } catch (JSONException e) {
                    // A travel with a missing field is left out; the others are kept.
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            // On a JSON error in the reply or its transfer block no flight is returned. An empty
            // result makes the caller show the empty layout.
            e.printStackTrace();
        }


        return list;
    }

    /**
     * Cierra la pantalla al navegar hacia arriba
     */
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this screen, so the back arrow and the Up action behave the
        // same.
        finish();
        return super.onSupportNavigateUp();
    }


    /**
     * Peticion al servidor para crear un nuevo chat entre el asistente y el usuario
     * @param id del usuario receptor del chat
     */
    private void CrearChat(int id) {
        // Sends the token, the receiver id and the event id as multipart form fields in a POST to
        // the createchat URL.
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(getString(R.string.createchaturl)).newBuilder();
        String url = urlBuilder.build().toString();

        MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", almacen.getToken())
                .addFormDataPart("receiver", String.valueOf(id))
                .addFormDataPart("eid", String.valueOf(almacen.getEvento().getId()))
                .build();

        Request request = new Request.Builder()
                .post(formBody)
                .url(url)
                .build();

        // Both callbacks run on an OkHttp background thread, so the alerts are posted to the main
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Lucas", "onFailure");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyTravelActivity.this, MyTravelActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("Lucas", "onResponse");

                if (response.isSuccessful()) {
                    Log.i("Lucas", "Succesful");
                    String respuesta = response.body().string();

                    Log.i("Lucas", respuesta);
                    // If "data" is missing or not a number, idchat stays 0, and that 0 is still
                    // stored and passed on to the chat screen.
                    int idchat = 0;

                    try {
                        JSONObject mainObject = new JSONObject(respuesta);
                        idchat = mainObject.getInt("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    almacen.setIdChat(idchat);
                    // The chat screen gets the chat id, plus the transfer's image and name for its
                    // header.
                    Intent intent = new Intent(MyTravelActivity.this, ChatDetailActivity.class);
                    intent.putExtra("idchat", idchat);
                    intent.putExtra("image", imageTransfer);
                    intent.putExtra("speakerName", nameTransfer);
                    startActivity(intent);

                } else {
                    Log.i("Lucas", "Not succesful");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyTravelActivity.this, MyTravelActivity.this);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MULTIPLY with opaque white multiplies each channel by 1, so the chat drawable keeps its
        // own colors.
        Drawable img = getResources().getDrawable(R.drawable.chat,getTheme());
        img.setColorFilter(new PorterDuffColorFilter(getColor(R.color.white), PorterDuff.Mode.MULTIPLY));

    }

    @Override
    protected void onResume() {
        super.onResume();
        Drawable img = getResources().getDrawable(R.drawable.chat,getTheme());
        // SRC_ATOP with an opaque color paints every visible pixel of the chat drawable in
        // frontcolor and keeps the drawable's alpha.
        img.setColorFilter(new PorterDuffColorFilter(getColor(R.color.frontcolor), PorterDuff.Mode.SRC_ATOP));

    }
}
