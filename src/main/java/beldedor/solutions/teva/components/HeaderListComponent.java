/*
 * Fills the date-and-hour label and a spinner of vehicle types for one VehicleModel. The spinner
 * starts on the vehicle's stored type. When the user picks a different position, that position is
 * written into the model and the activity's saveVehicle is called. tipos and iconos are paired by
 * index.
 */
package beldedor.solutions.teva.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.activities.modules.ArrivalsListActivity;
import beldedor.solutions.teva.model.VehicleModel;
import beldedor.solutions.teva.utils.Almacen;

import java.util.ArrayList;

/**
 * Second header of one vehicle: its date and hour, and a selector of the vehicle type. Choosing
 * another type saves the vehicle at once.
 */
public class HeaderListComponent extends LinearLayout {

    public HeaderListComponent(Context context, final VehicleModel vm, ArrayList<String> tipos, final ArrayList<Integer> iconos, Almacen almacen, final ArrivalsListActivity activity) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.header_list_component, this);
        TextView fecha = findViewById(R.id.datehour);
        // Date and hour are joined with one space.
        fecha.setText(vm.getDate() + " " + vm.getHour());

        // vehicleType is read with Integer.parseInt below, so it must be a decimal int string
        // within the range of tipos. A non-numeric value throws NumberFormatException.
        Spinner spinner = findViewById(R.id.spinner);
        // Each type name is shown with the icon at the same position, if there is one.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, tipos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return conIcono(super.getView(position, convertView, parent), position);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return conIcono(super.getDropDownView(position, convertView, parent), position);
            }

            private View conIcono(View view, int position) {
                // An icon id of 0 clears the left drawable, so types past the end of iconos show
                // no icon. With 3 types and 2 icons, position 2 is plain text. The icon is set on
                // every call, which also clears one left on a recycled view.
                int icono = position < iconos.size() ? iconos.get(position) : 0;
                ((TextView)view).setCompoundDrawablesWithIntrinsicBounds(icono, 0, 0, 0);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // vehicleType already holds the position (the server type minus one).
        spinner.setSelection(Integer.parseInt(vm.getVehicleType()), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its first selection, which is the current type.
                if (position != Integer.parseInt(vm.getVehicleType())) {
                    // Stores the position as a string, the same form parseInt reads above. For
                    // example, picking position 2 on a vehicle of type "1" stores "2" and saves.
                    // Picking 2 again later compares equal and saves nothing.
                    vm.setVehicleType(String.valueOf(position));
                    // The model is changed before saveVehicle, so the activity receives the new
                    // type.
                    activity.saveVehicle(vm);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
