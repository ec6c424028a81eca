/*
 * Opens one event chosen by id. It looks the event up among the valid events held by the shared
 * Almacen, copies the event's colours and logo and the LinkedIn URL into Almacen, and then themes
 * the toolbar and the module list. Last, it adds one button per module. All of this happens in
 * onCreate. addModule reads ll and the colour in Almacen, so the lookup and the toolbar setup must
 * come before the first addModule call. Only the questions and arrivals intents carry extras; the
 * other module intents carry none.
 */
package beldedor.solutions.teva.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.activities.modules.AgendaActivity;
import beldedor.solutions.teva.activities.modules.ArrivalsListActivity;
import beldedor.solutions.teva.activities.modules.LinkedinActivity;
import beldedor.solutions.teva.activities.modules.LocationsActivity;
import beldedor.solutions.teva.activities.modules.MapProvidersActivity;
import beldedor.solutions.teva.activities.modules.MyTravelActivity;
import beldedor.solutions.teva.activities.modules.QuestionsActivity;
import beldedor.solutions.teva.activities.modules.ScanCardActivity;
import beldedor.solutions.teva.model.Evento;
import beldedor.solutions.teva.utils.Almacen;

/**
 * Home of one event: stores the event in almacen for the module screens and shows one button
 * per module.
 */
public class EventActivity extends AppCompatActivity {

    private Almacen almacen;
    private Evento evento;
    private LinearLayout ll;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_layout);

        almacen = (Almacen) getApplication();
        // The id comes from the extras of the starting intent, where EventListActivity puts it
        // under "idEvento". getExtras() is used directly, so the intent must carry extras.
        int idEvento = getIntent().getExtras().getInt("idEvento");
        // Linear search with no break, so if two valid events share an id the later one wins. For
        // example, matches at positions 1 and 3 leave evento as the event at 3. A match is
        // expected, since evento is used below without a check.
        for (int i = 0; i < almacen.getEventosValidos().size(); i++){
            if (almacen.getEventosValidos().get(i).getId() == idEvento){
                evento = almacen.getEventosValidos().get(i);
            }
        }
        Log.i("AppLog", "Evento: "+idEvento);

        // These values are stored before any view reads them. The toolbar background, the list
        // background and every module button parse the colours from Almacen, not from evento.
        almacen.setEvento(evento);
        almacen.setColor(evento.getColor());
        almacen.setBgColor(evento.getBgColor());
        almacen.setUrlLogo(evento.getLogo());
        almacen.setLinkedinUrl(getString(R.string.linkedinurl));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // on anything else, so the event colour must be in that form.
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(evento.getName());
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The custom title view inside the toolbar shows the name. The default action-bar title is
        // switched off next so the name is not shown twice.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ll = (LinearLayout) findViewById(R.id.modulesll);
        ll.setBackgroundColor(Color.parseColor(almacen.getBgColor()));

        addModule(getString(R.string.planning), new Intent(this, AgendaActivity.class));
        addModule(getString(R.string.travels), new Intent(this, MyTravelActivity.class));
        addModule(getString(R.string.locations), new Intent(this, LocationsActivity.class));
        addModule(getString(R.string.mapproviders), new Intent(this, MapProvidersActivity.class));
        // The questions screen gets the event id as "tid" and the event name as "title".
        addModule(getString(R.string.modulequestions), new Intent(this, QuestionsActivity.class)
                .putExtra("tid", evento.getId()).putExtra("title", evento.getName()));
        // The arrivals screen gets a fixed terminal value and the content key "arrivals".
        addModule(getString(R.string.modulearrivals), new Intent(this, ArrivalsListActivity.class)
                .putExtra("terminal", "ALTTODO").putExtra("content", "arrivals"));
        addModule(getString(R.string.myaccount), new Intent(this, MyAccountActivity.class));
        addModule(getString(R.string.qr), new Intent(this, ScanCardActivity.class));
        addModule(getString(R.string.linkedin), new Intent(this, LinkedinActivity.class));
    }

    /**
     * Builds one full-width button in the event colour with a 16-pixel bottom margin and appends
     * it to ll, so buttons appear in call order. The intent is built once by the caller and reused
     * on every tap.
     */
    private void addModule(String texto, final Intent intent) {
        Button button = new Button(this);
        button.setText(texto);
        // Context.getColor(int) needs API level 23 or later.
        button.setTextColor(getColor(R.color.white));
        button.setBackgroundColor(Color.parseColor(almacen.getColor()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 16);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intent);
            }
        });
        ll.addView(button, params);
    }
}
