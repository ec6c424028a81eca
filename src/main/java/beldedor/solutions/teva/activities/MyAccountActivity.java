/*
 * Shows the signed-in user's account screen, where the user can change the password, toggle
 * contact sharing and replace the profile picture. onCreate reads the current user and theme
 * colors from the Almacen application object and wires up the views. Each action then becomes one
 * OkHttp multipart POST that carries the session token. A picture change goes through a chooser
 * dialog, a runtime permission check, the gallery or camera activity and onActivityResult, and
 * then enviarImagen uploads the bitmap as Base64. Network callbacks arrive off the main thread, so
 * every UI change they make is posted with runOnUiThread, and a session-expired reply opens the
 * login dialog instead of the generic error.
 */
package beldedor.solutions.teva.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.User;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MyAccountActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it, so
     * every permission result reaches the same handling.
     */
    private int PERMISSION_ALL = 1;
    /**
     * Order matters because onRequestPermissionsResult reads grantResults by index: 0 for write
     * storage, 1 for read storage and 2 for camera. The gallery path checks 0 and 1, and the
     * camera path checks all three.
     */
    private String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
    };
    private ImageView profileImage;
    private FloatingActionButton fab;
    private ActionBar actionBar;
    /**
     * Chooser dialog built by CrearDialog, kept as a field so the list listener and the permission
     * callback can both dismiss it.
     */
    private Dialog customDialog;
    /**
     * Chosen chooser item, 1 for gallery and 2 for camera. It is kept across the permission
     * request so onRequestPermissionsResult knows which action to resume, and it stays 0 until the
     * user first picks an item.
     */
    private int pos;
    private TextView nameTv, emailTv, oldPassTv, newPassTv, nameEt;
    private EditText oldPassEt, newPassEt;
    private Button acceptNewPass;
    private User user;
    private Almacen almacen;
    /**
     * Progress dialog created by ShowDialog before an upload and dismissed by the upload
     * callbacks.
     */
    private Dialog dialog;
    private Switch shareContactSwitch;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_account_layout);
        // The application object also stores the theme color, the current user, the session token
        // and the event data used throughout this screen.
        almacen = (Almacen) getApplication();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // The toolbar, the switch thumb and the floating button all take the same color string
        // from Almacen, parsed with Color.parseColor.
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));
        ((TextView)toolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.myaccount));
        ImageView flecha = (ImageView)toolbar.findViewById(R.id.flecha);
        flecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        actionBar = getSupportActionBar();
        profileImage = (ImageView) findViewById(R.id.profile_image);
        fab = (FloatingActionButton) findViewById(R.id.editimage);
        emailTv = (TextView) findViewById(R.id.emailtv);
        nameTv = (TextView) findViewById(R.id.nametv);
        oldPassTv = (TextView) findViewById(R.id.oldpass);
        newPassTv = (TextView) findViewById(R.id.newpass);
        nameEt = (TextView) findViewById(R.id.nameet);
        oldPassEt = (EditText) findViewById(R.id.oldpasset);
        newPassEt = (EditText) findViewById(R.id.newpasset);
        acceptNewPass = (Button) findViewById(R.id.acceptnewpass);
        shareContactSwitch= (Switch)findViewById(R.id.sharecontactswitch);
        shareContactSwitch.getThumbDrawable().setColorFilter(Color.parseColor(almacen.getColor()), PorterDuff.Mode.MULTIPLY);
        // setChecked runs before the listener is attached, so setting the initial share flag here
        // does not send a request.
        shareContactSwitch.setChecked(almacen.getCurrentUser().isShare());
        shareContactSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle posts to the server, but the request carries only the token, not
                // isChecked.
                sendChecked();
            }
        });
        // The password button stays hidden and disabled until both password fields contain text.
        acceptNewPass.setVisibility(View.INVISIBLE);
        acceptNewPass.setEnabled(false);

        newPassEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Both watchers run the same test, so the button appears whichever field is filled
                // last; neither watcher hides or disables it again.
                if(!newPassEt.getText().toString().equals("") && !oldPassEt.getText().toString().equals("")){
                    acceptNewPass.setVisibility(View.VISIBLE);
                    acceptNewPass.setEnabled(true);
                }
            }
        });

        oldPassEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!newPassEt.getText().toString().equals("") && !oldPassEt.getText().toString().equals("")){
                    acceptNewPass.setVisibility(View.VISIBLE);
                    acceptNewPass.setEnabled(true);
                }
            }
        });
        oldPassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping a label moves focus to its field and asks for the soft keyboard, so the
                // label works as a shortcut into the input.
                oldPassEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(oldPassEt, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        newPassTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPassEt.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(newPassEt, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        user = almacen.getCurrentUser();

        // The literal text "null" is handled the same as a null or empty email, leaving the
        // layout's default text in place.
        if(user.getEmail()!= null && !user.getEmail().equals("") && !user.getEmail().equals("null")){
            emailTv.setText(user.getEmail());
        }
        // With an image URL, Glide loads it into the view with a circular crop; otherwise a round
        // letter avatar is drawn.
        if(user.getImageUrl()!= null && !user.getImageUrl().equals("null")){
            Uri imageUri = Uri.parse(user.getImageUrl());
            Glide.with(this)
                    .load(imageUri)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(profileImage);

        }else{
            // The avatar letter is the first character of the user name, upper-cased: for example
            // "xyz" gives "X", drawn on the theme color.
            String ch = user.getUserName().substring(0,1).toUpperCase();
            TextDrawable myDrawable = TextDrawable.builder().buildRound(ch, Color.parseColor(almacen.getColor()));
            profileImage.setImageDrawable(myDrawable);
        }

        setTitle(getString(R.string.myaccount));
        // The name field shows the full name, while the avatar letter above comes from the short
        // user name.
        nameEt.setText(user.getFullUserName());
        acceptNewPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Marta", "Aceptamos el nuevo pass");
                // The raw text of both fields is passed, new password first and old second;
                // sendNewPass hashes each one before sending.
                String newpass = newPassEt.getText().toString();
                String oldpass = oldPassEt.getText().toString();
                sendNewPass(newpass, oldpass);
            }
        });


        // Tapping the picture and tapping the floating button both open the same chooser dialog.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Marta", "Pulsamos en la imagen. Mostramos el diálogo para o bien mostrar la " +
                        "galería, o hacer foto y enviarla");
                CrearDialog();


            }

        });

        fab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(almacen.getColor())));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Marta", "Pulsamos en la imagen. Mostramos el diálogo para o bien mostrar la " +
                        "galería, o hacer foto y enviarla");
                CrearDialog();


            }
        });

    }

    /**
     * Posts the session token to the share-contact URL taken from resources. A success only closes
     * the response. An error body containing the session-expired text opens the login dialog, and
     * any other failure shows the request-error dialog.
     */
    private void sendChecked(){
        OkHttpClient client = new OkHttpClient();
        String reqUrl = getString(R.string.sendcheckdurl);
        // The builder adds no query parameters, so url is simply the parsed resource string.
        HttpUrl.Builder httpBuider = HttpUrl.parse(reqUrl).newBuilder();
        String url = httpBuider.build().toString();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("token", almacen.getToken())
                .build();
        okhttp3.Call call = client.newCall(new Request.Builder().post(requestBody).url(url).build());
        // enqueue runs the request on OkHttp's own threads, so the callbacks arrive off the main
        // thread and every dialog is posted with runOnUiThread.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Marta", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyAccountActivity.this, MyAccountActivity.this);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("Marta", "onResponse");
                if(response.isSuccessful()){
                    Log.i("Marta", "Succesful");
                    // Closing releases the connection, because the body is never read on this
                    // path.
                    response.close();
                }else{
                    Log.i("Marta", "Not succesful");
                    String salida = response.body().string();
                    // The match here uses contains, while sendNewPass requires the body to equal
                    // the session-expired text exactly.
                    if(salida.contains(getString(R.string.sessionexpired))){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(MyAccountActivity.this, MyAccountActivity.this);
                            }
                        });


                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyAccountActivity.this, MyAccountActivity.this);
                            }
                        });

                    }
                }

            }
        });


    }

    /**
     * Sends the new password and the old one (correpass) as SHA-512 hex digests together with the
     * token. On success it updates the password saved in the "prefs" store and shows a
     * confirmation. On failure it treats a body that exactly matches the session-expired text
     * differently from all other errors.
     */
    private void sendNewPass(String pass, String correpass){

        OkHttpClient client = new OkHttpClient();
        String reqUrl = getString(R.string.newpassurl);
        HttpUrl.Builder httpBuider = HttpUrl.parse(reqUrl).newBuilder();
        String url = httpBuider.build().toString();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("newpass", encodeString(pass))
                .addFormDataPart("oldpass", encodeString(correpass))
                .addFormDataPart("token", almacen.getToken())
                .build();
        okhttp3.Call call = client.newCall(new Request.Builder().post(requestBody).url(url).build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("Marta", "onFailure");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyAccountActivity.this, MyAccountActivity.this);
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("Marta", "onResponse");
                if(response.isSuccessful()){
                    Log.i("Marta", "Chachi");
                    // Reading the body consumes and closes it; its content is not used.
                    response.body().string();
                    SharedPreferences sharedPreferences = MyAccountActivity.this.getSharedPreferences("prefs", MyAccountActivity.MODE_PRIVATE);
                    // Only update the stored password if one was saved before
                    if (!sharedPreferences.getString("pass", "").equals("")) {
                        // The value saved is the new password as typed, not the digest sent to the
                        // server.
                        sharedPreferences.edit().putString("pass", pass).apply();
                    }
                    // ShowAlertDialog posts itself to the main thread, so it can be called from
                    // this background callback.
                    ShowAlertDialog(getString(R.string.passchanged));
                }else{

                    String respuesta = response.body().string();
                    Log.i("Marta", "No succesful :( " + respuesta);
                    if(respuesta.equals(getString(R.string.sessionexpired))){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogLogin(MyAccountActivity.this, MyAccountActivity.this);
                            }
                        });

                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ShowAlertDialogClose(getString(R.string.errorinrequest), MyAccountActivity.this, MyAccountActivity.this);
                            }
                        });

                    }
                }

            }
        });


    }

    /**
     * Shows a one-button message dialog; the runOnUiThread wrapper lets network callbacks call it
     * directly.
     */
    private void ShowAlertDialog(final String mensaje){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyAccountActivity.this);
                builder.setMessage(mensaje);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.dismiss();

                    }
                });

                builder.show();
            }
        });



    }


    // Hex-encoded SHA-512 digest of the given string
    private String encodeString(String pass){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // getBytes uses the platform default charset, so non-ASCII passwords are hashed in that
        // encoding.
        byte[] hash = md.digest(pass.getBytes());
        StringBuilder sb = new StringBuilder();
        for(int i=0; i< hash.length ;i++)
        {
            // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair.
            // For example, byte -1 masks to 0xff, plus 0x100 gives 0x1ff, which becomes "1ff" and
            // then "ff"; byte 5 gives "105" and then "05". The 64-byte digest therefore becomes
            // 128 characters.
            sb.append(Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * Builds a non-cancelable translucent dialog that lists gallery and camera. Picking an item
     * records the choice in pos. If any permission is missing it requests them all and leaves the
     * action to onRequestPermissionsResult; otherwise it dismisses the dialog and starts the
     * chosen activity. Only the close button or a successful pick dismisses the dialog.
     */
    private void CrearDialog(){
        final String[] types = new String[]{getString(R.string.gallery), getString(R.string.camera)};
        customDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customDialog.setCancelable(false);
        customDialog.setContentView(R.layout.register_dialog_layout);
        TextView titulo = (TextView) customDialog.findViewById(R.id.titulo);
        titulo.setText(getString(R.string.profilesubmethod));
        ListView listView = (ListView) customDialog.findViewById(R.id.listview);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_item_layout, R.id.textView, types);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // List position 0 maps to 1 (gallery) and position 1 maps to 2 (camera), matching
                // the checks here and in onRequestPermissionsResult.
                pos = i + 1;
                // All three permissions are required for either choice, so picking the gallery
                // also asks for the camera.
                if (!hasPermissions(MyAccountActivity.this, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(MyAccountActivity.this, PERMISSIONS, PERMISSION_ALL);

                } else {
                    if (pos == 1) {
                        customDialog.dismiss();
                        pickFromGallery();

                    } else if (pos == 2) {
                        customDialog.dismiss();
                        takePicture();
                    }
                }
            }
        });
        Button button = (Button) customDialog.findViewById(R.id.closebutton);
        GradientDrawable gradientDrawable = (GradientDrawable) button.getBackground();
        // The close button takes its color from the event, unlike the toolbar, which uses
        // Almacen's own color.
        gradientDrawable.setColor(Color.parseColor(almacen.getEvento().getColor()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Returns false at the first permission that is not granted and true when all are granted. A
     * null context or a null array skips the check and yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void pickFromGallery() {
        // Uses request code 1, which onActivityResult tests to treat the result as a gallery pick.
        Intent intent = new Intent();
        //restricts the selection to images
        intent.setType("image/*");
        //allows to select data and return it
        intent.setAction(Intent.ACTION_GET_CONTENT);
        //starts new activity to select file and return data
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Uses request code 0 to mark a camera result; if no app handles the intent, nothing starts
     * and no message is shown.
     */
    public void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Verificar si hay una app de cámara
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(cameraIntent, 0);
        }
    }

    /**
     * Resumes the choice stored in pos after the system permission prompt. The chooser is
     * dismissed first in both cases. The action starts only if the indexed results are granted;
     * otherwise a rejection message is shown. If pos is still 0, nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pos == 1) {
            if (customDialog != null && customDialog.isShowing())
                customDialog.dismiss();

            // The gallery needs the two storage entries, indices 0 and 1 of PERMISSIONS.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            } else {
                Utils.ShowAlertDialog(getString(R.string.permissionrejected), this);
            }
        } else if (pos == 2) {
            if (customDialog != null && customDialog.isShowing())
                customDialog.dismiss();

            // The camera needs all three entries, including the camera permission at index 2.
            if (grantResults.length > 0 && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                Utils.ShowAlertDialog(getString(R.string.permissionrejected), this);
            }
        }
    }

    /**
     * Request code 0 is the camera and 1 is the gallery, as set by takePicture and
     * pickFromGallery; any other code or a cancelled result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Without an output URI, the camera returns only a small thumbnail bitmap in the
            // "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // The thumbnail is saved to MediaStore to get a URI that Glide can load into the
            // profile view after the upload.
            Uri selectedImage = getImageUri(this, bitmap);
            enviarImagen(selectedImage, bitmap);
        }
        if(requestCode == 1 && resultCode == RESULT_OK){
            Uri selectedImage = data.getData();
            File infile = new File(selectedImage.getPath());
            String path = infile.getAbsolutePath();
            if (selectedImage != null) {

                Bitmap bitmap = null;
                try {
                    // Decodes the full picked image; an IOException shows the sending-error dialog
                    // instead of uploading.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    enviarImagen(selectedImage, bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                    ShowAlertDialog(getString(R.string.errorsendingimage));
                }
            }
        }
    }

    /**
     * Shows the progress dialog, then uploads the bitmap as a Base64 PNG together with the token.
     * On success the local URI, not a server URL, is loaded into the profile view. On any failure
     * the progress dialog is closed and an error dialog is shown.
     */
    private void enviarImagen(final Uri imagen, Bitmap bitmap) {

        // ShowDialog must run before the call so the dialog field is set by the time the callbacks
        // dismiss it.
        ShowDialog();
        OkHttpClient client = new OkHttpClient();
        String reqUrl = getString(R.string.sendimageurl);
        HttpUrl.Builder httpBuider = HttpUrl.parse(reqUrl).newBuilder();
        String url = httpBuider.build().toString();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("imagebase64", toBASE64(bitmap))
                .addFormDataPart("token", almacen.getToken())
                .build();
        okhttp3.Call call = client.newCall(new Request.Builder().url(url).post(requestBody).build());
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Log.i("Marta", "OnFailure");
                e.printStackTrace();
                if(dialog.isShowing())
                    dialog.dismiss();
                ShowAlertDialog(getString(R.string.errorsendingimage));
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                Log.i("Marta", "onResponse");
                if(response.isSuccessful()){
                    // The body is read only to consume it; the profile view uses the local image.
                    response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(MyAccountActivity.this)
                                    .load(imagen)
                                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                                    .into(profileImage);
                            if(dialog.isShowing())
                                dialog.dismiss();
                        }
                    });


                }else{
                    Log.i("Marta", "No es succesful");

                    String resp = response.body().string();
                    Log.i("Marta", "Resp: " + resp);
                    if(dialog!= null && dialog.isShowing())
                        dialog.dismiss();
                    ShowAlertDialog(getString(R.string.errorsendingimage));

                }

            }
        });
    }
    /**
     * Replaces the dialog field with a fresh progress dialog on each call.
     */
    private void ShowDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MyAccountActivity.this);
        dialogBuilder.setView(R.layout.progressdialog);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; NO_WRAP keeps the Base64 text on
     * one line for the form field.
     */
    private String toBASE64(Bitmap imagen) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray = baos.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * Inserts the bitmap into MediaStore under the title "Title" and returns the string that
     * insertImage gives back, parsed as a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column from the first row of the query for the given URI.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(index);
    }

      /**
       * Closes the screen for the Up action, the same as the toolbar arrow does.
       */
      @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
