/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

public class RecaptchaActionType {
    final String name;

    public RecaptchaActionType(String name) {
        this.name = name;
    }
}
