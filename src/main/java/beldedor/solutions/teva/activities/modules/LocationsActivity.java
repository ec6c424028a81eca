/*
 * Lists an event's locations grouped by category. onCreate shows a progress dialog and, when
 * online, requests the current event's locations with the token and event id as headers.
 * getLocationsFromJSON turns the reply into Location objects and fills the categorias field,
 * keeping entries in the device language or the default language. createLayout sorts and
 * capitalizes the categories and adds each one as a colored header, followed by its matching
 * locations. An empty result swaps in the empty layout. Errors dismiss the dialog and show an
 * alert, or the login alert when the session has expired.
 */
package beldedor.solutions.teva.activities.modules;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.components.LocationsComponent;
import beldedor.solutions.teva.model.Location;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationsActivity extends AppCompatActivity {

    private Almacen almacen;
    private ActionBar actionBar;
    private LinearLayout ll;
    /**
     * Written by getLocationsFromJSON on the OkHttp callback thread; it holds only entries in the
     * chosen language.
     */
    private ArrayList<Location> locations;
    /**
     * Filled by getLocationsFromJSON, then sorted and capitalized in place by createLayout, so the
     * parse has to run first.
     */
    private ArrayList<String> categorias;
    /**
     * Progress dialog created by ShowDialog; each outcome of the request dismisses it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locations_layout);

        // The progress dialog is shown before the request. It is dismissed once the list or the
        // empty view has been built, or when an error alert is shown.
        ShowDialog();

        ll = (LinearLayout)findViewById(R.id.ll);

        almacen = (Almacen)getApplication();

        if (Utils.isInternetAvailable(this)) {
            getLocations();
        }else{
            // Offline, no request is made, so the dialog is dismissed here before the alert that
            // closes the screen.
            dialog.dismiss();
            Utils.ShowAlertDialogClose(getString(R.string.nointernet),this,this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);

        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        toolbar_title.setText(getString(R.string.locations));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();


    }

    /**
     * The dialog is kept in a field so that the list path, the empty path and the error paths can
     * dismiss it.
     */
    private void ShowDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progressdialog);
        dialog = builder.create();
        dialog.show();
    }


    /**
     * Uses the same request pattern as the detail screen, but the header is "eid" and carries the
     * current event's id from Almacen. The reply is parsed on the callback thread, and only view
     * work is posted to the UI thread.
     */
    private void getLocations() {

        OkHttpClient okHttpClient = new OkHttpClient();
        HttpUrl.Builder httpBuider = HttpUrl.parse(getString(R.string.getlocationsurl)).newBuilder();

        String URL = httpBuider.build().toString();

        okhttp3.Request request = new okhttp3.Request.Builder() //creando la request
                .addHeader("token", almacen.getToken())
                .addHeader("eid", String.valueOf(almacen.getEvento().getId()))
                .url(URL)
                .build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i("David", "onFailure");
                // Something went wrong
                LocationsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Utils.ShowAlertDialogClose(getString(R.string.httperror),LocationsActivity.this,LocationsActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("David", "onResponse");
                if (response.isSuccessful()) {
                    Log.i("David", "Succesful");
                    String respon = response.body().string();
                    Log.i("David", "Resp: " + respon);
                    // Parsing also refills categorias. A JSONException stops the parse early, so
                    // an error before any location is added gives an empty list and leads to the
                    // empty view below.
                    locations = getLocationsFromJSON(respon);

                    if (locations.size()>0){
                        // createLayout is called on the callback thread; it posts each addView
                        // through runOnUiThread itself.
                        createLayout(locations);
                    }else{
                        LocationsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replacing the content view drops the original toolbar, so the
                                // toolbar of the new layout is colored, titled and attached again,
                                // exactly as in onCreate.
                                setContentView(R.layout.emptytravels);

                                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
                                toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

                                TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

                                ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);

                                flecha.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                });


                                toolbar_title.setText(getString(R.string.locations));
                                setSupportActionBar(toolbar);
                                getSupportActionBar().setDisplayShowTitleEnabled(false);
                                actionBar = getSupportActionBar();

                                // The dialog is dismissed only if it is still showing.
                                if (dialog.isShowing()) dialog.dismiss();

                            }
                        });
                    }

                } else {
                    String responString = response.body().string();
                    Log.i("David", "No succesful :( " + responString);
                    // Session-expired text in a failed reply leads to the login alert; any other
                    // failure shows the error alert that closes the screen.
                    if (responString.contains(getString(R.string.sessionexpired))){
                        LocationsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Utils.ShowAlertDialogLogin(LocationsActivity.this, LocationsActivity.this);
                            }
                        });

                    }else {
                        LocationsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), LocationsActivity.this, LocationsActivity.this);
                            }
                        });
                    }
                }
            }
        });

    }


    /**
     * The layout follows the categorias field, not the argument. Categories are sorted ignoring
     * case, then capitalized, and each one gets a header followed by the locations whose type
     * matches it ignoring case. Locations whose type matches no category are not shown, and a
     * category listed twice gets two headers with the same rows. Example: ["hotel", "Airport"]
     * sorts to ["Airport", "hotel"] and becomes ["Airport", "Hotel"]; a location of type "HOTEL"
     * then lands under "Hotel".
     */
    private void createLayout(ArrayList<Location> locations) {

        Collections.sort(categorias, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                return s1.compareToIgnoreCase(s2);
            }
        });


        // Capitalizing after a case-insensitive sort leaves the order unchanged.
        for (int i = 0; i < categorias.size(); i++){
            categorias.set(i,getCapitalizedString(categorias.get(i)));
        }


        for (int i = 0; i < categorias.size(); i++){

            final TextView cat = new TextView(this);

            final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params2.topMargin = 10;
            cat.setPadding(20, 5, 0, 5);
            cat.setBackgroundColor(Color.parseColor(almacen.getColor()));
            cat.setText(categorias.get(i));
            cat.setTextColor(this.getColor(R.color.white));
            cat.setTextSize(18f);
            cat.setTypeface(cat.getTypeface(), Typeface.BOLD);

            // Views are built here but added through runOnUiThread. The posted runnables run in
            // the order they are posted, so headers and rows keep their sorted order in the
            // LinearLayout.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll.addView(cat,params2);
                }
            });

            for (int j = 0; j < locations.size(); j++){

                if (locations.get(j).getType().equalsIgnoreCase(categorias.get(i))){

                    final LocationsComponent locationsComponent = new LocationsComponent(this,locations.get(j),this,almacen);

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll.addView(locationsComponent);
                        }
                    });
                }

            }

        }

        if (dialog.isShowing()) dialog.dismiss();

    }


    /**
     * Lowercases the whole string and uppercases only its first character; for example, "hOTEL
     * rooms" becomes "Hotel rooms".
     */
    private String getCapitalizedString(String name) {

        name = name.toLowerCase();

        return name.substring(0,1).toUpperCase() + name.substring(1);
    }

    /**
     * Reads two arrays from the reply: "categoryTwo" holds category names and "data" holds
     * locations, and every entry is tagged with a "language" code. Entries whose language equals
     * the device locale's language are kept. An array with no such entry falls back, on its own,
     * to entries matching the default-language resource. For example, with locale "fr", only "es"
     * and "en" entries, and a default of "en", both lists take the "en" entries. On a
     * JSONException the stack trace is printed and whatever was collected so far is returned.
     */
    private ArrayList<Location> getLocationsFromJSON(String respon) {

        final Configuration configuration = this.getResources().getConfiguration();
        final Locale locale = configuration.locale;
        Log.i("David", "Habemus locale");
        String l = locale.getLanguage();
        String defLang = getString(R.string.defaultlanguage);

        ArrayList<Location> tmp = new ArrayList<>();

        // Reset on every parse, so a second call does not append to an earlier category list.
        categorias = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(respon);
            JSONArray data = jsonObject.getJSONArray("data");
            JSONArray categoryTwo = jsonObject.getJSONArray("categoryTwo");
            Boolean encontrado = false;
            Boolean encontrado2 = false;

            for (int i = 0; i < categoryTwo.length();i++){
                JSONObject jsonObject1 = categoryTwo.getJSONObject(i);

                if (jsonObject1.getString("language").equals(l)){
                    categorias.add(jsonObject1.getString("cat"));
                    encontrado = true;
                }
            }

            if (encontrado == false){
                JSONObject jsonObject1;
                for (int i = 0; i < categoryTwo.length();i++){
                    jsonObject1 = categoryTwo.getJSONObject(i);

                    if (jsonObject1.getString("language").equals(defLang)){
                        categorias.add(jsonObject1.getString("cat"));
                    }
                }
            }



            l = locale.getLanguage();

            JSONObject jsonObject1;
            Location location;

            // Each matching entry becomes a new Location; entries in other languages are skipped
            // without being read further.
            for (int i = 0; i < data.length(); i++){
                location = new Location();
                jsonObject1 = data.getJSONObject(i);

                if (jsonObject1.getString("language").equals(l)){
                    location.setId(jsonObject1.getInt("id"));
                    location.setAddress(jsonObject1.getString("address"));
                    location.setDescription(jsonObject1.getString("description"));
                    location.setEventId(jsonObject1.getInt("eid"));
                    location.setName(jsonObject1.getString("name"));
                    location.setType(jsonObject1.getString("type"));
                    location.setImageUrl(jsonObject1.getString("image"));
                    tmp.add(location);
                    encontrado2 = true;

                }
            }

            // Default Language
            if (encontrado2 == false){
                for (int i = 0; i < data.length(); i++){
                    location = new Location();
                    jsonObject1 = data.getJSONObject(i);

                    if (jsonObject1.getString("language").equals(defLang)){
                        location.setId(jsonObject1.getInt("id"));
                        location.setAddress(jsonObject1.getString("address"));
                        location.setDescription(jsonObject1.getString("description"));
                        location.setEventId(jsonObject1.getInt("eid"));
                        location.setName(jsonObject1.getString("name"));
                        location.setType(jsonObject1.getString("type"));
                        location.setImageUrl(jsonObject1.getString("image"));
                        tmp.add(location);
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tmp;

    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }



}
