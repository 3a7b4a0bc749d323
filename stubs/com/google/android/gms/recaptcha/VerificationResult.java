/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

import com.google.android.gms.common.api.Status;
import com.google.common.base.Optional;

public class VerificationResult {
    private final Status status;
    private final String token;
    private final VerificationHandle handle;

    VerificationResult(Status status, String token, VerificationHandle handle) {
        this.status = status;
        this.token = token;
        this.handle = handle;
    }

    public Status getVerificationStatus() {
        return status;
    }

    public Optional<String> recaptchaToken() {
        return Optional.fromNullable(token);
    }

    public Optional<VerificationHandle> verificationHandle() {
        return Optional.fromNullable(handle);
    }
}
