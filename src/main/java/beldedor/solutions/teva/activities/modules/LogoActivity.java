/*
 * Full-screen view of the current event's logo. It reads the colour and logo URL that
 * EventActivity stored in Almacen, so it must be opened after an event has been chosen. The
 * toolbar shows only the back arrow; no title text is set.
 */
package beldedor.solutions.teva.activities.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;

/**
 * Shows the event logo over the whole screen.
 */
public class LogoActivity extends AppCompatActivity {

    private Almacen almacen;
    private ImageView logo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_layout);

        almacen = (Almacen) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // There is no null check here, unlike in ChatDetailActivity, so an event colour must
        // already be in Almacen.
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        logo = (ImageView) findViewById(R.id.logo);
        // Picasso fetches the logo in the background and fills the view when it arrives.
        Picasso.get().load(almacen.getUrlLogo()).into(logo);
    }
}
