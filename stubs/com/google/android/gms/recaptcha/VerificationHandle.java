/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

/** Valid until it has been used for one verification. */
public class VerificationHandle {
    final String siteKey;
    final String accountKey;
    final String pin;
    boolean used;
    int wrongPins;

    VerificationHandle(String siteKey, String accountKey, String pin) {
        this.siteKey = siteKey;
        this.accountKey = accountKey;
        this.pin = pin;
    }

    public boolean isValid() {
        return !used;
    }

    /**
     * Always null in this stub, whereas Play services returns a token for an aborted verification.
     */
    public String getOperationAbortedToken() {
        return null;
    }
}
