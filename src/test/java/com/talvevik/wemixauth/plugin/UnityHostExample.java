/*
 * Each step depends on an earlier one. getUserInfo and both refresh calls need the tokens that
 * logIn stored, and logOutWithAccessToken needs the access token before logOut clears what is
 * left. VerifyAccount needs the PIN that ChallengeAccount produced. answer only waits and checks
 * nothing, so a failed step shows up as its printed error and the run goes on.
 */
package com.talvevik.wemixauth.plugin;

import android.app.Activity;

import com.google.android.gms.recaptcha.RecaptchaClient;
import com.talvevik.wemixauth.a2a.ObdavioSdk;
import com.unity3d.player.UnityPlayer;
import com.wp.ft.recaptcha.FTRecaptcha;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStub;
import standin.SignInServer;

/**
 * Plays Unity's part: calls both bridges in Unity's order and waits for each answer, which the
 * UnityPlayer stand-in prints. Not a test: run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Takes one message, waiting up to 15 s. An answer that arrives later is read by the next call
     * instead, which shifts every later answer by one.
     */
    private static void answer() throws InterruptedException {
        if (UnityPlayer.messages.poll(15, TimeUnit.SECONDS) == null) System.out.println("(no answer)");
    }

    @Test
    public void run() throws Exception {
        // setup takes the activity through its lifecycle until it is visible, so it can start the
        // wallet intent.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        AndroidKeyStoreStub.register();
        String wallet = "0x8e2a4c6b1d3f5a7c9e0b2d4f6a8c1e3b5d7f9a0c";
        SignInServer server = new SignInServer(wallet);
        // Must be set before the first request, because every URL is baseUrl plus a path.
        ObdavioSdk.baseUrl = server.baseUrl();

        UnityObdavioManager obdavio = new UnityObdavioManager();
        obdavio.init(activity, "example-product", "example-license");
        answer();
        obdavio.isDeveloperModeEnabled(activity);
        answer();
        obdavio.isDontKeepActivitiesEnabled(activity);
        answer();
        obdavio.logIn(activity);
        answer();
        obdavio.getUserInfo();
        answer();
        // The address matches the server's wallet. The test suite shows that another address is
        // answered Canceled.
        obdavio.sign(activity, "{\"address\":\"" + wallet + "\",\"signDataList\":[\"hello\",\"world\"]}");
        answer();
        obdavio.logInWithRefreshToken(activity);
        answer();
        obdavio.requestUserInfoWithRefreshToken(activity);
        answer();
        obdavio.logOutWithAccessToken(activity);
        answer();
        obdavio.logOut();
        answer();

        FTRecaptcha recaptcha = FTRecaptcha.Instance();
        recaptcha.Init("example-site-key", "init");
        answer();
        recaptcha.Execute("execute", "login");
        answer();
        recaptcha.ChallengeAccount("challenge", "player@example.com");
        answer();
        System.out.println("PIN sent to the player: " + RecaptchaClient.sentPin);
        // sentPin holds only the latest challenge's PIN, so VerifyAccount must follow its own
        // ChallengeAccount.
        recaptcha.VerifyAccount("verify", RecaptchaClient.sentPin);
        answer();
        recaptcha.Close("close");
        answer();
        server.stop();
    }
}
