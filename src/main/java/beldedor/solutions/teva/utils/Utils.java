/*
 * Static helpers used by the activities. Their one piece of shared state is the progressDialog
 * field, so ShowDialog and DismissDialog must be called in pairs on the UI thread. A second
 * ShowDialog before dismissing overwrites the field and leaves the first dialog open with no
 * handle to close it. Date helpers make a new SimpleDateFormat on each call and return null when
 * the text does not parse, so callers must check for null.
 */
package beldedor.solutions.teva.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;

import beldedor.solutions.teva.R;
import beldedor.solutions.teva.activities.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: language, connectivity, alerts, the progress dialog and dates.
 */
public class Utils {

    /**
     * The one progress dialog opened by ShowDialog and closed by DismissDialog.
     */
    private static AlertDialog progressDialog;

    /**
     * Sets the language on the resources of context and remembers it in Almacen. A null language
     * keeps the current one.
     */
    public static void changeLang(String lang, Context context) {
        // Returning early also leaves the language stored in Almacen untouched.
        if (lang == null) return;
        // new Locale takes the code as given, with no country. An unknown code is accepted, and
        // resource lookup then falls back to the default resources.
        Locale locale = new Locale(lang);
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        // This changes only the resources reached through this context. Screens already drawn keep
        // their old text until they are recreated.
        res.updateConfiguration(config, res.getDisplayMetrics());
        ((Almacen)context.getApplicationContext()).setChosenLang(lang);
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no network at all, so that test comes
        // first. A network that exists but is not connected also gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * OK only closes the alert.
     */
    public static void ShowAlertDialog(String mensaje, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(mensaje);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // context must be able to show a window, such as a running Activity. An application
        // context fails when the dialog is shown.
        builder.show();
    }

    /**
     * OK closes the alert and finishes activity.
     */
    public static void ShowAlertDialogClose(String mensaje, Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(mensaje);
        // Not cancelable, so the back key cannot skip the finish that OK performs.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing first closes the dialog's window before its activity is torn down.
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * Tells the session has expired. OK opens the sign-in screen and finishes activity.
     */
    public static void ShowAlertDialogLogin(final Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.sessionexpired));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(context, MainActivity.class);
                // The sign-in screen is started from activity, so it joins the current task.
                // activity is then finished, leaving MainActivity on top.
                activity.startActivity(intent);
                activity.finish();
            }
        });
        builder.show();
    }

    public static void ShowDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The layout is inflated when the dialog is created. The dialog stays cancelable, so back
        // can close it without DismissDialog being called.
        builder.setView(R.layout.progressdialog);
        progressDialog = builder.create();
        progressDialog.show();
    }

    public static void DismissDialog() {
        // Does nothing when no dialog was ever shown or it is already closed, so callers may call
        // it on every path. The field still keeps the old dialog afterwards.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * Today as "dd/MM/yyyy", the format of the agenda dates.
     */
    public static String getFecha() {
        // Locale.US keeps the digits Western whatever the device language. Day and month are
        // zero-padded to two digits.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
    }

    /**
     * Parses "yyyy/MM/dd HH:mm". Returns null when the text does not match.
     */
    public static Date getDateFromStringWithHourAndBar(String fecha) {
        return parse(fecha, "yyyy/MM/dd HH:mm");
    }

    /**
     * Parses "dd/MM/yyyy HH:mm". Returns null when the text does not match.
     */
    public static Date getDateFromStringWithHourAndBarDayFirst(String fecha) {
        return parse(fecha, "dd/MM/yyyy HH:mm");
    }

    /**
     * Parsing is lenient by default, so out-of-range fields roll over instead of failing: a day of
     * 32 moves into the next month. parse also accepts trailing text after the minutes. A null
     * fecha throws NullPointerException, which is not caught here.
     */
    private static Date parse(String fecha, String formato) {
        try {
            return new SimpleDateFormat(formato, Locale.US).parse(fecha);
        } catch (ParseException e) {
            // The failure is printed and swallowed, so callers see only the null.
            e.printStackTrace();
            return null;
        }
    }
}
