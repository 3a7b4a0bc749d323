/*
 * Failure detail serialized into CallbackPayload.Value: a numeric result code plus message text.
 */
package com.wp.ft.UnityMsg;

public class UnityMsgError
{
    public int ResultCode;
    public String Msg;
}
