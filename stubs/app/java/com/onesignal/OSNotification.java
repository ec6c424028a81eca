// Stand-in for com.onesignal.OSNotification of the OneSignal SDK (see OneSignal.java): only the
// payload field that the app's handlers read.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
