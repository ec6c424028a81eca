/*
 * Compound view inflated from header_component. setText fills the label, setPhoneNumber arms the
 * phone icon to open the dialer, and hidePhone removes the icon. idVehiculo is only stored so
 * callers can read it back, and it is 0 until set.
 */
package beldedor.solutions.teva.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import beldedor.solutions.teva.R;

/**
 * Header of one vehicle in the arrivals list: its text and a phone icon that dials the driver.
 */
public class HeaderComponent extends LinearLayout {

    private TextView text;
    private ImageView phone;
    private int idVehiculo;

    public HeaderComponent(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.header_component, this);
        text = findViewById(R.id.headertext);
        phone = findViewById(R.id.phone);
    }

    public void setText(String texto) {
        text.setText(texto);
    }

    /**
     * Each call replaces the icon's click listener. Before the first call, a tap on the icon does
     * nothing. ACTION_DIAL opens the dialer with "tel:" plus the number filled in and places no
     * call.
     */
    public void setPhoneNumber(final String phoneNumber) {
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                getContext().startActivity(intent);
            }
        });
    }

    public void hidePhone() {
        // GONE also frees the icon's space in the row.
        phone.setVisibility(View.GONE);
    }

    public int getIdVehiculo() { return idVehiculo; }

    public void setIdVehiculo(int idVehiculo) { this.idVehiculo = idVehiculo; }
}
