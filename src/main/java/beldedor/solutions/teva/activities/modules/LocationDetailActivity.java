/*
 * Shows a single location. onCreate reads the "locationId" extra, checks connectivity and sends an
 * asynchronous request whose headers carry the session token and that id. The reply is parsed on
 * the UI thread into a Location, which fills the image, title, address and description views and a
 * button that opens the address in a map app. Network failures, non-success replies and bad JSON
 * end in an alert that closes the screen. A reply containing the session-expired text shows the
 * login alert instead. The arrow, up navigation and back all clear Almacen's
 * locations-item-clicked flag before finishing.
 */
package beldedor.solutions.teva.activities.modules;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.Location;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationDetailActivity extends AppCompatActivity {

    private ImageView imagen;
    private TextView title;
    private TextView address;
    private TextView description;
    private Button button;
    /**
     * Set once from the launching intent; the request sends it as a header, not in the URL.
     */
    private int locationId;
    private Almacen almacen;
    private ActionBar actionBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_detail);

        almacen = (Almacen)getApplication();

        imagen = (ImageView)findViewById(R.id.imagen);
        title = (TextView)findViewById(R.id.title);
        address = (TextView)findViewById(R.id.address);
        description = (TextView)findViewById(R.id.description);
        button = (Button)findViewById(R.id.button);

        // This assumes the button's background is a GradientDrawable; its fill color comes from
        // the event color in Almacen.
        GradientDrawable shape = ((GradientDrawable)button.getBackground());

        shape.setColor(Color.parseColor(almacen.getEvento().getColor()));

        // getExtras() returns null when the intent has no extras, so the caller has to pass
        // "locationId"; getInt returns 0 when that key is missing.
        locationId = getIntent().getExtras().getInt("locationId");

        // The request starts before the toolbar is set up. Its reply arrives on a background
        // thread and is posted back with runOnUiThread, so it runs only after onCreate has
        // returned and these views exist.
        if (Utils.isInternetAvailable(this)) {
            obtenerLocation(locationId);
        }else{
            Utils.ShowAlertDialogClose(getString(R.string.nointernet),this,this);
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView toolbar_title = (TextView)toolbar.findViewById(R.id.toolbar_title);

        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);

        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is also reset in onSupportNavigateUp and onBackPressed, so it is false
                // after the screen closes by any of these three routes.
                almacen.setLocationsItemClicked(false);
                finish();
            }
        });


        toolbar_title.setText(getString(R.string.locationsdetails));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();


    }


    /**
     * Builds a GET request to the single-location endpoint named in string resources. The id and
     * token travel as headers, and the HttpUrl builder adds no query parameters. OkHttp runs the
     * callbacks on its own thread, so every branch moves to the UI thread before it touches views
     * or shows a dialog.
     */
    private void obtenerLocation(int locationId) {

        OkHttpClient okHttpClient = new OkHttpClient();
        HttpUrl.Builder httpBuider = HttpUrl.parse(getString(R.string.getonelocationsurl)).newBuilder();

        String URL = httpBuider.build().toString();

        okhttp3.Request request = new okhttp3.Request.Builder() //creando la request
                .addHeader("token", almacen.getToken())
                .addHeader("id", String.valueOf(locationId))
                .url(URL)
                .build();

        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.i("David", "onFailure");
                // Something went wrong
                LocationDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), LocationDetailActivity.this, LocationDetailActivity.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i("David", "onResponse");
                // isSuccessful is true for 2xx status codes. The body can be read only once, so it
                // is captured as a string here before it is handed to the UI thread.
                if (response.isSuccessful()) {
                    Log.i("David", "Succesful");
                    final String resp = response.body().string();
                    Log.i("David", "Response: " + resp);

                    LocationDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            createLayout(resp);
                        }
                    });

                } else {
                    String responString = response.body().string();
                    Log.i("David", "No succesful :( " + responString);
                    // A failed reply whose body contains the session-expired string shows the
                    // login alert. Any other failure shows the generic alert that closes the
                    // screen.
                    if (responString.contains(getString(R.string.sessionexpired))) {
                        LocationDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(LocationDetailActivity.this, LocationDetailActivity.this);
                            }
                        });

                    } else {
                        LocationDetailActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), LocationDetailActivity.this, LocationDetailActivity.this);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * Fills the views from the first element of "data". A JSONException is logged and shows the
     * alert that closes the screen, and nothing is rendered.
     */
    private void createLayout(String resp) {
        final Location location = new Location();

        try {
            final JSONObject jsonObject = new JSONObject(resp);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            // Only the first element of "data" is read. An empty array throws JSONException, which
            // ends in the closing alert.
            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
            location.setId(jsonObject1.getInt("id"));
            location.setEventId(jsonObject1.getInt("eid"));
            location.setType(jsonObject1.getString("type"));
            location.setName(jsonObject1.getString("name"));
            location.setDescription(jsonObject1.getString("description"));
            location.setAddress(jsonObject1.getString("address"));
            location.setImageUrl(jsonObject1.getString("image"));

        } catch (JSONException e) {
            e.printStackTrace();
            Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), LocationDetailActivity.this, LocationDetailActivity.this);
            return;
        }

        setTitle(location.getName());

        Uri imageUri = Uri.parse(location.getImageUrl());
        // Picasso loads the image asynchronously into the ImageView.
        Picasso.get().load(imageUri).into(imagen);

        title.setText(location.getName());
        title.setTextColor(Color.parseColor(almacen.getColor()));

        // A field that holds the literal text "null", in any case, is treated like a missing one,
        // so the view keeps the text from its layout.
        if (location.getAddress() != null && !location.getAddress().equalsIgnoreCase("null")) address.setText(location.getAddress());
        if (location.getDescription() != null && !location.getDescription().equalsIgnoreCase("null")) description.setText(location.getDescription());

        button.setText(getString(R.string.opengm));
        button.setTextSize(12);
        button.setTextColor(this.getColor(R.color.white));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try{
                // Parsing de la Direccion
                String parsedDir = location.getAddress().replace(" ","+");

                // A geo: URI asks any installed map app to search for the address. startActivity
                // throws ActivityNotFoundException when no app handles it, which leads to the
                // catch branch.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+parsedDir));
                    startActivity(intent);
                }catch (Exception e){

                    // After a toast, the same address is opened as an http maps query, which a
                    // browser can handle.
                    Toast.makeText(LocationDetailActivity.this,getString(R.string.nogooglemaps),Toast.LENGTH_LONG).show();

                    String parsedDir = location.getAddress().replace(" ","+");

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+parsedDir));
                    startActivity(intent);

                }

            }
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        // Clears the flag before finishing, as the arrow and back paths do.
        almacen.setLocationsItemClicked(false);
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        almacen.setLocationsItemClicked(false);
        // super.onBackPressed is not called; finish() alone closes the screen.
        finish();
    }


}
