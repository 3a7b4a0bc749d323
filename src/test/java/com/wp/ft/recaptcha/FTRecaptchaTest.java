/*
 * Checks each FTRecaptcha call by the message it sends to UnityNativeMsg: OnApiSuccess or
 * OnApiFailure, with a payload whose Id echoes the caller's id and whose Value holds the result.
 * Answers are read by poll with no wait, so each call is expected to have answered before it
 * returns. Calls that need a handle run init first, and the verify tests also challenge first,
 * reading the PIN from RecaptchaClient.sentPin.
 */
package com.wp.ft.recaptcha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.recaptcha.RecaptchaClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;
import com.wp.ft.UnityMsg.CallbackPayload;
import com.wp.ft.UnityMsg.UnityMsgResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FTRecaptchaTest {
    private final FTRecaptcha recaptcha = FTRecaptcha.Instance();
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    /** The next message, which must go to UnityNativeMsg's given method for the given id; gives its Value. */
    private JsonObject next(String method, String id) {
        String[] message = UnityPlayer.messages.poll();
        assertNotNull("no answer for " + id, message);
        assertArrayEquals(new String[] {"UnityNativeMsg", method}, new String[] {message[0], message[1]});
        CallbackPayload payload = gson.fromJson(message[2], CallbackPayload.class);
        assertEquals(id, payload.Id);
        // Value is JSON text inside the payload, so it is parsed a second time. A missing Value
        // gives null.
        return payload.Value == null ? null : gson.fromJson(payload.Value, JsonObject.class);
    }

    private void init() {
        recaptcha.Init("site-key", "init");
        // Consumes init's answer so that the next read belongs to the call under test.
        next("OnApiSuccess", "init");
    }

    @Test
    public void initKeepsTheHandle() {
        recaptcha.Init("site-key", "1");
        // A successful Init answers with no Value.
        assertNull(next("OnApiSuccess", "1"));
    }

    @Test
    public void executeAnswersAToken() {
        init();
        recaptcha.Execute("2", "login");
        // Only the action name is checked, because RecaptchaClient.execute builds it into the
        // token.
        assertTrue(next("OnApiSuccess", "2").get("Token").getAsString().contains("login"));
    }

    @Test
    public void challengeAccountKeepsAValidHandle() {
        init();
        recaptcha.ChallengeAccount("3", "user@example.com");
        assertNull(next("OnApiSuccess", "3").get("AbortedToken"));
        assertNotNull(RecaptchaClient.sentPin);
    }

    @Test
    public void verifyAccountWithTheSentPinAnswersAToken() {
        init();
        recaptcha.ChallengeAccount("3", "user@example.com");
        next("OnApiSuccess", "3");
        recaptcha.VerifyAccount("4", RecaptchaClient.sentPin);
        // verifyAccount builds the token from the site key, the account key and a counter, so the
        // token contains the account.
        assertTrue(next("OnApiSuccess", "4").get("Token").getAsString().contains("user@example.com"));
    }

    @Test
    public void closeClearsTheHandle() {
        init();
        // close marks the handle closed, so the Execute after it fails with INVALID_HANDLE.
        recaptcha.Close("5");
        assertNull(next("OnApiSuccess", "5"));
        recaptcha.Execute("6", "login");
        assertEquals(RecaptchaClient.INVALID_HANDLE, next("OnApiFailure", "6").get("ResultCode").getAsInt());
    }

    @Test
    public void initWithEmptySiteKeyFailsWithTheStatusCode() {
        recaptcha.Init("", "7");
        JsonObject error = next("OnApiFailure", "7");
        assertEquals(RecaptchaClient.EMPTY_SITE_KEY, error.get("ResultCode").getAsInt());
        // Msg must begin with the status code followed by " - ", for example "36001 - " for
        // EMPTY_SITE_KEY.
        assertTrue(error.get("Msg").getAsString().startsWith(RecaptchaClient.EMPTY_SITE_KEY + " - "));
    }

    @Test
    public void wrongPinFailsAndTheRightPinStillVerifies() {
        init();
        recaptcha.ChallengeAccount("3", "user@example.com");
        next("OnApiSuccess", "3");
        // verifyAccount marks the handle used but answers a wrong PIN with a fresh handle. The
        // right PIN below verifies only if FTRecaptcha keeps that fresh handle.
        recaptcha.VerifyAccount("8", "wrong");
        assertEquals(RecaptchaClient.WRONG_PIN, next("OnApiFailure", "8").get("ResultCode").getAsInt());
        recaptcha.VerifyAccount("9", RecaptchaClient.sentPin);
        assertNotNull(next("OnApiSuccess", "9").get("Token"));
    }

    @Test
    public void aWrongPinWithNoHandleLeftFailsAsUnknown() {
        init();
        recaptcha.ChallengeAccount("3", "user@example.com");
        next("OnApiSuccess", "3");
        // With MAX_WRONG_PINS at 3, this loop makes wrong tries 1 and 2, and each is answered
        // WRONG_PIN with a fresh handle. The third try below gets TOO_MANY_WRONG_PINS and no
        // handle, which the bridge reports as UNKNOWN_FAILURE.
        for (int i = 1; i < RecaptchaClient.MAX_WRONG_PINS; i++) {
            recaptcha.VerifyAccount("8", "wrong");
            next("OnApiFailure", "8");
        }
        recaptcha.VerifyAccount("10", "wrong");
        assertEquals(UnityMsgResult.UNKNOWN_FAILURE, next("OnApiFailure", "10").get("ResultCode").getAsInt());
    }
}
