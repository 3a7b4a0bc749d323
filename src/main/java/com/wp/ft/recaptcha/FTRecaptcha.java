/*
 * Drives the Play services reCAPTCHA client from Unity. Init obtains a RecaptchaHandle that
 * Execute, ChallengeAccount and Close use. VerifyAccount uses the VerificationHandle that
 * ChallengeAccount stored. Both handles live in fields of one lazily created instance, so calls
 * depend on that order. Each call completes asynchronously and replies through UnityMsgSender
 * under the caller's id, which is how Unity matches replies to requests. Listeners are registered
 * against UnityPlayer.currentActivity, and the Tasks API removes such listeners when that activity
 * stops, so a call still running then sends no reply.
 */
package com.wp.ft.recaptcha;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.recaptcha.Recaptcha;
import com.google.android.gms.recaptcha.RecaptchaAction;
import com.google.android.gms.recaptcha.RecaptchaActionType;
import com.google.android.gms.recaptcha.RecaptchaHandle;
import com.google.android.gms.recaptcha.RecaptchaResultData;
import com.google.android.gms.recaptcha.VerificationHandle;
import com.google.android.gms.recaptcha.VerificationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;
import com.wp.ft.Log.Log;
import com.wp.ft.UnityMsg.UnityMsgResult;
import com.wp.ft.UnityMsg.UnityMsgSender;

public class FTRecaptcha
{
    /**
     * Serialized by Gson into CallbackPayload.Value, so field names become the JSON keys Unity
     * reads.
     */
    public class RespExecuteRecaptcha
    {
        public String Token;
    }

    public class RespVerifyAccount
    {
        /**
         * VerifyAccount sets at most one of these two; the other stays null and is left out of the
         * JSON.
         */
        public String Token;
        public String AbortedToken;
    }

    public class RespChallengeAccount
    {
        /**
         * Null when ChallengeAccount got a valid handle, otherwise the operation-aborted token;
         * both cases are sent as success.
         */
        public String AbortedToken;
    }

    private static FTRecaptcha _instance = null;
    /**
     * Created on the first call and reused, so the stored handles persist between calls from
     * Unity.
     */
    public static FTRecaptcha Instance()
    {
        if (_instance == null)
        {
            _instance = new FTRecaptcha();
        }
        return _instance;
    }

    /**
     * Set when Init succeeds and cleared when Close succeeds; Execute, ChallengeAccount and Close
     * pass whatever it currently holds.
     */
    private RecaptchaHandle _recaptchaHandle;
    /**
     * Stored by ChallengeAccount only when valid, and replaced by VerifyAccount when verification
     * ends with an ordinary failure status.
     */
    private VerificationHandle _verificationHandle;

