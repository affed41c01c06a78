/*
 * Fetches a WeChat web API URL on a new thread and hands the body back to the given handler as the
 * "result" string of a message whose what tells the caller which request it was. A system property
 * can replace the API host, and the tests point it at a local server.
 */
package com.miravo.globe.vanilla.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.URL;
import java.util.Scanner;

public class WXNetworkUtil {

    private static final String API_BASE = "https://api.weixin.qq.com";
    // Setting: another API address
    public static final String API_BASE_PROPERTY = "wechat.api.base";

    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On any failure the handler still gets a message, with "{}" as the result.
                String result = "{}";
                // read as HTTP's default charset; getCharset() turns the nickname back into UTF-8
                try (Scanner body = new Scanner(new URL(url.replace(API_BASE, System.getProperty(API_BASE_PROPERTY, API_BASE))).openStream(), "ISO-8859-1")) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole body at once.
                    result = body.useDelimiter("\\A").next();
                } catch (Exception e) {
                    Log.e("WXNetworkUtil", "request failed: " + e);
                }
                Message msg = handler.obtainMessage(what);
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }
}
