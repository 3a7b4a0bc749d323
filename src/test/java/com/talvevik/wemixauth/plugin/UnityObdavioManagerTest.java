/*
 * Checks UnityObdavioManager end to end against one SignInServer shared by all tests. Each answer
 * is read from UnityPlayer.messages as an object name, a method and JSON text. setUp initialises
 * the manager against a fresh activity and then empties the queue, so init's own answer is dropped
 * and each test reads only what its own calls produce. Token flows log in first through logIn;
 * signing and the settings checks need no tokens.
 */
package com.talvevik.wemixauth.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.talvevik.wemixauth.a2a.ObdavioSdk;
import com.talvevik.wemixauth.a2a.data.ObdavioUser;
import com.talvevik.wemixauth.a2a.data.Response;
import com.unity3d.player.UnityPlayer;

import obdavio.auth.client.CryptoHelper;
import obdavio.auth.client.HttpClient;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStub;
import standin.SignInServer;

@RunWith(RobolectricTestRunner.class)
public class UnityObdavioManagerTest {
    private static final String WALLET = "0x3f1c9a0e6b2d4c8a7e5f1b3d9c0a2e4f6b8d0c1a";
    private static SignInServer server;

    private final UnityObdavioManager manager = new UnityObdavioManager();
    private Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SignInServer(WALLET);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.register();
        ObdavioSdk.baseUrl = server.baseUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.init(activity, "product", "license");
        UnityPlayer.messages.clear();
    }

    /** The next Unity message, which must go to ObdavioManager's given method; gives its JSON. */
    static JSONObject next(String method) throws Exception {
        // Waits up to 10 s because the token and wallet flows answer later, from a background
        // thread.
        String[] message = UnityPlayer.messages.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer for " + method, message);
        assertArrayEquals(new String[] {"ObdavioManager", method}, new String[] {message[0], message[1]});
        // An empty message gives null, which is how the logout tests see OnLogOut.
        return message[2].isEmpty() ? null : new JSONObject(message[2]);
    }

    /**
     * Fails at next unless the answer is OnLogInSuccess, so later steps never run without tokens.
     */
    private JSONObject logIn() throws Exception {
        manager.logIn(activity);
        return next("OnLogInSuccess");
    }

    @Test
    public void initAnswersSdkJson() throws Exception {
        // The four-argument init, with debug set to true. logEnabled shows that the flag reached
        // ObdavioSdk.
        manager.init(activity, "product", "license", true);
        assertEquals("SdkInitSuccess", next("OnInitSuccess").getString("reason"));
        assertTrue(ObdavioSdk.logEnabled);
    }

    /**
     * poll without a wait relies on these checks answering on the calling thread. Example: while
     * the setting is unset, Settings.Global.getInt falls back to 0 and the answer is "false";
     * after putInt with 1 it is "true".
     */
    private void assertFollowsSetting(String setting, Runnable check) {
        check.run();
        assertEquals("false", UnityPlayer.messages.poll()[2]);
        Settings.Global.putInt(activity.getContentResolver(), setting, 1);
        check.run();
        assertEquals("true", UnityPlayer.messages.poll()[2]);
    }

    @Test
    public void developerModeFollowsTheSetting() {
        assertFollowsSetting(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, () -> manager.isDeveloperModeEnabled(activity));
    }

    @Test
    public void dontKeepActivitiesFollowsTheSetting() {
        assertFollowsSetting(Settings.Global.ALWAYS_FINISH_ACTIVITIES, () -> manager.isDontKeepActivitiesEnabled(activity));
    }

    @Test
    public void logInOpensTheWalletAndAnswersTokensWithUser() throws Exception {
        // The intent is checked after the answer. a2a starts the wallet before polling, so the
        // intent is recorded by then.
        JSONObject result = logIn();
        assertEquals(WALLET, result.getJSONObject("user").getString("address"));
        assertNotEquals("", result.getString("accessToken"));
        // shadowOf reads Robolectric's record of started activities; nothing is actually launched.
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertNotNull(wallet.getData().getQueryParameter("requestId"));
    }

    @Test
    public void logInWithRefreshTokenGivesNewTokens() throws Exception {
        JSONObject first = logIn();
        manager.logInWithRefreshToken(activity);
        JSONObject second = next("OnLogInSuccess");
        // Different access tokens show that the server issued a new pair instead of returning the
        // stored one.
        assertNotEquals(first.getString("accessToken"), second.getString("accessToken"));
        assertEquals(WALLET, second.getJSONObject("user").getString("address"));
    }

    @Test
    public void getUserInfoUsesTheStoredToken() throws Exception {
        // getUserInfo never refreshes, so it depends on the access token that logIn stored.
        logIn();
        manager.getUserInfo();
        assertEquals(WALLET, next("OnGetUserInfoSuccess").getString("address"));
    }

    @Test
    public void requestUserInfoWithRefreshTokenAnswersUser() throws Exception {
        logIn();
        manager.requestUserInfoWithRefreshToken(activity);
        assertEquals(WALLET, next("OnGetUserInfoSuccess").getString("address"));
    }

    @Test
    public void signAnswersOneSignaturePerItem() throws Exception {
        // No logIn first, because signing uses no stored token.
        manager.sign(activity, "{\"address\":\"" + WALLET + "\",\"signDataList\":[\"a\",\"b\"]}");
        JSONObject result = next("OnSignSuccess");
        // Checking by index confirms that signatures come back in the order of signDataList.
        assertEquals(SignInServer.signature(WALLET, "a"), result.getJSONArray("signatureList").getString(0));
        assertEquals(SignInServer.signature(WALLET, "b"), result.getJSONArray("signatureList").getString(1));
    }

    @Test
    public void logOutClearsTheTokens() throws Exception {
        logIn();
        manager.logOut();
        assertEquals(null, next("OnLogOut"));
        // With storage cleared, the call fails with NotLoggedIn before any request is made.
        manager.getUserInfo();
        assertEquals("NotLoggedIn", next("OnGetUserInfoError").getString("reason"));
    }

    @Test
    public void logOutWithAccessTokenRevokesItOnTheServer() throws Exception {
        String accessToken = logIn().getString("accessToken");
        manager.logOutWithAccessToken(activity);
        assertEquals(null, next("OnLogOut"));
        manager.getUserInfo();
        assertEquals("NotLoggedIn", next("OnGetUserInfoError").getString("reason"));
        // ObdavioAuthManager queues the revoke ahead of getUserInfo's job on its one executor. So
        // once that answer has arrived, the direct call below meets a revoked token.
        Response<ObdavioUser> refused = HttpClient.INSTANCE.get(server.baseUrl() + "user/info", null,
                Collections.singletonMap("Authorization", "Bearer " + accessToken), new ObdavioUser.Parser());
        // The cast holds only for an error reply. NetworkError would make it fail with
        // ClassCastException.
        assertEquals("Invalid access token", ((Response.Error) refused).getException().getMessage());
    }

    @Test
    public void badInputAnswersBadParameter() throws Exception {
        // ObdavioSdk.init checks none of its arguments, so BadParameter here comes from the
        // manager.
        manager.init(activity, "", "license");
        assertEquals("BadParameter", next("OnInitError").getString("reason"));
        manager.logIn(null);
        assertEquals("BadParameter", next("OnLogInError").getString("reason"));
        manager.sign(activity, "not json");
        assertEquals("BadParameter", next("OnSignError").getString("reason"));
    }

    @Test
    public void walletRefusesToSignForAnotherAddress() throws Exception {
        // An address other than the server's wallet comes back canceled, which a2a reports as
        // Canceled.
        manager.sign(activity, "{\"address\":\"0x0\",\"signDataList\":[\"a\"]}");
        assertEquals("Canceled", next("OnSignError").getString("reason"));
    }

    @Test
    public void decryptGivesBackWhatWasEncrypted() {
        // Checks only that encryption changes the text and that decryption reverses it.
        String encrypted = CryptoHelper.INSTANCE.encryptToBase64("refresh-token".getBytes());
        assertNotEquals("refresh-token", encrypted);
        assertEquals("refresh-token", new String(CryptoHelper.INSTANCE.decrypt(encrypted)));
    }
}
