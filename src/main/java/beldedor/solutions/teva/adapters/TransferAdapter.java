/*
 * ListView adapter for one vehicle's passengers. getView fills a transfer_item row and wires three
 * actions on the row's PassengerModel. The status box flips the status locally and reports it
 * through UpdatePassengerStatus. The edit icon opens ShowEditDialog, which writes the fields back
 * and calls savePassengerData. The new-car icon hands the passenger to NewVehicle. All changes go
 * to the PassengerModel objects in datos and to the activity; the adapter keeps no other state.
 */
package beldedor.solutions.teva.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.activities.modules.ArrivalsListActivity;
import beldedor.solutions.teva.model.PassengerModel;
import beldedor.solutions.teva.utils.Almacen;

import java.util.ArrayList;

/**
 * Rows of one vehicle's passengers: name, flight and hour, and three actions (status, edit, new
 * car). The list is the vehicle's own, so a drop between lists changes both at once. The action
 * icons are clickable but not focusable, so a long press on the row still starts a drag.
 */
public class TransferAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PassengerModel> datos;
    private ArrivalsListActivity activity;

    public TransferAdapter(Context context, ArrayList<PassengerModel> datos, ArrivalsListActivity activity, Almacen almacen) {
        this.context = context;
        this.datos = datos;
        this.activity = activity;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes passengers through it
     * must call notifyDataSetChanged.
     */
    public ArrayList<PassengerModel> getDatos() { return datos; }

    @Override
    public int getCount() {
        return datos.size();
    }

    @Override
    public Object getItem(int position) {
        return datos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when a passenger is moved or removed
        // and are not passenger ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, and a reused convertView keeps its old text and listeners. For that
        // reason every field and listener is set again for the current passenger.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.transfer_item, parent, false);
        }
        // Declared final so the listeners below capture this row's passenger. A recycled row gets
        // new listeners bound to its new passenger.
        final PassengerModel pm = datos.get(position);
        ((TextView)view.findViewById(R.id.name)).setText(pm.getName());
        ((TextView)view.findViewById(R.id.flight)).setText(pm.getFlight());
        ((TextView)view.findViewById(R.id.hour)).setText(pm.getHour());

        ImageView status = view.findViewById(R.id.status);
        // Only status 1 shows the ticked box; any other value shows the empty one.
        status.setImageResource(pm.getStatus() == 1 ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the status: 1 becomes 0 and any other value becomes 1, so 0 gives 1 and
                // 2 also gives 1. The model change and the redraw happen before the activity is
                // called, so the box updates before the activity is told.
                pm.setStatus(pm.getStatus() == 1 ? 0 : 1);
                notifyDataSetChanged();
                activity.UpdatePassengerStatus(pm.getStatus(), pm.getId());
            }
        });
        view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowEditDialog(pm);
            }
        });
        view.findViewById(R.id.newcar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.NewVehicle(pm);
            }
        });
        return view;
    }

    /**
     * Edits airport, terminal, flight, date and hour. OK stores them in the passenger and sends
     * them; the activity then reloads the list.
     */
    private void ShowEditDialog(final PassengerModel pm) {
        // Inflated with no parent because the dialog supplies its own container.
        View view = LayoutInflater.from(context).inflate(R.layout.transfer_edit_dialog, null);
        final EditText airport = view.findViewById(R.id.airport);
        final EditText terminal = view.findViewById(R.id.terminal);
        final EditText flight = view.findViewById(R.id.flight);
        final EditText date = view.findViewById(R.id.date);
        final EditText hour = view.findViewById(R.id.hour);
        airport.setText(pm.getAirport());
        terminal.setText(pm.getTerminal());
        flight.setText(pm.getFlight());
        date.setText(pm.getDate());
        hour.setText(pm.getHour());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(pm.getName());
        builder.setView(view);
        // Fields are copied back only on OK. The cancel button has a null listener, which just
        // closes the dialog and leaves pm unchanged.
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Values are taken as typed, with no trimming or checks, and pm is changed before
                // savePassengerData runs.
                pm.setAirport(airport.getText().toString());
                pm.setTerminal(terminal.getText().toString());
                pm.setFlight(flight.getText().toString());
                pm.setDate(date.getText().toString());
                pm.setHour(hour.getText().toString());
                activity.savePassengerData(pm);
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancelar), null);
        builder.show();
    }
}
