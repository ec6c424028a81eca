/*
 * Shows the signed-in user's QR code image and name, and opens the user-scanning screen. Colors
 * and user data are read from the application-wide Almacen during creation. The button takes the
 * event color and the toolbar takes the general color.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.model.User;
import beldedor.solutions.teva.utils.Almacen;
import beldedor.solutions.teva.utils.Utils;

public class ScanCardActivity extends AppCompatActivity {

    private ImageView qrImage, infoButton;
    private Button scan;
    private ActionBar actionBar;
    private int role;
    private TextView userName;
    private User user;
    private Almacen almacen;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scancard_layout);

        qrImage = (ImageView) findViewById(R.id.qrimageview);
        infoButton = (ImageView) findViewById(R.id.infobutton);
        scan = (Button) findViewById(R.id.scanbutton);
        userName = (TextView) findViewById(R.id.username);

        almacen = (Almacen) getApplication();
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(ScanCardActivity.this, getString(R.string.scanlongtext), Toast.LENGTH_LONG).show();
            }
        });

        // The cast needs the layout's button background to be a GradientDrawable, or creation
        // fails with ClassCastException. Context.getColor(int) on the next line needs API 23 or
        // later.
        GradientDrawable shape = (GradientDrawable) scan.getBackground();
        shape.setColor(Color.parseColor(almacen.getEvento().getColor()));
        scan.setTextColor(getColor(R.color.white));
        user = almacen.getCurrentUser();
        role = user.getRole();
        // The QR image is requested only if connectivity is available when the screen is created.
        // Otherwise a toast is shown and the image view keeps its layout content, with no retry.
        Uri myUri = Uri.parse(almacen.getCurrentUser().getQr());
        if(Utils.isInternetAvailable(this)) {
            Picasso.get().load(myUri).into(qrImage);
        } else {
            Toast.makeText(this, getString(R.string.nointernet), Toast.LENGTH_LONG).show();
        }

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent scanActivity = new Intent(ScanCardActivity.this, ScanUserActivity.class);
                // Launches ScanUserActivity with action 0.
                scanActivity.putExtra("action", 0);
                startActivity(scanActivity);

            }
        });

        userName.setText(user.getFullUserName());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        toolbar.setBackgroundColor(Color.parseColor(almacen.getColor()));

        TextView title = (TextView)toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.qr));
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
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
