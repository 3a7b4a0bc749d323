/*
 * Stand-in for Unity's UnityPlayer (not shipped: Unity brings its own). It prints each message
 * and keeps it in `messages` as {gameObject, method, message} for the tests and the example.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {
    /**
     * Null until assigned by hand, whereas Unity sets it itself.
     */
    public static Activity currentActivity;

    public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
