// Stand-in for the Appodeal consent manager: parameters of a consent info update.
package com.appodeal.consent;

import android.app.Activity;

public class ConsentUpdateRequestParameters {

    /**
     * All ignored here; Appodeal sends them with the update.
     */
    public ConsentUpdateRequestParameters(Activity activity, String appKey, boolean tagForUnderAgeOfConsent, String sdk, String sdkVersion) {
    }
}
