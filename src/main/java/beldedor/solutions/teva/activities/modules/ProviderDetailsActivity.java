/*
 * Detail screen of one provider. It logs the "id" extra, which is 0 when absent, and shows the
 * "provider" extra as the toolbar title over the event colour. The id is used only for the log
 * line, and the toolbar is the only view filled from code.
 */
package beldedor.solutions.teva.activities.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;

/**
 * Opened from the providers map with the chosen provider's id and name.
 */
public class ProviderDetailsActivity extends AppCompatActivity {

    private Almacen almacen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_details_layout);

        almacen = (Almacen) getApplication();
        Log.i("AppLog", "Provider: "+getIntent().getIntExtra("id", 0));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // There is no null check, so an event colour must already be in Almacen.
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        // A missing "provider" extra gives null, which TextView shows as a blank title.
        toolbar_title.setText(getIntent().getStringExtra("provider"));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }
}
