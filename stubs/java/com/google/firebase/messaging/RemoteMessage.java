// Stand-in for Firebase Cloud Messaging's RemoteMessage: reads a message from its Bundle form
// ("from", "gcm.n.*" notification keys, every other key is data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String NOTIFICATION_PREFIX = "gcm.n.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload, or null when the message carries no data key. */
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = null;
        for (String key : bundle.keySet()) {
            if (key.equals("from") || key.startsWith(NOTIFICATION_PREFIX)) {
                continue;
            }
            Object value = bundle.get(key);
            if (data == null) {
                data = new HashMap<String, String>();
            }
            data.put(key, value != null ? value.toString() : null);
        }
        return data;
    }

    /** The notification part, or null when the message has no "gcm.n." key. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle.getString(NOTIFICATION_PREFIX + "title"),
                        bundle.getString(NOTIFICATION_PREFIX + "body"));
            }
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
