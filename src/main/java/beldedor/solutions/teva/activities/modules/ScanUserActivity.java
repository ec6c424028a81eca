/*
 * Starts an external scanner through the zxing SCAN action as soon as the screen opens and shows
 * the text it returns. onCreate sets up the toolbar and sends the request. onActivityResult
 * receives the answer, matched by SCAN_REQUEST, and writes it to resultado. If no installed app
 * handles the action, a toast says so and resultado keeps its layout text.
 */
package beldedor.solutions.teva.activities.modules;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;

/**
 * Asks the device's QR scanner app for a code and shows the scanned text.
 */
public class ScanUserActivity extends AppCompatActivity {

    /**
     * Request code for the scan. It must be 0 or more, because startActivityForResult delivers no
     * result for a negative code.
     */
    private static final int SCAN_REQUEST = 0;
    private Almacen almacen;
    private TextView resultado;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_user_layout);

        almacen = (Almacen) getApplication();
        resultado = (TextView) findViewById(R.id.scanresult);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.scanuser));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        try {
            // Implicit intent by action name: any installed app that declares this action can
            // answer. If none does, ActivityNotFoundException is thrown and caught below.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            startActivityForResult(intent, SCAN_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.noscanner), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns RESULT_CANCELED and is ignored, leaving any earlier text in
        // place. data is read only on RESULT_OK, and "SCAN_RESULT" is the extra that carries the
        // decoded text.
        if (requestCode == SCAN_REQUEST && resultCode == RESULT_OK) {
            String contenido = data.getStringExtra("SCAN_RESULT");
            Log.i("AppLog", "Scan: "+contenido);
            resultado.setText(contenido);
        }
    }
}
