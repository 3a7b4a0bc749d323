/*
 * Exposes init, login, logout, user-info and signing calls of the Obdavio auth SDK to Unity. Each
 * public method calls ObdavioSdk or the ObdavioAuthManager singleton and replies by
 * UnitySendMessage with a string payload, usually the toJson of a response, error or result
 * object. init, the two developer-option checks and both logout methods reply before returning.
 * The login, user-info and sign methods reply later from an ObdavioCallback. Each success callback
 * casts the untyped result to one fixed type, so each method is tied to the result type its SDK
 * call delivers.
 */
package com.talvevik.wemixauth.plugin;

import obdavio.auth.parser.ResponseParser;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.talvevik.wemixauth.a2a.ErrorCause;
import com.talvevik.wemixauth.a2a.ObdavioAuthManager;
import com.talvevik.wemixauth.a2a.ObdavioCallback;
import com.talvevik.wemixauth.a2a.ObdavioError;
import com.talvevik.wemixauth.a2a.ObdavioResponse;
import com.talvevik.wemixauth.a2a.ObdavioSdk;
import com.talvevik.wemixauth.a2a.data.AuthResultWithUserInfo;
import com.talvevik.wemixauth.a2a.data.SignPayload;
import com.talvevik.wemixauth.a2a.data.SignResult;
import com.talvevik.wemixauth.a2a.data.ObdavioUser;

/**
 * Bridges ObdavioSdk and ObdavioAuthManager calls to Unity. Every result goes to the "ObdavioManager"
 * GameObject as a string message, so the callback method names here must match the Unity side.
 */
public class UnityObdavioManager {

    /**
     * Builds a BadParameter error with a null second argument and sends its JSON under the method
     * name the caller passes, so each entry point keeps its own error callback.
     */
    private void callBadParamError(String responseMethod) {
        UnityPlayer.UnitySendMessage("ObdavioManager", responseMethod,
                ObdavioError.create(ErrorCause.BadParameter, null).toJson());
    }

    /**
     * A null or empty productId or licenseKey never reaches ObdavioSdk.init. Unity gets OnInitError
     * with BadParameter instead.
     */
    public void init(Activity activity, String productId, String licenseKey, boolean debug) throws Exception {
        String responseMessage;
        // Starts as the error callback so that both the SDK-failure branch and the bad-parameter
        // branch use it without further assignment; only SdkInitSuccess switches it.
        String responseMethod = "OnInitError";
        // Null is checked before isEmpty, so a null id never throws here; for example productId ""
        // skips ObdavioSdk.init entirely and Unity receives OnInitError with BadParameter.
        if (productId != null && productId.isEmpty() == false &&
                licenseKey != null && licenseKey.isEmpty() == false) {
            ObdavioResponse response = ObdavioSdk.init(activity, productId, licenseKey, debug);
            // Any reason other than SdkInitSuccess is treated as failure, yet the full response
            // JSON is still sent, so Unity can read the actual reason.
            if (response.getReason() == ErrorCause.SdkInitSuccess) {
                responseMessage = response.toJson();
                responseMethod = "OnInitSuccess";
            } else {
                responseMessage = response.toJson();
            }
            // A single send after the branch covers both outcomes with whichever method name was
            // chosen.
            UnityPlayer.UnitySendMessage("ObdavioManager", responseMethod, responseMessage);
        } else {
            callBadParamError(responseMethod);
        }
    }

    public void isDeveloperModeEnabled(Activity activity) {
        // UnitySendMessage carries only strings, so the boolean becomes the literal text "true" or
        // "false".
        String responseResult = ObdavioSdk.isDeveloperModeEnabled(activity) ? "true" : "false";
        UnityPlayer.UnitySendMessage("ObdavioManager", "OnDeveloperModeEnabled", responseResult);
    }

    public void isDontKeepActivitiesEnabled(Activity activity) {
        // Same string encoding as the developer-mode check, under its own callback name.
        String responseResult = ObdavioSdk.isDontKeepActivitiesEnabled(activity) ? "true" : "false";
        UnityPlayer.UnitySendMessage("ObdavioManager", "OnDontKeepActivitiesEnabled", responseResult);
    }

    public void logOut() {
        String responseMessage = "";
        String responseMethod = "OnLogOut";
        // OnLogOut with an empty message follows as soon as logOut returns; nothing from the
        // logout itself is passed back.
        ObdavioAuthManager.getInstance().logOut();
        UnityPlayer.UnitySendMessage("ObdavioManager", responseMethod, responseMessage);
    }

