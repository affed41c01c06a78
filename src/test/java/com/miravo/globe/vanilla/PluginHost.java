/*
 * Sets up each Robolectric test as a fresh app process. One local WeChat API server serves the
 * whole run, and WXNetworkUtil is pointed at it. Before every test the WechatService singleton and
 * the message list are emptied. Tests then call start, photo, and answer or awaitMessage, which
 * pump the main looper until the game's reply appears.
 */
package com.miravo.globe.vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.miravo.globe.vanilla.wxapi.WXNetworkUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.WeChatApiServer;
import standin.WeChatApp;

/** Plays the device, WeChat and the game around the plug-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {

    protected static WeChatApiServer api;
    protected WeChatApp wechat;
    protected MainActivity activity;
    protected WechatService game;

    @Before
    public void newProcess() throws Exception {
        // The server is made once and kept static, so its users and port last across tests.
        if (api == null) {
            api = new WeChatApiServer();
            api.addUser("o-li-lei", "u-li-lei", "李雷", "https://img.example/li-lei.png");
            System.setProperty(WXNetworkUtil.API_BASE_PROPERTY, api.base());
        }
        // a new app process: Robolectric keeps static fields
        Field instance = WechatService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        UnityPlayer.messages.clear();
        ShadowBitmapFactory.setAllowInvalidImageData(false); // null as on a device
    }

    /** Starts the app on a device with WeChat of this open SDK version, or none for 0. */
    protected void start(int wechatVersion) throws Exception {
        // WeChat is installed before the activity is built, so it is already present when onCreate
        // creates the service.
        wechat = wechatVersion == 0 ? null : new WeChatApp(wechatVersion, api);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        game = WechatService.GetInstance();
    }

    /** Saves a photo where the game saves its shares. */
    protected File photo(String name) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        // Files.copy refuses an existing target, so each name can be saved only once per test.
        Files.copy(getClass().getResourceAsStream("/photo.jpg"), file.toPath());
        return file;
    }

    /** WeChat answers its next request; returns what the game gets. */
    protected String answer(String gameMethod) throws Exception {
        wechat.answer(wechat.nextRequest());
        return awaitMessage(gameMethod);
    }

    /** Waits for the game's first message to this method. */
    protected String awaitMessage(String method) throws Exception {
        // Waits up to 500 rounds 10 ms apart, about five seconds, because API replies arrive from
        // another thread.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : UnityPlayer.messages) {
                // Lines read object.method(message), so obj.OnAndroidSendMessageResp(true) gives
                // true. The line is removed so a later wait cannot read it again, and removing it
                // inside the loop works only because the method returns at once.
                if (line.contains("." + method + "(")) {
                    UnityPlayer.messages.remove(line);
                    return line.substring(line.indexOf('(') + 1, line.length() - 1);
                }
            }
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }
}
