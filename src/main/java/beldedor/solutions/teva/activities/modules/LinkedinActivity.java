/*
 * Shows a web page inside the app. onCreate colors and titles the shared toolbar from the
 * application-wide Almacen state and makes the back arrow close the screen. It then loads the URL
 * held in Almacen into a WebView with JavaScript enabled. On pause, the language chosen in Almacen
 * is applied again through Utils.changeLang.
 */
package beldedor.solutions.teva.activities.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

public class LinkedinActivity extends AppCompatActivity {

    private ActionBar actionBar;
    private WebView webView;
    private Almacen almacen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);

        almacen = (Almacen) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);

        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();
            }
        });


        toolbar_title.setText(getString(R.string.linkedin));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();



        webView = (WebView)findViewById(R.id.webview);
        // A plain WebViewClient is installed so that links followed inside the page open in this
        // WebView instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(almacen.getLinkedinUrl());

    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs on every pause, so the locale stored in Almacen is restored each time this
        // screen goes to the background.
        Utils.changeLang(almacen.getChosenLang(),this);
    }
}
