/*
 * Runs the plug-in through one whole session and prints each reply the game would get: the install
 * check with and without WeChat, image and link shares, sign-in and token renewal, and pay. It
 * reuses PluginHost's fake device, WeChat app and API server. Each answer or awaitMessage call
 * uses up one recorded Unity message, so the steps must stay in this order.
 */
package com.miravo.globe.vanilla;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

/** The start: plays the game's part, as Unity can't run here. "[Unity]" lines are what the game gets. */
public class UnityHostExample extends PluginHost {

    @Test
    public void playTheGame() throws Exception {
        // No WeChat at first; newProcess then wipes the service singleton so the second start
        // registers with the WeChat installed now.
        start(0);
        System.out.println("IsWechatInstalled, no WeChat: " + game.IsWechatInstalled());
        newProcess();
        start(WeChatApp.FILE_PROVIDER_VERSION);
        System.out.println("registered with WeChat: " + wechat.registeredAppId() + ", IsWechatInstalled: " + game.IsWechatInstalled());
        // Neither photo exists yet, so the plug-in only posts a toast, and idling the main looper
        // runs that post before it is read.
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        ShadowLooper.idleMainLooper();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        File image = photo("globe.jpg");
        File thumb = photo("thumb.jpg");
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        answer("OnAndroidSendMessageResp");
        // A WeChat one version below FILE_PROVIDER_VERSION gets the image as a plain file path,
        // here sent to a chat (scene 1).
        wechat = new WeChatApp(WeChatApp.FILE_PROVIDER_VERSION - 1, api);
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        answer("OnAndroidSendMessageResp");
        game.SendLinkContent(activity, "地球", "看看这里", "https://globe.example/p/1", thumb.getPath(), 1);
        answer("OnAndroidSendMessageResp");
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        // The image is deleted before WeChat reads it, so WeChat reports failure and the game gets
        // false.
        image.delete();
        answer("OnAndroidSendMessageResp");

        game.RenewUserInfo(activity);
        awaitMessage("OnAndroidWechatRefreshTokenInvalidResult");
        wechat.signedInUser = "o-li-lei";
        game.SendAuthRequest(activity);
        answer("OnAndroidWechatAuthResult");
        awaitMessage("OnAndroidWechatGetUserInfoResult");
        game.RenewUserInfo(activity);
        awaitMessage("OnAndroidWechatGetUserInfoResult");
        // A refresh token the server never issued makes renewal fail again.
        activity.getPreferences(0).edit().putString("wechat_refreshToken", "unknown").commit();
        game.RenewUserInfo(activity);
        awaitMessage("OnAndroidWechatRefreshTokenInvalidResult");
        wechat.signedInUser = null;
        game.SendAuthRequest(activity);
        answer("OnAndroidWechatAuthResult");

        // A partner id other than the configured one is refused before anything reaches WeChat,
        // while the right one goes out signed and comes back cancelled.
        game.SendPayRequest("globe.pro", WechatService.APP_ID, "another merchant", "prepay-1");
        awaitMessage("OnWechatSendPaymentRequestFailed");
        game.SendPayRequest("globe.pro", WechatService.APP_ID, "YOUR_WECHAT_PARTNER_ID", "prepay-1");
        answer("OnWechatSendPayClientResponse");
    }
}
