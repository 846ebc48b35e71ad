package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player: a blank view that takes the activity's lifecycle calls.
 * UnitySendMessage writes each message for the game to the log under the tag "Unity", as
 * "object.method: message".
 */
public class UnityPlayer extends FrameLayout {

    public static final String TAG = "Unity";

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + "." + method + ": " + message);
    }

    /**
     * Only logs, unlike Unity's player, which pauses the game.
     */
    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void quit() {
        Log.d(TAG, "quit");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }
}
