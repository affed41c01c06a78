/*
 * Unity's host activity for the game: onCreate keeps the activity in the static Instance and
 * creates the WechatService singleton. UnityShowToastMessage reads Instance, so it works only
 * after onCreate has run.
 */
package com.miravo.globe.vanilla;

import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {

    public static MainActivity Instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Instance = this;
        // registers the app with WeChat
        WechatService.GetInstance();
    }

    public static void UnityShowToastMessage(final String message) {
        // Posting to the UI thread lets callers use any thread.
        Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Instance, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
