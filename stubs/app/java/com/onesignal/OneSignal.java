// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal), written from the app's calls only.
// The real SDK needs OneSignal's servers and dependencies that no registry here serves. This one
// keeps a player id per install and lets tests hand in a notification with handleNotification.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static Context context;
    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        // Nothing is shown by this stand-in, so the display choice has no effect.
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /**
         * Only stores the context and handlers, while the SDK's init also registers the device
         * with OneSignal's servers; idsAvailable reads the stored context, so it needs init first.
         */
        public void init() {
            OneSignal.context = context;
            receivedHandler = received;
            openedHandler = opened;
        }
    }

    /**
     * Answers at once with the player id of this install, made the first time and kept in the
     * SharedPreferences "OneSignal" of the context given to startInit. There is no push
     * registration, so registrationId is null.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
        String playerId = prefs.getString("playerId", null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString("playerId", playerId).apply();
        }
        handler.idsAvailable(playerId, null);
    }

    /**
     * Test entry: a notification with this title, large icon and additional data arrives (received
     * handler) and, when opened is true, the user taps it (opened handler).
     */
    public static void handleNotification(String title, String largeIcon, JSONObject additionalData, boolean opened) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.title = title;
        notification.payload.largeIcon = largeIcon;
        notification.payload.additionalData = additionalData;
        if (receivedHandler != null) receivedHandler.notificationReceived(notification);
        if (opened && openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            openedHandler.notificationOpened(result);
        }
    }
}
