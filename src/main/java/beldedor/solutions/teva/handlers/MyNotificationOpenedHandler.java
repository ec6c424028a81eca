/*
 * Turns a tapped OneSignal notification into an activity start. notificationOpened reads the
 * payload's additional data and chooses ChatDetailActivity or SplashActivity, taking the chat's
 * title and picture from the payload itself.
 */
package beldedor.solutions.teva.handlers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import beldedor.solutions.teva.activities.SplashActivity;
import beldedor.solutions.teva.activities.modules.ChatDetailActivity;
import beldedor.solutions.teva.utils.Almacen;

import org.json.JSONObject;

/**
 * Opening a notification with "idchat" in its additional data, while signed in, opens that chat
 * with the sender's name and picture. Any other notification opens the app from the splash screen.
 */
public class MyNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        JSONObject data = result.notification.payload.additionalData;
        Log.i("AppLog", "Notificación abierta: " + data);
        Context context = Almacen.getContext();
        Intent intent;
        // The chat opens only when all three checks pass. data is null when the notification
        // carries none, and a null token from Almacen sends the user through SplashActivity
        // instead. The cast throws if Almacen.getContext returns anything but an Almacen.
        if (data != null && data.has("idchat") && ((Almacen) context).getToken() != null) {
            intent = new Intent(context, ChatDetailActivity.class);
            // optInt gives 0 when idchat is present but not a number, so such a notification opens
            // chat 0.
            intent.putExtra("idchat", data.optInt("idchat"));
            intent.putExtra("speakerName", result.notification.payload.title);
            intent.putExtra("image", result.notification.payload.largeIcon);
        } else {
            intent = new Intent(context, SplashActivity.class);
        }
        // Started from the application context, so it needs a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
