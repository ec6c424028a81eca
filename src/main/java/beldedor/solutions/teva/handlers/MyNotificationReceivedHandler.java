/*
 * Notes, as a OneSignal notification arrives, which chat has new messages by setting two values on
 * the shared Almacen object. Any other notification is only logged.
 */
package beldedor.solutions.teva.handlers;

import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import beldedor.solutions.teva.utils.Almacen;

import org.json.JSONObject;

/**
 * A notification whose additional data carries "idchat" marks that chat as having news.
 */
public class MyNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    @Override
    public void notificationReceived(OSNotification notification) {
        JSONObject data = notification.payload.additionalData;
        Log.i("AppLog", "Notificación recibida: " + data);
        if (data != null && data.has("idchat")) {
            Almacen almacen = (Almacen)Almacen.getContext();
            almacen.setHabemusChat(true);
            // optInt gives 0 for an idchat that is not a number, so the last active chat then
            // becomes 0.
            almacen.setLastChatActive(data.optInt("idchat"));
        }
    }
}