    public void logOutWithAccessToken(Activity activity) {
        String responseMessage = "";
        String responseMethod = "OnLogOut";
        // Shares OnLogOut and the empty message with logOut, so Unity receives the same reply from
        // both logout variants.
        ObdavioAuthManager.getInstance().logOutWithAccessToken(activity);
        UnityPlayer.UnitySendMessage("ObdavioManager", responseMethod, responseMessage);
    }

    /**
     * The result is cast to ObdavioUser. requestUserInfoWithRefreshToken uses the same OnGetUserInfo
     * callbacks.
     */
    public void getUserInfo() {
        // The reply arrives asynchronously on whichever callback the auth manager invokes.
        ObdavioAuthManager.getInstance().getUserInfo(new ObdavioCallback() {
            @Override
            public void onError(ObdavioError error) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnGetUserInfoError", error.toJson());
            }

            @Override
            public void onSuccess(Object result) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnGetUserInfoSuccess",
                        ((ObdavioUser)result).toJson());
            }
        });
    }

    public void init(Activity activity, String productId, String licenseKey) throws Exception {
        // Delegates with debug set to false.
        init(activity, productId, licenseKey, false);
    }

    public void logIn(Activity activity) {
        // Only the activity is validated; a null one is reported as BadParameter on OnLogInError
        // without contacting the auth manager.
        if (activity == null) {
            callBadParamError("OnLogInError");
            return;
        }

        // Uses the user-info variant of login, which is why the success result is cast to
        // AuthResultWithUserInfo.
        ObdavioAuthManager.getInstance().logInWithUserInfo(activity, new ObdavioCallback() {
            @Override
            public void onError(ObdavioError error) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnLogInError", error.toJson());
            }

            @Override
            public void onSuccess(Object result) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnLogInSuccess",
                        ((AuthResultWithUserInfo) result).toJson());
            }
        });
    }

    public void logInWithRefreshToken(Activity activity) {
        // Reports on the same OnLogInError/OnLogInSuccess pair as logIn, so Unity handles both
        // login routes with one set of handlers.
        ObdavioAuthManager.getInstance().logInWithRefreshToken(activity, new ObdavioCallback() {
            @Override
            public void onError(ObdavioError error) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnLogInError", error.toJson());
            }

            @Override
            public void onSuccess(Object result) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnLogInSuccess",
                        ((AuthResultWithUserInfo) result).toJson());
            }
        });
    }

    public void requestUserInfoWithRefreshToken(Activity activity) {
        // Refresh-token route to user info, replying on the same OnGetUserInfo callbacks as
        // getUserInfo.
        ObdavioAuthManager.getInstance().requestUserInfoWithRefreshToken(activity, new ObdavioCallback() {
            @Override
            public void onError(ObdavioError error) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnGetUserInfoError", error.toJson());
            }

            @Override
            public void onSuccess(Object result) {
                UnityPlayer.UnitySendMessage("ObdavioManager", "OnGetUserInfoSuccess",
                        ((ObdavioUser) result).toJson());
            }
        });
    }

    public void sign(Activity activity, String payload) {
        // A null activity or payload is reported as BadParameter on OnSignError before any
        // parsing.
        if (activity == null || payload == null) {
            callBadParamError("OnSignError");
            return;
        }

        // The payload arrives from Unity as a string and is parsed into a SignPayload carrying an
        // address and a sign-data list.
        ResponseParser<SignPayload> signPayloadResponseParser = new SignPayload.Parser();
        // Any exception thrown while parsing or while issuing the sign call is reported as
        // BadParameter on OnSignError, without the exception's own message.
        try {
            SignPayload signPayload = signPayloadResponseParser.parse(payload);

            // Only the parsed address and sign-data list are forwarded; the success result is cast
            // to SignResult.
            ObdavioAuthManager.getInstance().sign(activity, signPayload.getAddress(), signPayload.getSignDataList(),
                    new ObdavioCallback() {
                        @Override
                        public void onError(ObdavioError error) {
                            UnityPlayer.UnitySendMessage("ObdavioManager", "OnSignError", error.toJson());
                        }

                        @Override
                        public void onSuccess(Object result) {
                            UnityPlayer.UnitySendMessage("ObdavioManager", "OnSignSuccess", ((SignResult)result).toJson());
                        }
                    });
        } catch (Exception e) {
            callBadParamError("OnSignError");
        }
    }
}
