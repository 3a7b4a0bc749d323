/*
 * JSON envelope sent to Unity: Id echoes the request id, Value holds JSON-encoded data.
 */
package com.wp.ft.UnityMsg;

public class CallbackPayload
{
    public String Id;
    public String Value;
}
