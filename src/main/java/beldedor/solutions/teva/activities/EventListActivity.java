/*
 * Shows every valid event from the shared Almacen as a plain text list and opens EventActivity for
 * the tapped one. The names list is built in the same order as eventos, so a list position indexes
 * both. The tap handler maps the position back to its Evento and passes only the id, which
 * EventActivity looks up again in the same Almacen list.
 */
package beldedor.solutions.teva.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.Evento;
import beldedor.solutions.teva.utils.Almacen;

import java.util.ArrayList;

/**
 * Lists the valid events by name when the user has more than one. A tap opens that event.
 */
public class EventListActivity extends AppCompatActivity {

    private Almacen almacen;
    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list_layout);

        almacen = (Almacen) getApplication();
        // Declared final so the anonymous click listener below can capture it.
        final ArrayList<Evento> eventos = almacen.getEventosValidos();

        // No event is chosen yet, so the toolbar keeps the theme color.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.events));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Position i in nombres is event i in eventos. For example, tapping the third row opens
        // eventos.get(2).
        ArrayList<String> nombres = new ArrayList<>();
        for (int i = 0; i < eventos.size(); i++){
            nombres.add(eventos.get(i).getName());
        }

        listView = (ListView) findViewById(R.id.eventlist);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Evento evento = eventos.get(position);
                Intent intent = new Intent(EventListActivity.this, EventActivity.class);
                // EventActivity reads this key with getInt, so the id must be stored as an int
                // under exactly "idEvento". This screen is not finished, so back from the event
                // returns here.
                Bundle bundle = new Bundle();
                bundle.putInt("idEvento", evento.getId());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
