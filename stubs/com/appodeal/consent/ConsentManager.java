// Stand-in for the Appodeal consent manager (com.appodeal.consent): no network, no form UI.
// An info update makes the status Required until the user has given consent; showing the form
// stands for the user giving it (status Obtained).
package com.appodeal.consent;

import android.app.Activity;
import android.content.Context;

public class ConsentManager {

    private static ConsentStatus status = ConsentStatus.Unknown;

    public static void requestConsentInfoUpdate(ConsentUpdateRequestParameters parameters, ConsentInfoUpdateCallback callback) {
        if (status != ConsentStatus.Obtained) {
            status = ConsentStatus.Required;
        }
        // Never onFailed here, though a real update can fail.
        callback.onUpdated();
    }

    public static ConsentStatus getStatus() {
        return status;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        if (status == ConsentStatus.Required) {
            new ConsentForm().show(activity, listener);
        } else {
            listener.onConsentFormDismissed(null);
        }
    }

    public static void load(Context context, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
        // The failure listener is never called here, unlike a real form load.
        success.onConsentFormLoadSuccess(new ConsentForm());
    }

    static void setStatus(ConsentStatus newStatus) {
        status = newStatus;
    }
}
