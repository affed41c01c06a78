package com.miravo.globe.vanilla.wxapi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class WXNetworkUtil {

    private static final String API_BASE = "https://api.weixin.qq.com";
    // Setting: another address for the API, e.g. a local stand-in
    public static final String API_BASE_PROPERTY = "wechat.api.base";

    public static void sendWxAPI(final Handler handler, final String url, final int what) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "{}";
                try (InputStream input = new URL(url.replace(API_BASE, System.getProperty(API_BASE_PROPERTY, API_BASE))).openStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = input.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    // HTTP's default charset; getcode() turns the nickname back into UTF-8
                    result = body.toString("ISO-8859-1");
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
