/*
 * Drives wallet sign-in, signing and token flows against the server named in ObdavioSdk, and
 * reports each outcome to an ObdavioCallback. Wallet flows go through a2a, which posts a proposal,
 * opens the wallet app by deep link and polls for its reply. Token flows read the stored tokens,
 * refresh them and fetch user info. All jobs share one executor, the logout revoke included, so a
 * wallet poll that runs to its end (about two minutes) holds back every later call.
 */
package com.talvevik.wemixauth.a2a

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.talvevik.wemixauth.a2a.data.AuthResultWithUserInfo
import com.talvevik.wemixauth.a2a.data.ObdavioUser
import com.talvevik.wemixauth.a2a.data.Response
import com.talvevik.wemixauth.a2a.data.SignResult
import obdavio.auth.client.CryptoHelper
import obdavio.auth.client.HttpClient
import obdavio.auth.parser.ResponseParser
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Sign-in and signing with the wallet app. Server calls run one after another on a background
 * thread, and callbacks are called from there. Tokens are kept encrypted in SharedPreferences.
 */
class ObdavioAuthManager private constructor() {

    /**
     * Carries an ErrorCause out of a job to background. Any other exception that reaches
     * background is reported as ServerError.
     */
    private class Failure(val reason: ErrorCause, message: String?) : Exception(message)

    private class Tokens(val accessToken: String, val refreshToken: String)

    private object TokensParser : ResponseParser<Tokens> {
        override fun parse(text: String) =
            JSONObject(text).run { Tokens(getString("accessToken"), getString("refreshToken")) }
    }

    private object TextParser : ResponseParser<String> {
        override fun parse(text: String) = text
    }

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Tokens are stored before user info is fetched. If that fetch fails, the user stays logged
     * in, and getUserInfo or a refresh can still follow.
     */
    fun logInWithUserInfo(activity: Activity, callback: ObdavioCallback) = background(callback) {
        val tokens = a2a(activity, JSONObject().put("type", "auth"), TokensParser)
        store(tokens)
        AuthResultWithUserInfo(tokens.accessToken, tokens.refreshToken, userInfo(tokens.accessToken))
    }

    fun sign(activity: Activity, address: String, signDataList: List<String>, callback: ObdavioCallback) =
        background(callback) {
            val proposal = JSONObject().put("type", "sign").put("address", address)
                .put("signDataList", JSONArray(signDataList))
            a2a(activity, proposal, SignResult.Parser())
        }

    /**
     * Fails with NotLoggedIn when no refresh token is stored. Otherwise refresh stores the new
     * pair before user info is fetched.
     */
    fun logInWithRefreshToken(activity: Activity, callback: ObdavioCallback) = background(callback) {
        val tokens = refresh()
        AuthResultWithUserInfo(tokens.accessToken, tokens.refreshToken, userInfo(tokens.accessToken))
    }

    fun requestUserInfoWithRefreshToken(activity: Activity, callback: ObdavioCallback) = background(callback) {
        userInfo(refresh().accessToken)
    }

    /**
     * Uses the stored access token as it is, with no refresh. If the server rejects the token, the
     * answer is ServerError.
     */
    fun getUserInfo(callback: ObdavioCallback) = background(callback) { userInfo(token(ACCESS_TOKEN)) }

    /**
     * commit writes synchronously on the caller's thread. With no context in ObdavioSdk, nothing
     * is cleared.
     */
    fun logOut() {
        prefs()?.edit()?.clear()?.commit()
    }

    /** Clears the stored tokens at once; the server revokes the access token in the background. */
    fun logOutWithAccessToken(activity: Activity) {
        // Read before logOut clears it, because the revoke below needs the token after storage is
        // empty.
        val accessToken = read(ACCESS_TOKEN)
        logOut()
        if (accessToken != null) {
            executor.execute { HttpClient.post(url("oauth/logout"), headers(accessToken), "{}", TextParser) }
        }
    }

