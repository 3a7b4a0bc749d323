/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

public class RecaptchaHandle {
    final String siteKey;
    boolean closed;

    RecaptchaHandle(String siteKey) {
        this.siteKey = siteKey;
    }
}
