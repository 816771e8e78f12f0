// Stand-in for the Appodeal consent manager: the consent form. Showing it stands for the user
// giving consent.
package com.appodeal.consent;

import android.app.Activity;

public class ConsentForm {

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        ConsentManager.setStatus(ConsentStatus.Obtained);
        listener.onConsentFormDismissed(null);
    }
}
