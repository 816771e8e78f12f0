// Stand-in for the Appodeal consent manager: consent status.
package com.appodeal.consent;

public enum ConsentStatus {
    Unknown, Required, NotRequired, Obtained;

    public String getStatusName() {
        return name();
    }
}
