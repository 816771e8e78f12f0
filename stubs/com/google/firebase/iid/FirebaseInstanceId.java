// Stand-in for Firebase instance id (com.google.firebase.iid.FirebaseInstanceId): no Google
// services. The token is generated on first use and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            // Never null here; Firebase's getToken() gives null until a token is ready.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
