/*
 * Runs the startup sequence: it applies the saved or device language, shows a progress dialog and
 * asks the server about the event ids listed in the events resource array. Each step is an
 * asynchronous OkHttp call whose callback starts the next one. The first reply fills the register
 * data in Almacen. When a username is saved, the code waits for the OneSignal player id and posts
 * a login, and a successful login then fetches the event list. The fetched events are filtered by
 * resource id and active status, and the result picks EventActivity, EventListActivity or
 * MainActivity; state passes between callbacks through the activity's fields and the Almacen
 * object.
 */
package beldedor.solutions.teva.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.onesignal.OneSignal;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.Evento;
import beldedor.solutions.teva.model.Register;
import beldedor.solutions.teva.model.User;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Application object cast from getApplication(); it receives the register data, session
     * values, current user, valid events and colours.
     */
    private Almacen almacen;
    /**
     * Event id strings from R.array.events; assigned in onCreate after GetEventsTokens starts, and
     * read only inside the event-list callback of DoLogin.
     */
    private String [] eventos;
    /**
     * Every event parsed from the event-list reply, before the filter by resource id and status.
     */
    private ArrayList<Evento> arrayEventos;
    /**
     * Session values taken from the login reply by parseJson and copied into almacen; token is
     * then sent as a header to fetch the events.
     */
    private String uid;
    private String token;
    private String refreshToken;
    /**
     * OneSignal user id captured in the idsAvailable callback just before DoLogin runs, then sent
     * as the playerId form field.
     */
    private String playerId;
    private String lang;
    /**
     * Progress dialog shown from onCreate; exit paths dismiss it only when it is still showing, so
     * repeated dismiss calls are harmless.
     */
    private Dialog dialog;
    private boolean recordado=false;
    /**
     * Created lazily by getLang; the splash callback opens the same "prefs" file again on its own.
     */
    private SharedPreferences prefs;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is resolved and passed to Utils.changeLang before the dialog and the title
        // are created.
        lang = getLang();
        Utils.changeLang(lang, this);

        ShowDialog();
        setTitle(getString(R.string.welcome));
        almacen = (Almacen)getApplication();
        // Starts the request chain and returns at once; the lines below run while the call is in
        // flight.
        GetEventsTokens();

        eventos = getResources().getStringArray(R.array.events);

        // Allow file:// URIs to be exposed on API 24+
        if(Build.VERSION.SDK_INT>=24) {
            try{
                // The method is looked up by reflection and invoked with a null receiver, as a
                // static call; any failure is only printed and startup goes on.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * A "lang" value saved in prefs wins over the device locale's language, which is only the
     * default; with nothing saved on an English device the result is "en".
     */
    private String getLang() {
        String idioma = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        if(prefs ==null) prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        return prefs.getString("lang", idioma);
    }

    /**
     * Expects an object with "meta" holding an int "count" and a "data" array of events; the count
     * value itself is discarded. If meta, count or data is missing, the outer catch is reached
     * before any event is read, so an empty list is returned.
     */
    private ArrayList<Evento> getEventosFromJson(JSONObject jsonObject) {
        //TODO: Chequear por null y si la clave no existe
        ArrayList<Evento> arrayEventos = new ArrayList<>();
        Evento e;
        JSONObject jsonData;
        JSONArray data;

        try {
            JSONObject jsonMeta = jsonObject.getJSONObject("meta");
            // Fails with JSONException when the count is missing
            jsonMeta.getInt("count");

            data = jsonObject.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                try {
                    jsonData = data.getJSONObject(i);
                    e = new Evento();
                    e.setName(jsonData.getString("name"));
                    e.setId(jsonData.getInt("id"));
                    e.setAddress(jsonData.getString("address"));
                    e.setDescripcion(jsonData.getString("description"));
                    e.setStartDate(jsonData.getString("start"));
                    e.setEndDate(jsonData.getString("end"));
                    e.setStatus(jsonData.getBoolean("status"));
                    e.setImageRoute(jsonData.getString("image"));
                    e.setLogo(jsonData.getString("logo"));
                    e.setColor(jsonData.getString("color"));
                    e.setBgColor(jsonData.getString("bgColor"));
                    e.setPrivateGallery(jsonData.getBoolean("privateGallery"));
                    e.setPrivateWall(jsonData.getBoolean("privateWall"));

                    arrayEventos.add(e);
                } catch (JSONException e1) {
                    // An event with a missing field is left out; the others are kept.
                    e1.printStackTrace();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.i("AppLog", "Antes de filtrar, tenemos "+ arrayEventos.size()+" eventos");
        return arrayEventos;
    }

    /**
     * Builds the dialog from the progressdialog layout and keeps it in the dialog field so every
     * callback can dismiss it.
     */
    private void ShowDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.progressdialog);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the configured event ids as a JSON array in the eventsArray header of a GET to
     * splashurl; for ids "3" and "7" the header is [{"id":"3"},{"id":"7"}]. Without a connection
     * no request is made and the no-internet alert is shown. The callbacks run on an OkHttp
     * thread, so alerts are posted through runOnUiThread.
     */
    private void GetEventsTokens() {
        String [] eventos = getResources().getStringArray(R.array.events);
        JSONObject jsonObject;

        JSONArray array = new JSONArray();
        for (int i=0; i<eventos.length; i++){
            jsonObject = new JSONObject();
            try {
                jsonObject.put("id", eventos[i]);
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (Utils.isInternetAvailable(this)){
            OkHttpClient cliente = new OkHttpClient();
            String requestUrl = HttpUrl.parse(getString(R.string.splashurl)).newBuilder().build().toString();
            Request req = new Request.Builder().addHeader("eventsArray", array.toString()).url(requestUrl).build();
            cliente.newCall(req).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("AppLog", "onFailure");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), SplashActivity.this, SplashActivity.this);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()){
                        String respuesta = response.body().string();
                        Log.i("AppLog", respuesta);
                        JSONObject jsonObject;
                        try {
                            // The reply's "data" array becomes the register list in almacen before
                            // the login decision is made.
                            jsonObject = new JSONObject(respuesta);
                            SaveToApplication(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // A non-empty saved username selects the auto-login path; the stored pass
                        // is hashed later, in DoLogin.
                        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                        final String username = prefs.getString("username", "");
                        final String pass = prefs.getString("pass", "");

                        if (!username.equals("")) {
                            // Login waits for OneSignal to report its ids, so playerId is set by
                            // the time DoLogin builds its form.
                            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                                @Override
                                public void idsAvailable(String userId, String registrationId) {
                                    Log.d("AppLog", "User:" + userId);

                                    playerId = userId;
                                    DoLogin(username, pass);
                                    if (registrationId != null) {
                                        Log.d("AppLog", "registrationId:" + registrationId);
                                    }
                                }
                            });

                        }else{
                            // No saved user: the dialog is closed and MainActivity replaces this
                            // screen.
                            if (dialog.isShowing()) dialog.dismiss();

                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }else {
                        // A non-2xx reply is closed without reading its body and reported with the
                        // request error alert.
                        response.close();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), SplashActivity.this, SplashActivity.this);
                            }
                        });
                    }
                }
            });

        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.ShowAlertDialogClose(getString(R.string.nointernet), SplashActivity.this, SplashActivity.this);
                }
            });
        }
    }

    /**
     * Returns the lowercase hex of the SHA-512 digest of pass's bytes in the platform default
     * charset, so 64 digest bytes become 128 characters.
     */
    private String encodeString(String pass) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] digest = md.digest(pass.getBytes());
        StringBuilder hexString = new StringBuilder();

        for (int i=0; i<digest.length; i++){
            // Masking to 0–255 and adding 0x100 always yields three hex digits, and the first is
            // dropped: byte -1 gives 0x1ff, "1ff", "ff"; byte 10 gives 0x10a, "10a", "0a".
            hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    /**
     * Reads uid, token and refresh_token from a login reply, stores them in the fields and in
     * almacen, then builds the User from the nested "user" object. The session values are stored
     * before the user is parsed, so a reply missing a user field keeps the token but sets no
     * current user. On any missing field the reply is read again for a "msg" string, which is
     * shown on the UI thread; without "msg" nothing is shown.
     */
    private void parseJson(String respuesta) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(respuesta);
            uid = jsonObject.getString("uid");
            token = jsonObject.getString("token");
            refreshToken = jsonObject.getString("refresh_token");

            almacen.setUid(uid);
            almacen.setToken(token);
            almacen.setRefreshToken(refreshToken);

            JSONObject jsonUser = jsonObject.getJSONObject("user");
            User user = new User();
            user.setEmail(jsonUser.getString("email"));
            user.setImageUrl(jsonUser.getString("imageUrl"));
            user.setUserName(jsonUser.getString("userName"));
            user.setFullUserName(jsonUser.getString("fullUserName"));
            user.setRole(jsonUser.getInt("role"));
            user.setQr(jsonUser.getString("qr"));
            user.setShare(jsonUser.getBoolean("share"));
            almacen.setCurrentUser(user);
        } catch (JSONException e) {
            e.printStackTrace();
            JSONObject jsonObject1;
            try {
                jsonObject1 = new JSONObject(respuesta);
                final String error = jsonObject1.getString("msg");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShowAlertDialog(error);
                    }
                });
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Posts a multipart form to loginurl with the username, the hex SHA-512 of the password, the
     * resource event ids as a JSON string array and the OneSignal playerId. A reply that contains
     * "no autorizado", whether it succeeded or not, leads to the bad-saved-user toast and
     * MainActivity. Any other successful reply is parsed and followed by the events request.
     */
    private void DoLogin(final String email, final String pass) {
        Log.i("AppLog", "Autologin. Email: "+email);


        // Declared final so the events request inside the login callback reuses the same client.
        final OkHttpClient cliente = new OkHttpClient();
        String requestUrl = HttpUrl.parse(getString(R.string.loginurl)).newBuilder().build().toString();
        Log.i("AppLog", "Player Id: "+ playerId);

        String [] events = getResources().getStringArray(R.array.events);
        // For ids "3" and "7" the events field is ["3","7"], an array of strings.
        String listaEvents =toJson(events);
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", email)
                .addFormDataPart("pass", encodeString(pass))
                .addFormDataPart("events", listaEvents)
                .addFormDataPart("playerId", playerId)
                .build();
        Request req = new Request.Builder().url(requestUrl).post(body).build();
        cliente.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (dialog!= null && dialog.isShowing()) dialog.dismiss();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SplashActivity.this, getString(R.string.httperror), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A failed login either falls back to MainActivity, when the body says "no
                // autorizado", or shows the closing request error alert.
                if (!response.isSuccessful()){

                    String respuesta = response.body().string();
                    Log.i("AppLog", respuesta);
                    if (dialog!= null && dialog.isShowing()) dialog.dismiss();

                    if (respuesta.contains("no autorizado")){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SplashActivity.this, getString(R.string.badsaveduser), Toast.LENGTH_LONG).show();
                            }
                        });
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();

                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), SplashActivity.this, SplashActivity.this);
                            }
                        });
                    }
                }else {
                    String respuesta = response.body().string();
                    Log.i("AppLog", respuesta);
                    if (!respuesta.contains("no autorizado")){
                        parseJson(respuesta);
                        // Without a token no session was opened; parseJson has shown the reply's message.
                        if (token == null) {
                            if (dialog!= null && dialog.isShowing()) dialog.dismiss();
                            return;
                        }

                        // The token from parseJson authorises the event-list request through the
                        // token header.
                        String requestUrl = HttpUrl.parse(getString(R.string.eventnumberurl)).newBuilder().build().toString();
                        Request req = new Request.Builder().addHeader("token", token).url(requestUrl).build();
                        cliente.newCall(req).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                if (dialog!= null && dialog.isShowing()) dialog.dismiss();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.ShowAlertDialogClose(getString(R.string.httperror), SplashActivity.this, SplashActivity.this);
                                    }
                                });
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (response.isSuccessful()){
                                    String respuesta = response.body().string();
                                    Log.i("AppLog", respuesta);
                                    if (dialog!= null && dialog.isShowing()) dialog.dismiss();

                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject(respuesta);
                                        // Parsing happens before the filter, so a malformed reply
                                        // ends in the catch below with the request error alert.
                                        arrayEventos = getEventosFromJson(jsonObject);

                                        // Keep the events listed in the resources whose status is active
                                        int id;
                                        // The outer loop follows the resource order and the inner
                                        // loop scans every fetched event, so validEvents keeps the
                                        // resource order and a repeated resource id adds its event
                                        // twice; with resources "3","7" and fetched active events
                                        // 7 and 5, only event 7 is kept.
                                        ArrayList<Evento> validEvents = new ArrayList<>();

                                        for (int i=0; i<eventos.length; i++){
                                            // Each resource entry is parsed with Integer.parseInt,
                                            // so it has to be a decimal integer string.
                                            id = Integer.parseInt(eventos[i]);

                                            for (int j=0; j<arrayEventos.size(); j++){
                                                if ( (arrayEventos.get(j).getId()==id) && ((arrayEventos.get(j).isStatus()))){
                                                    validEvents.add(arrayEventos.get(j));
                                                }
                                            }
                                        }
                                        // almacen is fetched again if it is null before the
                                        // filtered list is stored in it.
                                        if (almacen ==null) almacen = (Almacen)getApplication();
                                        almacen.setEventosValidos(validEvents);
                                        if (validEvents.size()>0){
                                            // Exactly one event opens it directly: its colours go
                                            // to almacen and its id travels as the idEvento extra,
                                            // so with event 7 kept EventActivity receives idEvento
                                            // 7.
                                            if (validEvents.size()==1){

                                                Intent intent = new Intent(SplashActivity.this, EventActivity.class);
                                                int idEvento = validEvents.get(0).getId();
                                                almacen.setColor(validEvents.get(0).getColor());
                                                almacen.setBgColor(validEvents.get(0).getBgColor());
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("idEvento", idEvento);
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                                finish();
                                            }else{
                                                // Several events open the list screen with no
                                                // extras; the list itself was already stored in
                                                // almacen.
                                                Intent intent = new Intent(SplashActivity.this, EventListActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        }else {
                                            // No configured event is active: the no-events alert
                                            // is shown and MainActivity is opened, all on the UI
                                            // thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.ShowAlertDialog(getString(R.string.noevents), SplashActivity.this);
                                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), SplashActivity.this, SplashActivity.this);
                                            }
                                        });
                                    }
                                }else {
                                    response.close();
                                    // The alert text joins the errorcode string with the HTTP
                                    // status, for example a 500 reply gives the errorcode text
                                    // followed by ": 500".
                                    if (dialog!= null && dialog.isShowing()) dialog.dismiss();

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShowAlertDialog(getString(R.string.errorcode)+": "+response.code());
                                        }
                                    });

                                }
                            }
                        });

                        // The dialog is dismissed right after the events request is queued, so it
                        // is already gone while that request runs and the guarded dismiss calls in
                        // its callbacks do nothing.
                        if (dialog!= null && dialog.isShowing()) dialog.dismiss();
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SplashActivity.this, getString(R.string.badsaveduser), Toast.LENGTH_LONG).show();
                            }
                        });
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
    }


    /**
     * Wraps the ids as a JSON array of strings; an empty resource array gives "[]".
     */
    private String toJson(String[] eventos){
        JSONArray jsonArray = new JSONArray(Arrays.asList(eventos));
        return  jsonArray.toString();
    }

    /**
     * Shows an alert with one OK button that only dismisses it; because it builds UI, callers on
     * OkHttp threads post it through runOnUiThread.
     */
    private void ShowAlertDialog(String alert){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alert);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Turns each "data" entry into a Register with id, token, picture route, register flag and
     * name. The list is stored even when parsing stops early: a missing "data" stores an empty
     * list, and a bad entry keeps the entries read before it but drops it and every later one.
     */
    private void SaveToApplication(JSONObject jsonObject){
        ArrayList<Register> list = new ArrayList<>();
        Register r;
        JSONObject object;
        try {
            JSONArray data = jsonObject.getJSONArray("data");
            for (int i=0; i<data.length(); i++){
                r = new Register();
                object = data.getJSONObject(i);

                r.setId(object.getInt("id"));
                r.setToken(object.getString("token"));
                r.setPictureRoute(object.getString("picture"));
                r.setRegister(object.getBoolean("register"));
                r.setName(object.getString("name"));
                list.add(r);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        almacen.setRegisterData(list);
    }
}
