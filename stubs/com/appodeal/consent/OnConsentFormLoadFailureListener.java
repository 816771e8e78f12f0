// Stand-in for the Appodeal consent manager.
package com.appodeal.consent;

public interface OnConsentFormLoadFailureListener {
    void onConsentFormLoadFailure(ConsentManagerError error);
}
