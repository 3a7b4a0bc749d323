/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

import android.app.Activity;

public class Recaptcha {
    public static RecaptchaClient getClient(Activity activity) {
        // The activity is ignored in this stub, unlike in Play services.
        return new RecaptchaClient();
    }
}
