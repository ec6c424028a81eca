/*
 * Shows the current event's provider map in a WebView and turns taps on the map into a provider
 * detail screen. onCreate finds the Almacen register entry whose name matches the event's name and
 * appends that entry's token to the map URL resource. It loads that URL with a custom client while
 * the shared Utils loading dialog is shown. When a page finishes, the client reads the '#'
 * fragment of the original URL. If the fragment names a provider, it starts
 * ProviderDetailsActivity with its id and name, then dismisses the dialog. On pause the chosen
 * language is applied again.
 */
package beldedor.solutions.teva.activities.modules;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

public class MapProvidersActivity extends AppCompatActivity {

    private Almacen almacen;
    private WebView webView;
    private ActionBar actionBar;
    private String url;
    /**
     * Stays "" when no register entry matches, and that is what the check below uses to skip
     * loading.
     */
    private String tokenEvento = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_providers_layout);

        almacen = (Almacen)getApplication();

        Utils.ShowDialog(this);

        // Names are compared ignoring case. The loop does not stop early, so if several entries
        // match, the last one wins.
        for (int i = 0; i < almacen.getRegisterData().size(); i++){
            if (almacen.getRegisterData().get(i).getName().equalsIgnoreCase(almacen.getEvento().getName())){
                tokenEvento = almacen.getRegisterData().get(i).getToken();
            }
        }

        url = getString(R.string.providersmapurl) + tokenEvento;

        Log.i("David", "URL del mapa: " + url);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);

        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {finish();
            }
        });


        toolbar_title.setText(getString(R.string.mapproviders));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();




        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setBuiltInZoomControls(true);
        // Without a matching token, no page is loaded and no client is installed, so the loading
        // dialog is closed here.
        if (!tokenEvento.equalsIgnoreCase("")){
            webView.setWebViewClient(new MyWebViewClient());
            webView.loadUrl(url);
        } else {
            Utils.DismissDialog();
        }

    }

    @Override
    public void onBackPressed() {
        finish();


        final Drawable icon = getResources().getDrawable(R.drawable.chat, getTheme());
        icon.setColorFilter(new PorterDuffColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_ATOP));

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();

        final Drawable icon = getResources().getDrawable(R.drawable.chat, getTheme());
        icon.setColorFilter(new PorterDuffColorFilter(getColor(R.color.white), PorterDuff.Mode.SRC_ATOP));

        return super.onSupportNavigateUp();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Applies the language stored in Almacen again on each pause.
        Utils.changeLang(almacen.getChosenLang(),this);
    }

    /**
     * shouldOverrideUrlLoading returns true, so navigations the page asks for are only logged and
     * never loaded by the WebView. onLoadResource does nothing.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("David", "URL: " + url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            Log.i("David", "onLoadResource: " + url);

            // The url argument is replaced by the view's original URL, the one first requested for
            // the current page, and the fragment is read from that.
            url = view.getOriginalUrl();

            Log.i("David","originalUrl: " + url);

            if (url != null){

                Log.i("David",url);

                // The fragment after '#' has the form "<providerId>-<Provider_Name>"
                if (url.contains("#")){

                    // Takes everything after the last '#'. For "...#12-Blue_Tents" that gives
                    // "12-Blue_Tents", so providerId is "12" and providerName is "Blue Tents".
                    String parsedUrl = url.substring(url.lastIndexOf("#")+1);

                    if(parsedUrl.equalsIgnoreCase("null") || parsedUrl.equalsIgnoreCase("")){
                        Log.i("David","Al else");
                    }else{

                        // The split is at the first '-', so a name may itself contain '-' but the
                        // id may not. Integer.parseInt below needs the id part to be digits.
                        String providerId = parsedUrl.substring(0,parsedUrl.indexOf("-"));
                        String providerName = parsedUrl.substring(parsedUrl.indexOf("-")+1).replace("_"," ");

                        Log.i("David","ProviderId: " + providerId);
                        Log.i("David","Name: " + providerName);

                        Intent intent = new Intent(MapProvidersActivity.this,ProviderDetailsActivity.class);
                        intent.putExtra("id", Integer.parseInt(providerId));
                        intent.putExtra("provider",providerName);
                        startActivity(intent);

                    }
                }


            }
            // Runs for every finished page, whether or not a provider was opened, and closes the
            // dialog shown in onCreate.
            Utils.DismissDialog();

        }
    }


}
