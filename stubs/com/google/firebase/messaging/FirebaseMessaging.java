// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging): no
// Google services. Topic subscriptions are kept in memory; the token is the instance id token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    // topics subscribed to
    public final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public Task<String> getToken() {
        return Tasks.forResult(FirebaseInstanceId.getInstance().getToken());
    }
}
