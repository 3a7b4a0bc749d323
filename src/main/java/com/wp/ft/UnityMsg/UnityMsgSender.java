/*
 * Sends the outcome of an id-tagged request to Unity's UnityNativeMsg GameObject, on OnApiSuccess
 * or OnApiFailure. Data is serialized twice: the payload object becomes the Value string, then the
 * CallbackPayload envelope itself is serialized. Unity must therefore parse Value as a second JSON
 * document.
 */
package com.wp.ft.UnityMsg;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.wp.ft.Log.Log;

public class UnityMsgSender
{
    public static final String UNITY_GAMEOBJECT_NAME = "UnityNativeMsg";
    public static final String API_SUCCESS = "OnApiSuccess";
    public static final String API_FAILURE = "OnApiFailure";

    // gson
    private static Gson _gson = null;
    /**
     * Created on first use and then reused by every send.
     */
    private static Gson GetGson()
    {
        if (_gson == null)
        {
            _gson = new Gson();
        }
        return _gson;
    }

    public static void SendSuccessMsg(final String id, final Object data)
    {
        final CallbackPayload cp = new CallbackPayload();
        cp.Id = id;

        // With null data, Value stays null, and Gson's default of omitting null fields leaves only
        // Id in the envelope.
        if (data != null) {
            cp.Value = GetGson().toJson(data);
        }

        final String json = GetGson().toJson(cp);
        UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME,API_SUCCESS, json);
        // Runs after the message is sent; Log.Log has an empty body, so this produces no output.
        Log.Log("SendSuccessMsg id -  " + id + ", json - " + json);
    }

    public static void SendFailureMsg(final String id, final String msg)
    {
        // Uses FAILURE (0) as the result code.
        SendFailureMsg(id, UnityMsgResult.FAILURE, msg);
    }

    public static void SendFailureMsg(final String id, final int resultCode, final String msg)
    {
        final CallbackPayload cp = new CallbackPayload();
        cp.Id = id;

        final UnityMsgError ue = new UnityMsgError();
        ue.ResultCode = resultCode;
        ue.Msg = msg;

        // Example: resultCode 20 and msg "x" give Value {"ResultCode":20,"Msg":"x"} as a string,
        // wrapped again as {"Id":...,"Value":"..."}.
        cp.Value = GetGson().toJson(ue);
        final String json = GetGson().toJson(cp);
        UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_NAME,API_FAILURE, json);
        Log.Log("SendFailureMsg id -  " + id + ", json - " + json);
    }




}
