/*
 * Hands each Firebase instance ID token that Firebase issues on refresh to
 * AppUtils.saveFirebaseToken.
 */
package com.garbevan.artduel;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppUtils.saveFirebaseToken(getApplicationContext(), refreshedToken);
    }

}
