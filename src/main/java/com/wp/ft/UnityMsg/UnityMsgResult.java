/*
 * Fixed failure codes; reCAPTCHA ApiException failures carry platform status codes in the same
 * field.
 */
package com.wp.ft.UnityMsg;

public class UnityMsgResult {

    public static final int FAILURE = 0;

    public static final int NETWORK_ERROR = 10;

    public static final int UNKNOWN_FAILURE = 20;
}
