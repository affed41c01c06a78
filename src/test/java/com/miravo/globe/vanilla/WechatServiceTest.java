/*
 * Checks the plug-in from both ends. Each test starts the app with a fake WeChat and calls the
 * service as the game would. It then inspects the request WeChat received, makes WeChat answer,
 * and asserts the exact string the game gets through UnitySendMessage. The cases cover the install
 * check and registration, image and link shares by content URI or path, sign-in and token renewal,
 * and pay signing.
 */
package com.miravo.globe.vanilla;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

/** The plug-in's jobs as the game and WeChat call them. */
public class WechatServiceTest extends PluginHost {

    /**
     * The user-info reply for the one user PluginHost adds: head image URL, nickname and unionid,
     * joined by semicolons.
     */
    private static final String LI_LEI = "https://img.example/li-lei.png;李雷;u-li-lei";

    @Test
    public void startRegistersWithWechatWhenInstalled() throws Exception {
        start(0);
        assertFalse(game.IsWechatInstalled());
        newProcess();
        start(WeChatApp.FILE_PROVIDER_VERSION);
        // After a fresh process on a device with WeChat, the check is true and the service has
        // registered APP_ID, which WeChatApp reads from the register broadcast.
        assertTrue(game.IsWechatInstalled());
        assertEquals(WechatService.APP_ID, wechat.registeredAppId());
    }

    @Test
    public void imageNeedsBothFilesGoesAsContentUriOrPathAndComesBackTrueOrFalseWhenUnreadable() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        File image = photo("globe.jpg");
        // Only the image exists, so the share stops at a toast and WeChat receives nothing.
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件不存在"));
        assertNull(wechat.nextRequest());

        File thumb = photo("thumb.jpg");
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        Bundle request = wechat.nextRequest();
        SendMessageToWX.Req req = new SendMessageToWX.Req(request);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        // At FILE_PROVIDER_VERSION, WeChat gets a content URI, and reading through it must yield
        // the file's full length.
        assertTrue(path, path.startsWith("content://"));
        assertEquals(image.length(), wechat.readImage(path));
        wechat.answer(request);
        assertEquals("true", awaitMessage("OnAndroidSendMessageResp"));

        // A WeChat one version older gets the plain file path instead, and scene 1 sends to a
        // chat.
        wechat = new WeChatApp(WeChatApp.FILE_PROVIDER_VERSION - 1, api);
        // Truncating the thumbnail to zero bytes does not stop the share.
        new FileOutputStream(thumb).close();
        game.SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        request = wechat.nextRequest();
        req = new SendMessageToWX.Req(request);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        // Deleting the image before WeChat reads it makes WeChat report ERR_SENT_FAILED, which the
        // game gets as false.
        image.delete();
        wechat.answer(request);
        assertEquals("false", awaitMessage("OnAndroidSendMessageResp"));
    }

    @Test
    public void linkGoesToWechat() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        game.SendLinkContent(activity, "地球", "看看", "https://globe.example/1", photo("t.jpg").getPath(), 1);
        WXMediaMessage message = new SendMessageToWX.Req(wechat.nextRequest()).message;
        assertEquals("地球 看看 https://globe.example/1",
                message.title + " " + message.description + " " + ((WXWebpageObject) message.mediaObject).webpageUrl);
        // Empty title, description and thumbnail path still produce a request.
        game.SendLinkContent(activity, "", "", "https://globe.example/1", "", 1);
        assertNotNull(wechat.nextRequest());
    }

    @Test
    public void signInAndRenewGiveUserInfoUnlessDeniedOrTheTokenIsMissingOrUnknown() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        game.RenewUserInfo(activity);
        // With no refresh token stored, renewal fails at once with an empty message.
        assertEquals("", awaitMessage("OnAndroidWechatRefreshTokenInvalidResult"));
        game.SendAuthRequest(activity);
        // With no signed-in user, WeChat denies the sign-in, and the game gets false, four empty
        // fields and 0.
        assertEquals("false;;;;0", answer("OnAndroidWechatAuthResult"));

        wechat.signedInUser = "o-li-lei";
        game.SendAuthRequest(activity);
        String auth = answer("OnAndroidWechatAuthResult");
        // A granted sign-in reads true;openid;unionid;a 36-character token;7200, and user info
        // then follows without another call from the game.
        assertTrue(auth, auth.matches("true;o-li-lei;u-li-lei;[-0-9a-f]{36};7200"));
        assertEquals(LI_LEI, awaitMessage("OnAndroidWechatGetUserInfoResult"));
        // Renewal from the stored refresh token gives the same user info.
        game.RenewUserInfo(activity);
        assertEquals(LI_LEI, awaitMessage("OnAndroidWechatGetUserInfoResult"));

        // An unknown stored refresh token makes the server answer errcode 40029, so renewal
        // reports it invalid again.
        activity.getPreferences(0).edit().putString("wechat_refreshToken", "unknown").commit();
        game.RenewUserInfo(activity);
        assertEquals("", awaitMessage("OnAndroidWechatRefreshTokenInvalidResult"));
    }

    @Test
    public void payFailsForAnotherMerchantElseSignedRequestIsAnsweredUnpaid() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        game.SendPayRequest("globe.pro", WechatService.APP_ID, "other", "prepay-1");
        // Any partner id but YOUR_WECHAT_PARTNER_ID fails inside the plug-in: the game gets its
        // first argument back and nothing reaches WeChat.
        assertEquals("globe.pro", awaitMessage("OnWechatSendPaymentRequestFailed"));
        assertNull(wechat.nextRequest());

        game.SendPayRequest("globe.pro", WechatService.APP_ID, "YOUR_WECHAT_PARTNER_ID", "prepay-1");
        Bundle request = wechat.nextRequest();
        PayReq req = new PayReq();
        req.fromBundle(request);
        // The sign is the uppercase MD5 of the fields in alphabetical order with the key appended
        // last, so reordering the fields or changing the key breaks it.
        assertEquals(WechatService.getMd5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId + "&prepayid=prepay-1&timestamp=" + req.timeStamp + "&key=YOUR_WECHAT_PAY_API_V2_KEY").toUpperCase(), req.sign);
        wechat.answer(request);
        // The fake WeChat always cancels, so the game gets -2, a colon and the first argument.
        assertEquals("-2:globe.pro", awaitMessage("OnWechatSendPayClientResponse"));
    }
}
