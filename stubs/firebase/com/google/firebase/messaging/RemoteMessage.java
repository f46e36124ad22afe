// Stand-in for Firebase Cloud Messaging's message: its data are the string extras it came with.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        // Every string extra is kept, including the google. and gcm. keys that FCM leaves out.
        if (extras != null) for (String k : extras.keySet())
            if (extras.get(k) instanceof String) data.put(k, extras.getString(k));
    }

    public Map<String, String> getData() { return data; }
}