    public void Init(final String siteKey, final String id)
    {
        Log.Log("Init id -  " + id);
        // Init success stores the handle and sends a success envelope carrying only the id.
        Recaptcha.getClient(UnityPlayer.currentActivity).init(siteKey)
                .addOnSuccessListener(UnityPlayer.currentActivity, new OnSuccessListener<RecaptchaHandle>() {
                    @Override
                    public void onSuccess(RecaptchaHandle recaptchaHandle) {
                        _recaptchaHandle = recaptchaHandle;
                        UnityMsgSender.SendSuccessMsg(id, null);
                    }
                })
                .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // An ApiException reports its status code twice: as ResultCode and as a
                        // message prefix. For example, code 7 yields Msg "7 - " followed by the
                        // status message. Any other exception becomes UNKNOWN_FAILURE with its
                        // message.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            UnityMsgSender.SendFailureMsg(id, apiException.getStatusCode(),
                                    apiException.getStatusCode() + " - " + apiException.getStatus().getStatusMessage());
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, e.getMessage());
                        }
                    }
                });
    }

    public void Execute(final String id, final String actionName)
    {
        Log.Log("Execute id -  " + id + ", action - " + actionName);
        // The action name is wrapped in a RecaptchaActionType and executed against the handle from
        // Init.
        Recaptcha.getClient(UnityPlayer.currentActivity).execute(_recaptchaHandle, new RecaptchaAction(new RecaptchaActionType(actionName)))
                .addOnSuccessListener(UnityPlayer.currentActivity, new OnSuccessListener<RecaptchaResultData>() {
                    @Override
                    public void onSuccess(RecaptchaResultData recaptchaResultData) {
                        String token = recaptchaResultData.getTokenResult();
                        // An empty token is not forwarded as success; Unity gets UNKNOWN_FAILURE
                        // instead.
                        if (!token.isEmpty()) {
                            // Log that a verification token arrived, without the token itself
                            android.util.Log.d("ContentValues", "reCAPTCHA response token received");
                            // Wrapping the token gives Value {"Token":"..."}.
                            final RespExecuteRecaptcha resp = new RespExecuteRecaptcha();
                            resp.Token = token;
                            UnityMsgSender.SendSuccessMsg(id, resp);
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, "Execute - Execute Token is empty!");

                        }
                    }
                })
                .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            UnityMsgSender.SendFailureMsg(id, apiException.getStatusCode(),
                                    apiException.getStatusCode() + " - " + apiException.getStatus().getStatusMessage());
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, e.getMessage());
                        }
                    }
                });
    }

    public void ChallengeAccount(final String id, final String accountKey)
    {
        // Starts the account challenge for accountKey using the handle from Init.
        Recaptcha.getClient(UnityPlayer.currentActivity)
                .challengeAccount(_recaptchaHandle, accountKey)
                .addOnSuccessListener(UnityPlayer.currentActivity,
                        new OnSuccessListener<VerificationHandle>() {
                            @Override
                            public void onSuccess(VerificationHandle verificationHandle) {

                                // Both branches send success, so Unity distinguishes them by
                                // whether AbortedToken is present. Only a valid handle is stored
                                // for VerifyAccount; on the invalid path the earlier handle stays
                                // in place.
                                if (verificationHandle.isValid()) {
                                    _verificationHandle = verificationHandle;
                                    final RespChallengeAccount resp = new RespChallengeAccount();
                                    resp.AbortedToken = null;
                                    UnityMsgSender.SendSuccessMsg(id, resp);
                                } else {
                                    final RespChallengeAccount resp = new RespChallengeAccount();
                                    resp.AbortedToken = verificationHandle.getOperationAbortedToken();
                                    UnityMsgSender.SendSuccessMsg(id, resp);
                                }

                            }
                        })
                .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // Same ApiException versus other-exception mapping as Init.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            UnityMsgSender.SendFailureMsg(id, apiException.getStatusCode(),
                                    apiException.getStatusCode() + " - " + apiException.getStatus().getStatusMessage());
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, e.getMessage());
                        }
                    }
                });
    }

    public void VerifyAccount(final String id, final String pinNumber)
    {
        // Checks the PIN against the handle ChallengeAccount stored.
        Recaptcha.getClient(UnityPlayer.currentActivity)
                .verifyAccount(pinNumber, _verificationHandle)
                .addOnSuccessListener(UnityPlayer.currentActivity,
                        new OnSuccessListener<VerificationResult>() {
                            @Override
                            public void onSuccess(final VerificationResult verificationResult) {
                                // A successful status still needs a non-empty token. An empty or
                                // absent one becomes UNKNOWN_FAILURE.
                                if (verificationResult.getVerificationStatus().isSuccess()) {
                                    // orNull turns an absent token into null, which the next check
                                    // routes to UNKNOWN_FAILURE.
                                    String token = verificationResult.recaptchaToken().orNull();
                                    if (token != null && token.isEmpty() == false) {
                                        final RespVerifyAccount resp = new RespVerifyAccount();
                                        resp.Token = token;
                                        UnityMsgSender.SendSuccessMsg(id, resp);
                                    } else {
                                        UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, "VerifyAccount - VerifyAccount Token is empty!");
                                    }


                                } else if (verificationResult.getVerificationStatus().getStatusCode() == 36014) {
                                    final RespVerifyAccount resp = new RespVerifyAccount();
                                    resp.AbortedToken = verificationResult.recaptchaToken().orNull();
                                    UnityMsgSender.SendSuccessMsg(id, resp);
                                } else {
                                    // Every other status replaces the stored handle with the one
                                    // in the result, possibly null, so a following VerifyAccount
                                    // uses the new handle.
                                    _verificationHandle = verificationResult.verificationHandle().orNull();
                                    final Status verificationStatus = verificationResult.getVerificationStatus();
                                    // The real status code and message are sent only while the new
                                    // handle is present and valid. Otherwise the reply is UNKNOWN_FAILURE.
                                    if (_verificationHandle != null && _verificationHandle.isValid()) {
                                        // Sent with the raw status code and message, without the
                                        // "code - " prefix that ApiException failures get.
                                        UnityMsgSender.SendFailureMsg(id, verificationStatus.getStatusCode(), verificationStatus.getStatusMessage());
                                    } else {
                                        UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, "EVerifyAccount - verificationHandle is invalid!");
                                    }
                                }

                            }
                        })
                .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // Same ApiException versus other-exception mapping as Init.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            UnityMsgSender.SendFailureMsg(id, apiException.getStatusCode(),
                                    apiException.getStatusCode() + " - " + apiException.getStatus().getStatusMessage());
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, e.getMessage());
                        }
                    }
                });
    }

    public void Close(final String id)
    {
        Log.Log("Close id -  " + id);
        // Closes the handle from Init.
        Recaptcha.getClient(UnityPlayer.currentActivity)
                .close(_recaptchaHandle)
                .addOnSuccessListener(UnityPlayer.currentActivity,
                        new OnSuccessListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean unused) {
                                // Clearing the field leaves Execute and ChallengeAccount passing
                                // null until Init succeeds again; the Boolean result is ignored.
                                _recaptchaHandle = null;
                                UnityMsgSender.SendSuccessMsg(id, null);
                            }
                        })
                .addOnFailureListener(UnityPlayer.currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                        // Same ApiException versus other-exception mapping as Init; the handle is
                        // kept when close fails.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            UnityMsgSender.SendFailureMsg(id, apiException.getStatusCode(),
                                    apiException.getStatusCode() + " - " + apiException.getStatus().getStatusMessage());
                        } else {
                            UnityMsgSender.SendFailureMsg(id, UnityMsgResult.UNKNOWN_FAILURE, e.getMessage());
                        }
                    }
                });
    }
}
