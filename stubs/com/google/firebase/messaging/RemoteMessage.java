// Stand-in for a Firebase Cloud Messaging push (com.google.firebase.messaging.RemoteMessage): its data
// payload, made from a Bundle of strings as the library's own constructor takes it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Every key is copied here; Firebase drops its reserved keys.
        for (String key : bundle.keySet()) {
            data.put(key, bundle.getString(key));
        }
        return data;
    }
}
