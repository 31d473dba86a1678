/*
 * Calls only log under tag Unity; UnitySendMessage reaches no GameObject, unlike Unity, which
 * calls the named method on that object's scripts.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's Java player; the engine itself is not part of this project.
 * A plain view that writes each call it gets to android.util.Log (tag "Unity"), so a run shows
 * what reached the game. It takes every input event it is given.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
        setFocusable(true);
        Log.i(TAG, "created");
    }

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + arg);
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.i(TAG, "configurationChanged " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public boolean injectEvent(InputEvent event) {
        Log.i(TAG, "injectEvent " + event);
        return true;
    }
}
