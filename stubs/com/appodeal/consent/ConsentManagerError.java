// Stand-in for the Appodeal consent manager: an error of the consent flow.
package com.appodeal.consent;

public class ConsentManagerError extends Exception {
}