    private fun background(callback: ObdavioCallback, job: () -> Any) = executor.execute {
        val result = try {
            job()
        } catch (e: Exception) {
            // Example: a reply that lacks requestId throws JSONException, not Failure, so onError
            // gets ServerError with that exception's message.
            callback.onError(ObdavioError.create((e as? Failure)?.reason ?: ErrorCause.ServerError, e.message))
            return@execute
        }
        // Called outside the try, so an exception from onSuccess itself is not turned into onError
        // and escapes to the executor.
        callback.onSuccess(result)
    }

    /** Posts the proposal, opens the wallet with its request id and polls until the wallet answers. */
    private fun <T> a2a(activity: Activity, proposal: JSONObject, parser: ResponseParser<T>): T {
        val proposed = HttpClient.post(url("a2a/proposal"), headers(null), proposal.toString(), TextParser).value()
        val requestId = JSONObject(proposed).getString("requestId")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(WALLET_URI + Uri.encode(requestId))))
        } catch (e: ActivityNotFoundException) {
            throw Failure(ErrorCause.WalletNotInstalled, e.message)
        }
        // Any status other than approved or canceled counts as pending. With POLL_COUNT 120 and
        // POLL_MILLIS 1000, the wallet gets about 120 s plus request time. A network error on any
        // single poll ends the whole flow with NetworkError.
        repeat(POLL_COUNT) {
            val text = HttpClient.get(url("a2a/result"), mapOf("requestId" to requestId), headers(null), TextParser).value()
            when (JSONObject(text).getString("status")) {
                "approved" -> return parser.parse(text)
                "canceled" -> throw Failure(ErrorCause.Canceled, "The request was canceled in the wallet")
            }
            Thread.sleep(POLL_MILLIS)
        }
        throw Failure(ErrorCause.Timeout, "The wallet did not answer in time")
    }

    private fun refresh(): Tokens {
        val body = JSONObject().put("refreshToken", token(REFRESH_TOKEN)).toString()
        return HttpClient.post(url("oauth/refresh"), headers(null), body, TokensParser).value().also { store(it) }
    }

    private fun userInfo(accessToken: String): ObdavioUser =
        HttpClient.get(url("user/info"), null, headers(accessToken), ObdavioUser.Parser()).value()

    private fun <T> Response<T>.value(): T = when (this) {
        is Response.Success -> data
        is Response.Error -> throw Failure(ErrorCause.ServerError, exception.message)
        Response.NetworkError -> throw Failure(ErrorCause.NetworkError, "Network error")
    }

    private fun url(path: String) = ObdavioSdk.baseUrl + path

    /**
     * Null values are dropped. Without an access token there is no Authorization header, and
     * before ObdavioSdk.init the product and license headers are missing too.
     */
    private fun headers(accessToken: String?): Map<String?, String?> = mapOf(
        "Content-Type" to "application/json",
        "X-Product-Id" to ObdavioSdk.productId,
        "X-License-Key" to ObdavioSdk.licenseKey,
        "Authorization" to accessToken?.let { "Bearer $it" }
    ).filterValues { it != null }

    /**
     * Null until ObdavioSdk.init sets the context. Until then store does nothing and read gives
     * null, so every call that needs a stored token fails with NotLoggedIn.
     */
    private fun prefs() = ObdavioSdk.context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun store(tokens: Tokens) {
        prefs()?.edit()
            ?.putString(ACCESS_TOKEN, CryptoHelper.encryptToBase64(tokens.accessToken.toByteArray()))
            ?.putString(REFRESH_TOKEN, CryptoHelper.encryptToBase64(tokens.refreshToken.toByteArray()))
            ?.commit()
    }

    /**
     * toByteArray and String(ByteArray) both default to UTF-8 in Kotlin, so a token reads back
     * exactly as it was stored.
     */
    private fun read(key: String) = prefs()?.getString(key, null)?.let { String(CryptoHelper.decrypt(it)) }

    private fun token(key: String) = read(key) ?: throw Failure(ErrorCause.NotLoggedIn, "No stored $key")

    companion object {
        private const val PREFS = "obdavio_auth"
        private const val ACCESS_TOKEN = "access_token"
        private const val REFRESH_TOKEN = "refresh_token"
        private const val WALLET_URI = "obdavio://a2a?requestId="
        private const val POLL_COUNT = 120
        private const val POLL_MILLIS = 1000L

        private val instance = ObdavioAuthManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
