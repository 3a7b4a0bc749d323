/*
 * Both logging overloads have empty bodies, so every call does nothing.
 */
package com.wp.ft.Log;

public class Log {
    public static void Log(final String msg)
    {
    }

    public static void Log(final String tag, final String msg)
    {
    }
}
