// Stand-in for com.onesignal.OSNotificationPayload of the OneSignal SDK (see OneSignal.java): only
// the title, large icon and additional data sent with a notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public String title;
    public String largeIcon;
    public JSONObject additionalData;
}
