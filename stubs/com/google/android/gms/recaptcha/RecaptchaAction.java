/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

public class RecaptchaAction {
    final RecaptchaActionType type;

    public RecaptchaAction(RecaptchaActionType type) {
        this.type = type;
    }
}
