/* Stand-in for Google Play services (not served here, and needing Google Play on the device). */
package com.google.android.gms.recaptcha;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/** Tokens are made from the site key, the input and a counter; the status codes are the stand-in's own. */
public class RecaptchaClient {
    public static final int EMPTY_SITE_KEY = 36001;
    public static final int INVALID_HANDLE = 36002;
    public static final int WRONG_PIN = 36003;
    public static final int TOO_MANY_WRONG_PINS = 36004;
    /** After this many wrong PINs the result carries no handle for another try. */
    public static final int MAX_WRONG_PINS = 3;

    /** The PIN that challengeAccount last "sent" to the user, read as the user reads the mail. */
    public static volatile String sentPin;

    private static final AtomicInteger counter = new AtomicInteger();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Only a null or empty site key is rejected in this stub; Play services also rejects keys the
     * reCAPTCHA service does not accept.
     */
    public Task<RecaptchaHandle> init(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) return failed(EMPTY_SITE_KEY, "Site key is empty");
        return new Task<>(new RecaptchaHandle(siteKey), null);
    }

    public Task<RecaptchaResultData> execute(RecaptchaHandle handle, RecaptchaAction action) {
        if (handle == null || handle.closed) return failed(INVALID_HANDLE, "No open reCAPTCHA handle");
        // This stub builds a readable token locally, whereas Play services returns a token issued
        // by the reCAPTCHA service.
        String token = handle.siteKey + "." + action.type.name + "." + counter.incrementAndGet();
        return new Task<>(new RecaptchaResultData(token), null);
    }

    public Task<VerificationHandle> challengeAccount(RecaptchaHandle handle, String accountKey) {
        if (handle == null || handle.closed) return failed(INVALID_HANDLE, "No open reCAPTCHA handle");
        sentPin = String.format("%06d", random.nextInt(1000000));
        return new Task<>(new VerificationHandle(handle.siteKey, accountKey, sentPin), null);
    }

    public Task<VerificationResult> verifyAccount(String pin, VerificationHandle handle) {
        if (handle == null || !handle.isValid()) return failed(INVALID_HANDLE, "No valid verification handle");
        handle.used = true;
        if (handle.pin.equals(pin)) {
            String token = handle.siteKey + "." + handle.accountKey + "." + counter.incrementAndGet();
            return new Task<>(new VerificationResult(new Status(0, "Verified"), token, null), null);
        }
        if (handle.wrongPins + 1 == MAX_WRONG_PINS) {
            return new Task<>(new VerificationResult(new Status(TOO_MANY_WRONG_PINS, "Too many wrong PINs"), null, null), null);
        }
        VerificationHandle fresh = new VerificationHandle(handle.siteKey, handle.accountKey, handle.pin);
        fresh.wrongPins = handle.wrongPins + 1;
        return new Task<>(new VerificationResult(new Status(WRONG_PIN, "Wrong PIN"), null, fresh), null);
    }

    public Task<Boolean> close(RecaptchaHandle handle) {
        if (handle == null || handle.closed) return failed(INVALID_HANDLE, "No open reCAPTCHA handle");
        handle.closed = true;
        return new Task<>(true, null);
    }

    private static <T> Task<T> failed(int code, String message) {
        return new Task<>(null, new ApiException(new Status(code, message)));
    }
}
