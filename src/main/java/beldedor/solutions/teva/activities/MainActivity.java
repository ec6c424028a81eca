/*
 * Collects a username and password, refuses empty fields, and saves both to the private "prefs"
 * file before handing over to SplashActivity. The username saved by the last login is prefilled
 * each time the screen opens.
 */
package beldedor.solutions.teva.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import beldedor.solutions.teva.R;

/**
 * Sign-in screen. It only stores the username and the plain password in the prefs; SplashActivity
 * hashes the password, signs in and routes to the events.
 */
public class MainActivity extends AppCompatActivity {

    private EditText usernameEt, passEt;
    private Button login;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        usernameEt = (EditText) findViewById(R.id.usernameet);
        passEt = (EditText) findViewById(R.id.passet);
        login = (Button) findViewById(R.id.loginbutton);

        // On first run nothing is stored, so the field shows the default.
        usernameEt.setText(prefs.getString("username", ""));

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The username is trimmed but the password is not, so spaces in a password are
                // kept. A username made only of spaces counts as empty and gets the toast.
                String username = usernameEt.getText().toString().trim();
                String pass = passEt.getText().toString();

                if (username.equals("") || pass.equals("")){
                    Toast.makeText(MainActivity.this, getString(R.string.emptyfields), Toast.LENGTH_LONG).show();
                }else {
                    Log.i("AppLog", "Login: "+username);
                    // apply() writes to disk in the background but updates the in-memory prefs at
                    // once, so SplashActivity, started next, can read both values. finish()
                    // removes this form, so back from the next screen does not return to it.
                    prefs.edit().putString("username", username).putString("pass", pass).apply();
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
