package com.miravo.globe.vanilla;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.WeChatApp;

/** The plug-in's jobs, J1 to J9, as the game and WeChat call them. */
public class WechatServiceTest extends PluginHost {

    private static final String USER_INFO = "OnAndroidWechatGetUserInfoResult";
    private static final String TOKEN_INVALID = "OnAndroidWechatRefreshTokenInvalidResult";

    @Test
    public void startRegistersTheAppWithWechat() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        assertSame(activity, MainActivity.Instance);
        assertEquals(WechatService.APP_ID, wechat.registeredAppId());
    }

    @Test
    public void wechatIsInstalledOnlyWithTheApp() throws Exception {
        start(0);
        assertFalse(WechatService.GetInstance().IsWechatInstalled());
        new WeChatApp(WeChatApp.FILE_PROVIDER_VERSION, api);
        assertTrue(WechatService.GetInstance().IsWechatInstalled());
    }

    @Test
    public void imageGoesToNewWechatAsContentUriToOldAsPath() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        File image = photo("globe.jpg");
        photo("thumb.jpg");
        WechatService.GetInstance().SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        SendMessageToWX.Req req = new SendMessageToWX.Req(wechat.nextRequest());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        String path = ((WXImageObject) req.message.mediaObject).imagePath;
        assertTrue(path, path.startsWith("content://com.miravo.globe.vanilla.fileprovider/"));
        assertEquals(image.length(), wechat.readImage(path));
        assertTrue(req.message.thumbData.length > 0 && req.message.thumbData.length <= WXMediaMessage.THUMB_LENGTH_LIMIT);

        wechat = new WeChatApp(WeChatApp.FILE_PROVIDER_VERSION - 1, api);
        WechatService.GetInstance().SendImageData(activity, "globe.jpg", "thumb.jpg", 1);
        req = new SendMessageToWX.Req(wechat.nextRequest());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(image.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
    }

    @Test
    public void missingImageShowsAToastAndSendsNothing() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        photo("globe.jpg");
        WechatService.GetInstance().SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("文件不存在"));
        assertNull(wechat.nextRequest());
    }

    @Test
    public void linkGoesToWechat() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        File thumb = photo("thumb.jpg");
        WechatService.GetInstance().SendLinkContent(activity, "地球", "看看", "https://globe.example/1", thumb.getPath(), 1);
        SendMessageToWX.Req req = new SendMessageToWX.Req(wechat.nextRequest());
        assertEquals("地球", req.message.title);
        assertEquals("看看", req.message.description);
        assertEquals("https://globe.example/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void shareComesBackTrueOrFalseWhenWechatCouldNotReadTheImage() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        File image = photo("globe.jpg");
        photo("thumb.jpg");
        WechatService.GetInstance().SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        wechat.answer(wechat.nextRequest());
        assertEquals("true", awaitMessage("OnAndroidSendMessageResp"));

        WechatService.GetInstance().SendImageData(activity, "globe.jpg", "thumb.jpg", 0);
        image.delete();
        wechat.answer(wechat.nextRequest());
        assertEquals("false", awaitMessage("OnAndroidSendMessageResp"));
    }

    @Test
    public void signInGivesTokensThenUserInfoAndRenewGivesItAgain() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        wechat.signedInUser = "o-li-lei";
        WechatService.GetInstance().SendAuthRequest(activity);
        wechat.answer(wechat.nextRequest());
        String auth = awaitMessage("OnAndroidWechatAuthResult");
        assertTrue(auth, auth.matches("true;o-li-lei;u-li-lei;[-0-9a-f]{36};7200"));
        assertEquals("https://img.example/li-lei.png;李雷;u-li-lei", awaitMessage(USER_INFO));

        WechatService.GetInstance().RenewUserInfo(activity);
        assertEquals("https://img.example/li-lei.png;李雷;u-li-lei", awaitMessage(USER_INFO));
    }

    @Test
    public void deniedSignInAndMissingOrUnknownRefreshTokenFail() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        WechatService.GetInstance().SendAuthRequest(activity);
        wechat.answer(wechat.nextRequest());
        assertEquals("false;;;;0", awaitMessage("OnAndroidWechatAuthResult"));

        WechatService.GetInstance().RenewUserInfo(activity);
        assertEquals("", awaitMessage(TOKEN_INVALID));
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("wechat_refreshToken", "expired").commit();
        WechatService.GetInstance().RenewUserInfo(activity);
        assertEquals("", awaitMessage(TOKEN_INVALID));
    }

    @Test
    public void payFailsForAnotherMerchantElseSignedRequestIsAnsweredUnpaid() throws Exception {
        start(WeChatApp.FILE_PROVIDER_VERSION);
        WechatService.GetInstance().SendPayRequest("globe.pro", WechatService.APP_ID, "other", "prepay-1");
        assertEquals("globe.pro", awaitMessage("OnWechatSendPaymentRequestFailed"));
        assertNull(wechat.nextRequest());

        WechatService.GetInstance().SendPayRequest("globe.pro", WechatService.APP_ID, "YOUR_WECHAT_PARTNER_ID", "prepay-1");
        Bundle request = wechat.nextRequest();
        PayReq req = new PayReq();
        req.fromBundle(request);
        String signed = String.format("appid=%s&noncestr=%s&package=%s&partnerid=%s&prepayid=prepay-1&timestamp=%s&key=%s",
                req.appId, req.nonceStr, req.packageValue, req.partnerId, req.timeStamp, "YOUR_WECHAT_PAY_API_V2_KEY");
        assertEquals(WechatService.getMd5(signed).toUpperCase(), req.sign);
        wechat.answer(request);
        assertEquals("-2:globe.pro", awaitMessage("OnWechatSendPayClientResponse"));
    }
}
