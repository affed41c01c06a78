package com.miravo.globe.vanilla;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

/** The start: plays the game's part, as Unity can't run here. "[Unity]" lines are what the game gets. */
public class UnityHostExample extends PluginHost {

    @Test
    public void playTheGame() throws Exception {
        start(0);
        System.out.println("IsWechatInstalled, no WeChat: " + WechatService.GetInstance().IsWechatInstalled());
        newProcess();
        start(WeChatApp.FILE_PROVIDER_VERSION);
        WechatService game = WechatService.GetInstance();
        System.out.println("registered with WeChat: " + wechat.registeredAppId() + ", IsWechatInstalled: " + game.IsWechatInstalled());
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        ShadowLooper.idleMainLooper();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        File image = photo("globe.jpg");
        game.SendImageData(activity, "globe.jpg", photo("thumb.jpg").getName(), 0);
        share("OnAndroidSendMessageResp");
        wechat = new WeChatApp(WeChatApp.FILE_PROVIDER_VERSION - 1, api);
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        share("OnAndroidSendMessageResp");
        game.SendLinkContent(activity, "地球", "看看这里", "https://globe.example/p/1", image.getParent() + "/thumb.jpg", 1);
        share("OnAndroidSendMessageResp");
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        image.delete();
        share("OnAndroidSendMessageResp");

        game.RenewUserInfo(activity);
        wechat.signedInUser = "o-li-lei";
        game.SendAuthRequest(activity);
        share("OnAndroidWechatGetUserInfoResult");
        game.RenewUserInfo(activity);
        awaitMessage("OnAndroidWechatGetUserInfoResult");
        activity.getPreferences(0).edit().putString("wechat_refreshToken", "unknown").commit();
        game.RenewUserInfo(activity);
        awaitMessage("OnAndroidWechatRefreshTokenInvalidResult");
        wechat.signedInUser = null;
        game.SendAuthRequest(activity);
        share("OnAndroidWechatAuthResult");

        game.SendPayRequest("globe.pro", WechatService.APP_ID, "another merchant", "prepay-1");
        game.SendPayRequest("globe.pro", WechatService.APP_ID, "YOUR_WECHAT_PARTNER_ID", "prepay-1");
        share("OnWechatSendPayClientResponse");
    }

    // shows what reached WeChat, lets WeChat answer and waits for what the game gets
    private void share(String gameMethod) throws Exception {
        Bundle request = wechat.nextRequest();
        if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            SendMessageToWX.Req req = new SendMessageToWX.Req(request);
            Object shared = req.message.mediaObject;
            System.out.println("WeChat got for " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "the timeline: " : "a chat: ")
                    + (shared instanceof WXImageObject ? ((WXImageObject) shared).imagePath : req.message.title + " / "
                    + req.message.description + " / " + ((WXWebpageObject) shared).webpageUrl) + ", thumbnail " + req.message.thumbData.length + " bytes");
        } else if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_PAY_BY_WX) {
            System.out.println("WeChat got a pay request signed " + request.getString("_wxapi_payreq_sign"));
        }
        UnityPlayer.messages.clear();
        wechat.answer(request);
        awaitMessage(gameMethod);
    }
}
