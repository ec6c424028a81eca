/*
 * Loads an event's agenda from the server and shows it as horizontally swipeable pages, one per
 * date that has entries. onCreate shows a progress dialog, builds one touch listener that turns
 * horizontal drags into page flips, and starts the load when the device is online. The response is
 * filtered to one language, grouped by date in populateLayout, inflated on the callback thread and
 * attached to the flipper through runOnUiThread, after which the view jumps to today's page. Items
 * can post a star rating or a question, and each request turns an expired-session body into a
 * login prompt. The swipe handler and the jump share pageIndex and totalPages.
 */
package beldedor.solutions.teva.activities.modules;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.aurelhubert.simpleratingbar.SimpleRatingBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.components.DecentViewFlipper;
import beldedor.solutions.teva.model.Agenda;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaActivity extends AppCompatActivity {



    /**
     * One-based position of the page on screen. The swipe handler keeps it between 1 and
     * totalPages, and the jump to today raises it once per showNext, so it tracks the flipper's
     * displayed child.
     */
    private int pageIndex = 1;
    /**
     * X values come from getX, which is relative to the touched view, while Y values come from
     * getRawY, which is in screen coordinates. The release decision reads the raw Y of the final
     * event, not endY.
     */
    private float startX, startY, endX, endY;
    /**
     * Assigned inside the OkHttp callback, so it is written on a background thread.
     */
    private ArrayList<Agenda> listAgenda;
    /**
     * Progress dialog opened in onCreate. Whichever path ends the agenda load dismisses it, so it
     * must exist before the request is sent.
     */
    private Dialog dialog;
    private DecentViewFlipper vFlipper;
    /**
     * Number of dates that have at least one entry. It is zero until populateLayout runs, so both
     * page bounds fail and swipes before the load do nothing.
     */
    private int totalPages;
    private ActionBar actionBar;
    /**
     * Today's date from Utils.getFecha. It is matched to page dates by case-insensitive string
     * equality, so both must use the same text format.
     */
    private String fechaDeHoy;
    private Almacen almacen;
    /**
     * Header date of each page, in page order, so position i here is child i of the flipper.
     */
    private ArrayList<String> numberOfDays;
    /**
     * 999 marks that no page matches today. Otherwise it holds the position of today's page.
     */
    private int index = 999;
    private Dialog customDialog;
    /**
     * Shared client for the rating and question posts. The agenda load builds its own client.
     */
    private OkHttpClient cliente;
    /**
     * One listener shared by the flipper, each page list and some item text views, so a drag that
     * starts anywhere on a page can flip it.
     */
    private View.OnTouchListener parentListener;
    private RelativeLayout rl;
    /**
     * Reassigned for every page. Closures capture the local copy lista instead, so items posted
     * later still land on their own page.
     */
    private LinearLayout ll;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_layout);
        // Must run before obtenerAgenda, because every outcome of the load dismisses the dialog
        // field.
        ShowDialog();

        vFlipper = (DecentViewFlipper) findViewById(R.id.vflipper);
        rl = (RelativeLayout) findViewById(R.id.rl);
        // The Application object holds the session token, the current event and the theme color
        // used throughout.
        almacen = (Almacen)getApplication();
        cliente = new OkHttpClient();

        // The listener returns true for every event, so it consumes touches on the views it is
        // attached to. Taps have to be passed back through performClick.
        parentListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // startX and endX are reset together, so a tap with no move has a zero
                        // delta and takes the tap branch on release.
                        startX = endX = event.getX();
                        startY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        endX = event.getX();
                        endY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A negative startX - endX means the finger moved right, which shows the
                        // previous page. Example: start 100, end 180 gives -80, so moveX is 80. If
                        // the vertical travel is under 80 and 80 > 30, the page goes back.
                        if ((startX - endX) < 0)// Swipe from left to right
                        {
                            float moveX = Math.abs(startX - endX);
                            float moveY = Math.abs(event.getRawY() - startY);
                            if (moveY < 0) {
                                moveY = Math.abs(event.getRawY() - startY);
                            }
                            // Horizontal travel must beat vertical travel and exceed 30 px, so a
                            // vertical scroll through a long list does not flip the page.
                            if (moveX > moveY) {
                                if (moveX > 30) {
                                    // Keeps pageIndex from going below the first page.
                                    if (pageIndex > 1)
                                    {
                                        pageIndex--;
                                        // The animations are set before every flip because the
                                        // slide direction depends on the swipe direction.
                                        vFlipper.setInAnimation(AgendaActivity.this, R.anim.transition_in_right);
                                        vFlipper.setOutAnimation(AgendaActivity.this, R.anim.transition_out_right);
                                        vFlipper.showPrevious();
                                    }
                                }
                            }
                        } else if (startX - endX >= 0 && startX - endX <30)
                        {
                            // A leftward or zero move under 30 px counts as a tap. performClick
                            // hands it to the view's own click listener, such as the location
                            // link, since this listener consumed the event.
                            view.performClick();
                        } else {
                            // What remains is a leftward drag of at least 30 px, which shows the
                            // next page. Example: start 300, end 200 gives moveX 100. With
                            // vertical travel under 100 and pageIndex below totalPages, the page
                            // advances.
                            float moveX = Math.abs(startX - endX);
                            float moveY = Math.abs(event.getRawY() - startY);
                            if (moveY < 0) {
                                moveY = Math.abs(event.getRawY() - startY);
                            }
                            if (moveX > moveY) {
                                if (moveX > 30) {
                                    // Keeps pageIndex from going past the last page.
                                    if (pageIndex < totalPages) {
                                        pageIndex++;
                                        vFlipper.setInAnimation(AgendaActivity.this, R.anim.transition_in_left);
                                        vFlipper.setOutAnimation(AgendaActivity.this, R.anim.transition_out_left);
                                        vFlipper.showNext();
                                    }
                                }
                            }
                        }
                        break;
                    // Cancel arrives when an ancestor takes over the gesture. Here the threshold
                    // drops to 15 px, and there is no tap case.
                    case MotionEvent.ACTION_CANCEL:
                        if ((startX - endX) < 0)// Swipe from left to right
                        {
                            float moveX = Math.abs(startX - endX);
                            float moveY = Math.abs(event.getRawY() - startY);
                            if (moveY < 0) {
                                moveY = Math.abs(event.getRawY() - startY);
                            }
                            if (moveX > moveY) {
                                // Only 15 px of rightward travel is needed here, against 30 px on
                                // release.
                                if (moveX > 15) {
                                    if (pageIndex > 1)
                                    {
                                        pageIndex--;
                                        vFlipper.setInAnimation(AgendaActivity.this, R.anim.transition_in_right);
                                        vFlipper.setOutAnimation(AgendaActivity.this, R.anim.transition_out_right);
                                        vFlipper.showPrevious();
                                    }
                                }
                            }
                        } else {
                            // Leftward or zero moves end here. A zero move gives moveX 0, which
                            // fails the 15 px test, so nothing flips.
                            float moveX = Math.abs(startX - endX);
                            float moveY = Math.abs(event.getRawY() - startY);
                            if (moveY < 0) {
                                moveY = Math.abs(event.getRawY() - startY);
                            }
                            if (moveX > moveY) {
                                if (moveX > 15) {
                                    if (pageIndex < totalPages) {
                                        pageIndex++;
                                        vFlipper.setInAnimation(AgendaActivity.this, R.anim.transition_in_left);
                                        vFlipper.setOutAnimation(AgendaActivity.this, R.anim.transition_out_left);
                                        vFlipper.showNext();
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        };

        // Without a connection no request is sent, and a closing alert is shown instead.
        if (Utils.isInternetAvailable(this))
        {
            obtenerAgenda();
        }
        else
        {
            Utils.ShowAlertDialogClose(getString(R.string.nointernet), AgendaActivity.this, this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // parseColor throws IllegalArgumentException if the stored theme color is not a color
        // string it understands. The same color is parsed for many views below.
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.planning));
        ImageView flecha = (ImageView) toolbar.findViewById(R.id.flecha);
        // The custom back arrow closes the screen.
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        // The default title is hidden because the layout's own TextView shows the title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();
    }

    /**
     * Builds a modal progress dialog from a layout and stores it in dialog, so the load callbacks
     * can close it. It overloads the question dialog method below.
     */
    private void ShowDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progressdialog);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends a GET with token and event id headers. OkHttp runs the callbacks on a background
     * thread, so each UI change goes through runOnUiThread.
     */
    private void obtenerAgenda()
    {
        //Instanciar cliente
        OkHttpClient cliente2 = new OkHttpClient();

        // The URL comes from a string resource. HttpUrl.parse returns null if the text is not a
        // valid http or https URL.
        String url = HttpUrl.parse(getString(R.string.obteneragenda))
                .newBuilder()
                .build()
                .toString();

        // eid is the id of the event currently held in Almacen.
        Request peticion = new Request.Builder().addHeader("token",almacen.getToken()).addHeader("eid",String.valueOf(almacen.getEvento().getId()))
                .url(url)
                .build();

        cliente2.newCall(peticion).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Jorge", "onFailure");
                // A network failure or timeout ends the load: the progress dialog closes and a
                // closing error alert is shown.
                if (dialog.isShowing()) dialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                Log.i("Jorge", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("Jorge", "succesful");
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    final String myResponse = response.body().string();
                    // Parsing, and populateLayout after it, run on this callback thread. Only the
                    // view attachments are posted to the UI thread.
                    listAgenda = getAgendaFromJSON(myResponse);
                    Log.i("Jorge", "Respuesta: " + myResponse);

                    // The list is empty when no entry matches the chosen language. It is also
                    // empty when the JSON fails before the first entry is added.
                    if (listAgenda.size() > 0)
                    {
                        populateLayout(listAgenda);
                    }

                    else
                    {
                        // setContentView discards the old views, so the toolbar of the empty
                        // layout is found and set up again here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Si no hay ninguna agenda, mostrar mensaje
                                setContentView(R.layout.emptytravels);

                                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
                                toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
                                TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
                                title.setText(getString(R.string.planning));
                                ImageView flecha = (ImageView) toolbar.findViewById(R.id.flecha);
                                flecha.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                });
                                setSupportActionBar(toolbar);
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                actionBar = getSupportActionBar();
                                if (dialog.isShowing())
                                {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                } else {
                    // For a non-2xx reply, the body is read for logging and for the session check.
                    final String myResponse = response.body().string();
                    Log.i("Jorge", "No succesful :( " + myResponse);
                    if (dialog.isShowing()) dialog.dismiss();
                    // A body that contains the expired-session text gets the login dialog. Any
                    // other error gets the closing alert.
                    if (myResponse.contains(getString(R.string.sessionexpired)))
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(AgendaActivity.this, AgendaActivity.this);
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Groups entries by the date list carried in the first entry and builds one page per date that
     * has entries. It then jumps to today. Example: dates [A,B,C] with entries only on A and C
     * give two pages, totalPages 2 and numberOfDays [A,C].
     */
    private void populateLayout(ArrayList<Agenda> agendas)
    {
        if (agendas.size() > 0)
        {
            //Para cada dia hay un arraylist de agendas
            ArrayList<ArrayList<Agenda>> tiemposModificados = new ArrayList<ArrayList<Agenda>>();
            final LayoutInflater inflater = LayoutInflater.from(AgendaActivity.this);
            //Vamos a agrupar las agendas por fecha
            for (int i = 0; i < agendas.get(0).getDates().size() ; i++)
            {
                //Usaremos este arraylist para meter las agendas de una fecha concreta
                ArrayList<Agenda> viajeTemp = new ArrayList<Agenda>();
                // Page order follows the server's dates array, not the order of the entries. An
                // entry whose date is not in that array gets no page.
                String fecha = agendas.get(0).getDates().get(i);
                for (int j = 0; j < agendas.size(); j++)
                {
                    Agenda agenda = agendas.get(j);
                    // Dates are compared as exact strings, with no date parsing.
                    if (agenda.getDate().equals(fecha))
                    {
                        viajeTemp.add(agenda);
                    }
                }
                // A date without entries in the chosen language gets no page.
                if (viajeTemp.size() > 0) tiemposModificados.add(viajeTemp);
            }
            totalPages = tiemposModificados.size();
            //Vamos a sacar el numero de dias en el que hay eventos, y la fecha
            numberOfDays = new ArrayList<String>();
            for (int i = 0; i < tiemposModificados.size(); i++)
            {
                // Each page takes its header date from its first entry.
                numberOfDays.add(tiemposModificados.get(i).get(0).getDate());
            }
            for (int i = 0; i < tiemposModificados.size(); i++)
            {
                ArrayList<Agenda> agendaTemp = tiemposModificados.get(i);
                // Inflated without a parent. The page is attached later by vFlipper.addView on the
                // UI thread.
                final View pagina = inflater.inflate(R.layout.agenda_page, null);
                ll = (LinearLayout) pagina.findViewById(R.id.ll);
                //Lista de esta página, para que los elementos no acaben en otra
                final LinearLayout lista = ll;
                TextView date = (TextView) pagina.findViewById(R.id.date);
                TextView eventname = (TextView) pagina.findViewById(R.id.eventname);
                ImageView line = (ImageView) pagina.findViewById(R.id.line);
                line.setBackgroundColor(Color.parseColor(almacen.getColor()));
                for (int j = 0; j < agendaTemp.size(); j++)
                {
                    final Agenda agenda = agendaTemp.get(j);
                    // The header is overwritten for each entry, so the last entry's values stay.
                    // All entries on a page share the date.
                    date.setText(agendaTemp.get(j).getDate());
                    eventname.setText(agendaTemp.get(j).getEventName());
                    final View item = inflater.inflate(R.layout.agenda_item_new, null);
                    TextView timein = (TextView) item.findViewById(R.id.timein);
                    timein.setTextColor(Color.parseColor(almacen.getColor()));
                    TextView timeout = (TextView) item.findViewById(R.id.timeout);
                    timeout.setTextColor(Color.parseColor(almacen.getColor()));
                    TextView eventtitle = (TextView) item.findViewById(R.id.eventtitle);
                    eventtitle.setTextColor(Color.parseColor(almacen.getColor()));
                    TextView location = (TextView) item.findViewById(R.id.location);
                    location.setTextColor(Color.parseColor(almacen.getColor()));
                    JustifiedTextView eventsubtitle = (JustifiedTextView) item.findViewById(R.id.eventsubtitle);
                    eventsubtitle.setTextColor(Color.parseColor(almacen.getColor()));
                    final SimpleRatingBar ratingBar = (SimpleRatingBar) item.findViewById(R.id.ratingbar);
                    final ImageView user = (ImageView) item.findViewById(R.id.imagen);
                    final TextView speaker = (TextView) item.findViewById(R.id.speaker);
                    speaker.setTextColor(Color.parseColor(almacen.getColor()));
                    final TextView speakersubtitle = (TextView) item.findViewById(R.id.speakersubtitle);
                    speakersubtitle.setTextColor(Color.parseColor(almacen.getColor()));
                    final Button askButton = (Button) item.findViewById(R.id.askbutton);
                    // The ask button's background must be a GradientDrawable for this cast to
                    // succeed. Its fill takes the theme color.
                    GradientDrawable drawable = (GradientDrawable) askButton.getBackground();
                    drawable.setColor(Color.parseColor(almacen.getColor()));

                    ImageView arrow = (ImageView) item.findViewById(R.id.arrow);
                    // Start and end show as HH:mm. They are empty if the timestamp does not parse.
                    timein.setText(obtenerHora(agenda.getStartDate()));
                    timeout.setText(obtenerHora(agenda.getEndDate()));
                    eventtitle.setText(agenda.getTitle());
                    location.setText(agenda.getLocationName());
                    // Swipes that start on the location or description text still reach the shared
                    // listener. A tap on the location is passed on to its click listener through
                    // performClick.
                    location.setOnTouchListener(parentListener);
                    // org.json's getString turns a JSON null into the text "null", which is why
                    // the literal is tested.
                    if (!agenda.getDescription().equalsIgnoreCase("null"))
                    {
                        eventsubtitle.setText(agenda.getDescription());
                        eventsubtitle.setOnTouchListener(parentListener);
                    }
                    // "null" or empty shows zero stars. Any other value must be an integer string,
                    // for example "4" gives four stars. Otherwise parseInt throws
                    // NumberFormatException.
                    if (agenda.getRating().equals("null") || agenda.getRating().equals("") || agenda.getRating() == null)
                    {
                        ratingBar.setRating(0);
                    }
                    else
                    {
                        ratingBar.setRating(Integer.parseInt(agenda.getRating()));
                    }
                    // The parser sets 0 when the id is blank, and 0 here means no link to the
                    // location detail screen.
                    if (agenda.getLocationId() != 0)
                    {
                        location.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent abrirlocation = new Intent(AgendaActivity.this, LocationDetailActivity.class);
                                abrirlocation.putExtra("locationId", agenda.getLocationId());
                                startActivity(abrirlocation);
                            }
                        });
                    }
                    // A star change updates the bar at once. It then posts aid, rate and token as
                    // a multipart form, with the token also sent as a header. A failed post does
                    // not reset the stars.
                    ratingBar.setListener(new SimpleRatingBar.SimpleRatingBarListener() {
                        @Override
                        public void onValueChanged(int rating) {
                            Log.i("Jorge", "Enviamos rating: " + rating);
                            Log.i("Jorge", "rating: " + rating);
                            ratingBar.setRating(rating);
                            String url = HttpUrl.parse(getString(R.string.sendratingurl))
                                    .newBuilder()
                                    .build()
                                    .toString();
                            MultipartBody requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("aid", String.valueOf(agenda.getId()))
                                    .addFormDataPart("rate", String.valueOf(rating))
                                    .addFormDataPart("token", almacen.getToken())
                                    .build();
                            Request request = new Request.Builder().addHeader("token", almacen.getToken())
                                    .post(requestBody)
                                    .url(url)
                                    .build();
                            cliente.newCall(request).enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    Log.i("Jorge", "enviar rating, onFailure");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                                        }
                                    });
                                }
                                @Override
                                public void onResponse(Call call, Response response) throws IOException {
                                    Log.i("Jorge", "enviar rating, onResponse");
                                    if (response.isSuccessful()) {
                                        Log.i("Jorge", "Succesful");
                                        // On success the body is not read, so closing the response
                                        // frees the connection.
                                        response.close();
                                    } else {
                                        final String myResponse = response.body().string();
                                        Log.i("Jorge", "No succesful :( " + myResponse);
                                        // As for the agenda load, a body that contains the expired
                                        // message means the session has expired.
                                        if (myResponse.contains(getString(R.string.sessionexpired))) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.ShowAlertDialogLogin(AgendaActivity.this, AgendaActivity.this);
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    });
                    //Imagen del ponente: su foto o la inicial del apellido
                    if (agenda.getSpeakersName() != null && !agenda.getSpeakersName().equals("null"))
                    {
                        // A speaker without a photo gets a round badge with the first letter of
                        // the last name, or of the name when the last name is empty.
                        if (agenda.getSpeakersImage() != null && !agenda.getSpeakersImage().equals("null"))
                        {
                            // The speaker photo is loaded with a circle crop. Glide's into must
                            // run on the main thread, so the call is posted there.
                            final Uri uri = Uri.parse(agenda.getSpeakersImage());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.with(AgendaActivity.this).load(uri).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(user);
                                }
                            });
                        }
                        else
                        {
                            // Example: last name "Diaz" and name "Ana" give "D". An empty last
                            // name gives "A".
                            String letra = (agenda.getSpeakerLastName() + agenda.getSpeakersName()).substring(0, 1);
                            TextDrawable imagenTemp = TextDrawable.builder().buildRound(letra, Color.parseColor(almacen.getColor()));
                            user.setImageDrawable(imagenTemp);
                        }
                    }
                    // With no speaker name, both speaker lines are hidden. The company line is
                    // filled only when the company is present.
                    if (agenda.getSpeakersName() != null && !agenda.getSpeakersName().equals("null"))
                    {
                        speaker.setText(agenda.getSpeakersName());
                        if (agenda.getSpeakersCompany() != null && !agenda.getSpeakersCompany().equalsIgnoreCase("null"))
                        {
                            speakersubtitle.setText(agenda.getSpeakersCompany());
                        }
                    }
                    else
                    {
                        speaker.setVisibility(View.GONE);
                        speakersubtitle.setVisibility(View.GONE);
                    }
                    // Opens the question dialog for this entry's id.
                    askButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("Jorge", "Botón clickado para la id " + agenda.getId());
                            //Abrir dialog para hacer la pregunta
                            ShowDialog(agenda.getId());
                        }
                    });

                    // The questions flag comes from the top of the response and applies to the
                    // whole event, while the askView flag is per entry. The button stays visible
                    // only when both are true.
                    if (!agenda.isQuestions())
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                askButton.setVisibility(View.GONE);
                            }
                        });

                    }
                    else
                    {
                        if (!agenda.isShowButton())
                        {
                            askButton.setVisibility(View.GONE);
                        }
                    }
                    // Each entry's starsView flag decides whether its rating bar shows.
                    if (!agenda.isShowStars())
                    {
                        ratingBar.setVisibility(View.GONE);
                    }
                    ImageView separador = (ImageView) item.findViewById(R.id.separador);
                    separador.setBackgroundColor(Color.parseColor(almacen.getColor()));
                    Log.i("Jorge", "A pintar");
                    // Runnables posted from one thread run in order. So the items keep list order,
                    // and they are attached before the page's own addView, which is posted after
                    // them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lista.addView(item);
                            lista.setOnTouchListener(parentListener);
                        }
                    });
                }

                // The page joins the flipper after its items' runnables have been queued.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vFlipper.addView(pagina);
                        vFlipper.setOnTouchListener(parentListener);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }
        // Dismissed once every page has been built. Posted attachments may still be waiting in the
        // UI queue at this point.
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
        fechaDeHoy = Utils.getFecha();
        //Buscar la página del día de hoy
        if (numberOfDays.size() != 0)
        {
            // The loop does not stop at a match, so the last page whose date equals today wins. If
            // nothing matches, index stays 999.
            for (int i = 0; i < numberOfDays.size(); i++)
            {
                if (fechaDeHoy.equalsIgnoreCase(numberOfDays.get(i)))
                {
                    index = i;
                }
            }
        }
        // Position 0 is already on screen, so no jump is needed. Example: numberOfDays [A,B,C]
        // with today C gives index 2, which means two showNext calls and pageIndex 3.
        if (index != 999 && index != 0)
        {
            // This is posted after all page runnables, so the flipper already holds every page
            // when showNext runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < index; i++)
                    {
                        pageIndex++;
                        vFlipper.showNext();
                    }
                }
            });
        }
    }

    /**
     * Non-cancelable question dialog for entry aid. OK closes it and posts aid and the typed text,
     * empty text included, as a multipart form with the token header only. Cancel only closes it.
     */
    private void ShowDialog(final int aid)
    {
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.ask_question_layout);
        Button okButton = (Button) customDialog.findViewById(R.id.okbutton);
        Button cancelButton = (Button) customDialog.findViewById(R.id.cancelbutton);
        final EditText question = (EditText) customDialog.findViewById(R.id.question);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EditText is still readable after dismiss, so its text is taken below.
                customDialog.dismiss();
                String url = HttpUrl.parse(getString(R.string.sendquestionurl))
                        .newBuilder()
                        .build()
                        .toString();
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("aid", String.valueOf(aid))
                        .addFormDataPart("question",question.getText().toString())
                        .build();
                Request request = new Request.Builder().addHeader("token",almacen.getToken())
                        .post(requestBody)
                        .url(url)
                        .build();
                cliente.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i("Jorge", "Pregunta enviada, onFailure");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i("Jorge", "Pregunta enviada, onResponse");
                        if (response.isSuccessful()) {
                            Log.i("Jorge", "Succesful");
                            // Success closes the unread response and confirms with a long toast.
                            response.close();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AgendaActivity.this, getString(R.string.questionsent), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            final String myResponse = response.body().string();
                            Log.i("Jorge", "No succesful :( " + myResponse);
                            // Same session check as the other requests: expired-session text leads
                            // to login, anything else to the closing alert.
                            if (myResponse.contains(getString(R.string.sessionexpired))) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.ShowAlertDialogLogin(AgendaActivity.this, AgendaActivity.this);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), AgendaActivity.this, AgendaActivity.this);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Parses a timestamp in yyyy-MM-dd HH:mm:ss.SSSSSS form, using the default time zone, and
     * returns hour and minute zero-padded. Example: a time part of 09:05:00.000000 gives "09:05".
     * On a ParseException the result is an empty string.
     */
    private String obtenerHora(String fecha)
    {
        String salida="";
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        Calendar calendar = GregorianCalendar.getInstance();
        try {
            calendar.setTime(parser.parse(fecha));
            String salidaHoras = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
            String salidaMinutos = String.valueOf(calendar.get(Calendar.MINUTE));
            salida = hourMinuteZero(Integer.valueOf(salidaHoras), Integer.valueOf(salidaMinutos));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return salida;
    }
    /**
     * Pads each part to two digits. Example: (9, 5) gives "09:05", and (14, 30) gives "14:30".
     */
    public static String hourMinuteZero(int hour, int minute) {
        String cadhora;
        String cadminuto;

        if (hour >= 10) {
            cadhora = Integer.toString(hour);
        } else {
            cadhora = String.format("0%s", Integer.toString(hour));
        }
        if (minute >= 10) {
            cadminuto = Integer.toString(minute);
        } else {
            cadminuto = String.format("0%s", Integer.toString(minute));
        }

        return  cadhora + ":" + cadminuto;
    }


    /**
     * Reads the top-level "data" array into Agenda objects, keeping only entries in one language.
     * It copies the top-level dates, event name and questions flag into each kept entry. getString
     * and getInt throw on a missing key. On a JSONException, the entries built so far are
     * returned.
     */
    private ArrayList<Agenda> getAgendaFromJSON (String response)
    {
        JSONObject json;
        ArrayList<Agenda> agendas = new ArrayList<>();
        try {
            json = new JSONObject(response);
            JSONArray jArray = json.getJSONArray("data");
            Locale current = getResources().getConfiguration().locale;
            Log.i("Jorge", "Habemus locale");
            // The language code of the current locale, compared with each entry's "language"
            // field.
            String idioma = current.getLanguage();
            String lenguajePred = getString(R.string.defaultlanguage);
            boolean idiomaEncontrado = false;

            // idiomaEncontrado becomes true when at least one entry's "language" equals the device
            // language.
            for(int i = 0; i < jArray.length(); i++) {
                String l = jArray.getJSONObject(i).getString("language");
                if (l.equals(idioma))
                {
                    idiomaEncontrado = true;
                }
            }
            // If no entry matches the device language, every entry in the default language from
            // resources is kept. Example: device "fr" with entries only in "es" and "en" uses the
            // default.
            if (!idiomaEncontrado)
            {
                idioma = lenguajePred;
            }
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj =jArray.getJSONObject(i);
                if (obj.getString("language").equals(idioma))
                {
                    Agenda agenda = new Agenda();
                    agenda.setId(obj.getInt("id"));
                    agenda.setEventId(obj.getInt("eid"));
                    agenda.setLanguage(obj.getString("language"));
                    agenda.setTitle(obj.getString("title"));
                    agenda.setDescription(obj.getString("description"));
                    agenda.setLocation(obj.getString("location"));
                    agenda.setDate(obj.getString("date"));
                    JSONObject objInstance = obj.getJSONObject("start");
                    agenda.setStartDate(objInstance.getString("date"));
                    agenda.setStartDateTimezoneType(objInstance.getInt("timezone_type"));
                    agenda.setStartDateTimeZone(objInstance.getString("timezone"));
                    objInstance = obj.getJSONObject("end");
                    agenda.setEndDate(objInstance.getString("date"));
                    agenda.setEndDateTimezoneType(objInstance.getInt("timezone_type"));
                    agenda.setEndDateTimezone(objInstance.getString("timezone"));
                    agenda.setButtonName(obj.getString("buttonname"));
                    agenda.setButtonUrl(obj.getString("buttonurl"));
                    agenda.setSpeakersId(obj.getString("speakersId"));
                    agenda.setSpeakersName(obj.getString("speakersName"));
                    agenda.setSpeakerLastName(obj.getString("speakersLastName"));
                    agenda.setSpeakersCompany(obj.getString("speakersCompany"));
                    agenda.setRating(obj.getString("rating"));
                    agenda.setComments(obj.getString("comments"));
                    agenda.setSpeakersImage(obj.getString("speakersImage"));
                    agenda.setLocationImage(obj.getString("locationImage"));
                    // A blank or "null" locationName falls back to the "location" text. Without
                    // the key, the name is not set here.
                    if (obj.has("locationName"))
                    {
                        if (obj.getString("locationName") != null && !obj.getString("locationName").equalsIgnoreCase("") && !obj.getString("locationName").equalsIgnoreCase("null"))
                        {
                            agenda.setLocationName(obj.getString("locationName"));
                        }
                        else
                        {
                            agenda.setLocationName(obj.getString("location"));
                        }
                    }
                    if (obj.has("locationId"))
                    {
                        // getInt below needs a numeric value. A blank or "null" id becomes 0,
                        // which hides the location link.
                        if (obj.getString("locationId") != null && !obj.getString("locationId").equalsIgnoreCase("") && !obj.getString("locationId").equalsIgnoreCase("null"))
                        {
                            agenda.setLocationId(obj.getInt("locationId"));
                        }
                        else
                        {
                            agenda.setLocationId(0);
                        }
                    }


                    // dates, evento and questions sit at the top level and are repeated in every
                    // entry. populateLayout reads the date list from the first entry.
                    JSONArray jsonArray = json.getJSONArray("dates");
                    ArrayList<String> dates = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++)
                    {
                        dates.add(jsonArray.getString(j));
                    }
                    agenda.setDates(dates);
                    agenda.setEventName(json.getString("evento"));

                    agenda.setQuestions(json.getBoolean("questions"));
                    agenda.setShowButton(obj.getBoolean("askView"));
                    agenda.setShowStars(obj.getBoolean("starsView"));

                    agendas.add(agenda);
                }
            }
        } catch (JSONException e) {
            // The error is only printed, and the partly filled list is returned.
            e.printStackTrace();
        }

        return agendas;
    }

    /**
     * The up action closes the screen, then the superclass handles the rest.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
