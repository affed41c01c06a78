package com.miravo.globe.vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.miravo.globe.vanilla.wxapi.WXNetworkUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.WeChatApiServer;
import standin.WeChatApp;

/** Plays the device, WeChat and the game around the plug-in; each test starts the app anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {

    protected static WeChatApiServer api;
    protected WeChatApp wechat;
    protected MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        if (api == null) {
            api = new WeChatApiServer(WechatService.APP_ID);
            api.addUser("o-li-lei", "u-li-lei", "李雷", "https://img.example/li-lei.png");
            System.setProperty(WXNetworkUtil.API_BASE_PROPERTY, api.base());
        }
        // Robolectric keeps static fields from test to test, a new app process would not
        Field instance = WechatService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        UnityPlayer.messages.clear();
    }

    /** Starts the app with WeChat of this open SDK version installed, or none for 0. */
    protected void start(int wechatVersion) throws Exception {
        wechat = wechatVersion == 0 ? null : new WeChatApp(wechatVersion, api);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Saves a photo-like image where the game saves what it shares. */
    protected File photo(String name) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.copy(getClass().getResourceAsStream("/photo.jpg"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Waits for the game's first message to this method and returns what it says. */
    protected String awaitMessage(String method) throws Exception {
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.class) {
                for (String line : UnityPlayer.messages) {
                    if (line.contains("." + method + "(")) {
                        UnityPlayer.messages.remove(line);
                        return line.substring(line.indexOf('(') + 1, line.length() - 1);
                    }
                }
            }
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }
}
