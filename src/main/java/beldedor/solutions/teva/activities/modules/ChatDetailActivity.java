/*
 * Opens one chat from its intent extras: "idchat", which is 0 when absent, the speaker name for
 * the title, and an image URL loaded with Picasso. This activity and its chat id are recorded in
 * the shared Almacen, and nothing in this screen clears them when it closes.
 */
package beldedor.solutions.teva.activities.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;

/**
 * One chat: shows the other person's name and picture. The chat id is kept in almacen.
 */
public class ChatDetailActivity extends AppCompatActivity {

    private Almacen almacen;
    private ImageView imagen;
    private int idchat;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_detail_layout);

        almacen = (Almacen) getApplication();
        idchat = getIntent().getIntExtra("idchat", 0);
        // Both are set on every open, before any view work, so Almacen holds the screen and the
        // chat id of the chat opened most recently.
        almacen.setActivity(this);
        almacen.setIdChat(idchat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // Opened from a notification, no event may be chosen yet: the toolbar keeps the theme colour.
        if (almacen.getColor() != null) toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getIntent().getStringExtra("speakerName"));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        imagen = (ImageView) findViewById(R.id.chatimage);
        // Picasso loads the image off the UI thread and sets it into imagen when it is ready.
        Picasso.get().load(getIntent().getStringExtra("image")).into(imagen);
    }
}
