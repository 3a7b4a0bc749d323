/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

public class RecaptchaResultData {
    private final String token;

    RecaptchaResultData(String token) {
        this.token = token;
    }

    public String getTokenResult() {
        return token;
    }
}
