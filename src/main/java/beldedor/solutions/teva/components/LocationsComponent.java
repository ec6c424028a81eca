/*
 * Builds one location row from a Location. It fills the name and address at once, queues the image
 * load until the row is attached, and opens LocationDetailActivity with the location id on a tap.
 * The locationsItemClicked flag lives in Almacen and is shared by every row, so while a detail
 * screen is open, taps on all rows are ignored.
 */
package beldedor.solutions.teva.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.activities.modules.LocationDetailActivity;
import beldedor.solutions.teva.model.Location;
import beldedor.solutions.teva.utils.Almacen;

/**
 * One row of the locations list: image, name and address. A tap opens its detail, once.
 */
public class LocationsComponent extends LinearLayout {

    public LocationsComponent(Context context, final Location location, final Activity activity, final Almacen almacen) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.locations_component, this);
        final ImageView imagen = findViewById(R.id.imagen);
        TextView name = findViewById(R.id.name);
        TextView address = findViewById(R.id.address);
        name.setText(location.getName());
        address.setText(location.getAddress());
        // The row may be built off the UI thread, and Picasso must be called on it. A post made
        // before the view is attached runs on the UI thread once it is attached.
        post(new Runnable() {
            @Override
            public void run() {
                // The image URL is parsed into a Uri, and Picasso fills imagen when the download
                // finishes.
                Picasso.get().load(Uri.parse(location.getImageUrl())).into(imagen);
            }
        });
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen clears the flag on its arrow, back and up.
                if (!almacen.isLocationsItemClicked()) {
                    // The flag is set before startActivity, so a second tap that arrives before
                    // the detail screen appears is ignored.
                    almacen.setLocationsItemClicked(true);
                    Intent intent = new Intent(activity, LocationDetailActivity.class);
                    // The id travels under the "locationId" extra.
                    intent.putExtra("locationId", location.getId());
                    activity.startActivity(intent);
                }
            }
        });
    }
}
