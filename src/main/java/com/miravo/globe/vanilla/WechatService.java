/*
 * Bridges the Unity game to the WeChat Open SDK. A lazily created singleton registers the app,
 * sends share, login and payment requests, and reports each outcome to named Unity objects through
 * UnityPlayer.UnitySendMessage. Login is a chain: SendAuthRequest asks WeChat for a code,
 * onSendAuthResp exchanges the code for tokens over HTTP, MyHandler stores the refresh token and
 * then fetches user info, and RenewUserInfo later restarts the chain from the stored refresh
 * token. MyHandler tells replies apart by msg.what, using the same codes 1, 3 and 4 that are
 * passed to WXNetworkUtil.sendWxAPI. Payment remembers the last product ID so the asynchronous pay
 * response can be reported with it.
 */
package com.miravo.globe.vanilla;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.miravo.globe.vanilla.wxapi.WXNetworkUtil;
import com.miravo.globe.vanilla.wxapi.WXUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatService {

    private static final String TAG = "WechatService";

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String PARTNER_ID = "YOUR_WECHAT_PARTNER_ID";

    /**
     * Edge length in pixels of the square thumbnail; both share methods scale to THUMB_SIZE by
     * THUMB_SIZE whatever the source aspect ratio.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Product ID of the latest pay request that passed the ID check; onSendPayResp reports it, so
     * a second request made before the first response replaces it.
     */
    private String lastRequestedStoreProductIdToBuy;

    private IWXAPI api;
    private static WechatService instance;

    private static final String WX_PAY_API_V2_KEY = "YOUR_WECHAT_PAY_API_V2_KEY";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Key for the refresh token in MainActivity's private preferences; written after a successful
     * code exchange and read by RenewUserInfo.
     */
    private static final String refreshTokenKey = "wechat_refreshToken";

    /**
     * Requires MainActivity.Instance to exist, since the SDK object is built from it; the handler
     * is created here so later network replies have a target.
     */
    private WechatService() {
        // 通过WXAPIFACTORY工厂，获取IWXAPI的示例
        api = WXAPIFactory.createWXAPI(MainActivity.Instance, APP_ID, true);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);

        handler = new MyHandler();

        Log.i(TAG, "========= Registered Wechat SDK with this app.");
    }

    /**
     * Creates the single instance on first call; every SDK request and MyHandler's follow-up calls
     * share this one api and handler.
     */
    public static WechatService GetInstance() {
        if ( instance == null) {
            instance = new WechatService();
        }
        return instance;
    }

    /**
     * Any nonzero errCode becomes "false" and zero becomes "true" for the Unity share callback.
     */
    public void onSendMessageResp(final BaseResp resp) {
        if (resp.errCode != 0) {
            UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidSendMessageResp", "false");
        }
        else {
            UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidSendMessageResp", "true");
        }
    }

    public boolean IsWechatInstalled() {
        return api.isWXAppInstalled();
    }

    private String buildTransaction(final String type) {
        // Tags a request with its type followed by the current milliseconds; a null type yields
        // the bare number.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Both the image and the thumbnail must already exist under the app's external files
     * directory; if either is missing, a toast shows the path and nothing is sent.
     */
    public void SendImageData(Activity activity, String fileName, String thumbFileName, int scene) {
        String path = activity.getApplicationContext().getExternalFilesDir(null) + "/" + fileName;
        String thumbPath = activity.getApplicationContext().getExternalFilesDir(null) + "/" + thumbFileName;
        File file = new File(path);
        File thumbFile = new File(thumbPath);
        if (!file.exists() || !thumbFile.exists()) {
            MainActivity.UnityShowToastMessage("文件不存在 path = " + path);
            return;
        }
        WXImageObject imgObj = null;

        // Newer WeChat builds get a content URI with a read grant instead of a raw file path;
        // checkVersionValid picks the branch.
        if(checkVersionValid()) {
            Log.i(TAG, "========= SendImageData: will use file provider.");
            String contentUri = getFileUri(activity.getApplicationContext(), file);
            // Called only for its side effect of granting read access to the thumbnail; the
            // returned URI is not used.
            getFileUri(activity.getApplicationContext(), thumbFile);
            imgObj = new WXImageObject();
            imgObj.setImagePath(contentUri);
       } else{
            Log.i(TAG, "========= SendImageData: use old method.");
            imgObj = new WXImageObject();
            imgObj.setImagePath(path);
       }

        // 创建WXMediaMessage对象,将WXImageObject对象放入到WXMediaMessage的mMediaObject当中
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 设置缩略图
        Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
        }


        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("img");
        req.message = msg;
        // 0 selects the timeline; every other value, not just 1, selects a chat session.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        // 调用api接口,发送数据到微信
        api.sendReq(req);
    }

    /**
     * Shares a link card; unlike SendImageData, thumbPath is a full path used as given and is not
     * checked, so a bad path just leaves out the thumbnail.
     */
    public void SendLinkContent(Activity activity, String title, String description, String urlStr, String thumbPath, int scene) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = urlStr;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;

        Bitmap bmp = BitmapFactory.decodeFile(thumbPath);
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = WXUtil.bmpToByteArray(thumbBmp, true);
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public void SendAuthRequest(Activity activity) {
        final SendAuth.Req req = new SendAuth.Req();
        // The user-info scope is what the later sns/userinfo call in RequestUserInfo relies on.
        req.scope = "snsapi_userinfo";
        req.state = "WonderEarth";
        api.sendReq(req);
    }

    public void RenewUserInfo(Activity activity) {
        // An empty string means no token was ever stored, since only a successful code exchange
        // writes one, so Unity gets the invalid-token callback directly.
        SharedPreferences prefs = MainActivity.Instance.getPreferences(Context.MODE_PRIVATE);
        String _refreshToken = prefs.getString(WechatService.refreshTokenKey, "");
        if (!_refreshToken.isEmpty()) {
            RefreshTokenUpdate(_refreshToken);
        } else {
            UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatRefreshTokenInvalidResult", "");
        }
    }

    /**
     * Assumes resp is a SendAuth.Resp; the cast throws ClassCastException for any other response
     * type. The token reply is handled by MyHandler under code 1.
     */
    public void onSendAuthResp(final BaseResp resp) {
        String code = ((SendAuth.Resp) resp).code;
        WXNetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code", APP_ID, APP_SECRET, code), 1);
    }

    /**
     * The reply is handled under code 4, the user-info code after MyHandler's switch.
     */
    private void RequestUserInfo(String accessToken, String openId) {
        WXNetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);
    }

    /**
     * The reply is handled under code 3, which goes on to RequestUserInfo with the new access
     * token.
     */
    private void RefreshTokenUpdate(String refreshToken) {
        WXNetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", APP_ID, refreshToken), 3);
    }

    /**
     * Refuses to pay unless the server-supplied appId and mchId equal this app's constants; a
     * mismatch reports failure for productID and leaves lastRequestedStoreProductIdToBuy
     * unchanged.
     */
    public void SendPayRequest(String productID, String appId, String mchId, String prepayId) {
        if (!appId.equals(WechatService.APP_ID) || !mchId.equals(WechatService.PARTNER_ID)) {
            Log.e(TAG, "appId or mchId not matched.");
            OnSendPaymentRequestFailed(productID);
            return;
        }
        lastRequestedStoreProductIdToBuy = productID;
        PayReq request = new PayReq();
        request.appId = WechatService.APP_ID;
        request.partnerId = WechatService.PARTNER_ID;
        request.prepayId = prepayId;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = GetRandomString(20);
        // Seconds since the epoch, not milliseconds.
        request.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);

        // Fields are joined in ascending name order with the key appended last, then hashed and
        // uppercased; the nonce and timestamp in the string must be the same values placed on the
        // request.
        String sign = "appid=%s&noncestr=%s&package=Sign=WXPay&partnerid=%s&prepayid=%s&timestamp=%s&key=%s";
        sign = getMd5(String.format(sign, WechatService.APP_ID, request.nonceStr, WechatService.PARTNER_ID, prepayId, request.timeStamp, WX_PAY_API_V2_KEY)).toUpperCase();
        request.sign = sign;

        api.sendReq(request);
    }

    public void onSendPayResp(final BaseResp resp) {
        // Sends errCode and the remembered product ID joined by a colon; for example, 0 and p1
        // give "0:p1". Before any accepted request, the ID part reads "null".
        UnityPlayer.UnitySendMessage(
                "VanillaPurchaserGO",
                "OnWechatSendPayClientResponse",
                String.format("%s:%s", resp.errCode, lastRequestedStoreProductIdToBuy));
    }

    private void OnSendPaymentRequestFailed(String productId) {
        UnityPlayer.UnitySendMessage("VanillaPurchaserGO", "OnWechatSendPaymentRequestFailed", productId);
    }

    /**
     * Each character is a lowercase letter: nextFloat lies in [0,1), times 26 truncates to 0..25,
     * and plus 97 lands on 'a'..'z'. For example, 0.5 gives 13 + 97 = 110, which is 'n'. A len of
     * 0 returns an empty string.
     */
    public static String GetRandomString(int len) {
        Random rand = new SecureRandom();
        StringBuilder randStr = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int randVal = (int) (rand.nextFloat() * 26) + 97;
            randStr.append((char) randVal);
        }
        return randStr.toString();
    }

    /**
     * Returns 32 lowercase hex digits. BigInteger drops leading zero digits, so the loop pads them
     * back; a digest starting with byte 0x0a prints 31 digits and gets one '0'. text is encoded
     * with the platform default charset.
     */
    public static String getMd5(String text) {
        String md5;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes());

            final BigInteger bigInt = new BigInteger(1, bytes);
            md5 = bigInt.toString(16);

            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return md5;
    }


    // 通过FileProvider生成content URI并授权微信读取
    public String getFileUri(Context context, File file) {
        // Returns null when file is null or missing. The authority is the package name plus
        // ".fileprovider", which must match a provider declared for this app, or getUriForFile
        // throws.
        String fileUri = null;
        if (file != null && file.exists()) {
            Uri contentUri = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    file);
            // Read access is granted only to the package named here, so it can open the file
            // behind the URI.
            context.grantUriPermission("com.tencent.mm", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = contentUri.toString();
        }
        return fileUri;
    }

    // 微信版本是否支持通过FileProvider分享
    public boolean checkVersionValid() {
        // Compares the installed WeChat's supported API level with a fixed threshold; at or above
        // it, image shares use content URIs.
        if (api.getWXAppSupportAPI() >= 0x27000D00) {
            return true;
        }
        return false;
    }

    /////////////////// Handler defination ///////////////////
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject jsonObject  = new JSONObject (bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        String unionid = jsonObject.getString("unionid");
                        // The result is unused, but getString throws JSONException when a key is
                        // absent, so a reply lacking scope, or unionid above, is reported as a
                        // failed login.
                        jsonObject.getString("scope");
                        String expiresIn = jsonObject.getString("expires_in");
                        // Unity receives "true;openId;unionid;accessToken;expiresIn" before the
                        // token is saved.
                        UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatAuthResult", String.format("true;%s;%s;%s;%s", openId, unionid, accessToken, expiresIn));

                        // Store refresh-token to SharedPreferences
                        SharedPreferences prefs = MainActivity.Instance.getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(refreshTokenKey, refreshToken);
                        // commit writes synchronously, so the token is stored before the user-info
                        // request starts.
                        editor.commit();

                        // Try to get user-info if available
                        WechatService.GetInstance().RequestUserInfo(accessToken, openId);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        // The failure reply keeps the same five-field shape, with empty strings
                        // and an expiry of 0.
                        UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatAuthResult", String.format("false;%s;%s;%s;%s", "", "", "", "0"));
                    }
                    return;
                case 3:
                    try {
                        JSONObject jsonObject  = new JSONObject (bundle.getString("result"));
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        // Checked only for presence; the refresh reply's token is not stored, so
                        // the saved one stays as it was.
                        jsonObject.getString("refresh_token");
                        jsonObject.getString("scope");

                        // Try to get user-info if available
                        WechatService.GetInstance().RequestUserInfo(accessToken, openId);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        // Any missing field, such as an error reply without openid, is reported as
                        // an invalid refresh token.
                        UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatRefreshTokenInvalidResult", "");
                    }
                    return;
                case 4:
                    break;
                default:
                    return;
            }

            // Handle user-info
            try {
                // A missing headimgurl, unionid or nickname sends three empty fields instead.
                JSONObject jObj = new JSONObject(bundle.getString("result"));
                String headImgUrl = jObj.getString("headimgurl");
                String unionid = jObj.getString("unionid");
                String nickname = jObj.getString("nickname");

                //处理特殊字符
                String charset = getCharset(nickname);
                byte[] bytes = nickname.getBytes(charset);
                String name = new String(bytes, "utf-8");

                UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatGetUserInfoResult", String.format("%s;%s;%s", headImgUrl, name, unionid));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatGetUserInfoResult", String.format("%s;%s;%s", "", "", ""));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                UnityPlayer.UnitySendMessage("SocialMediaManagerGO", "OnAndroidWechatGetUserInfoResult", String.format("%s;%s;%s", "", "", ""));
            }
        }
    }
    /**
     * Created in the constructor; every sendWxAPI call in this class passes it.
     */
    private MyHandler handler;

    /**
     * Tries the listed charsets in order and returns the first whose encode-then-decode gives back
     * identical text. A charset that throws is skipped silently, and if none matches, the empty
     * string is returned.
     */
    private static String getCharset(String text) {
        String[] charsets = new String[] { "GB2312", "ISO-8859-1", "UTF-8",
                "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP" };
        for (int i = 0; i < charsets.length; i++) {
            try {
                if (text.equals(new String(text.getBytes(charsets[i]),
                        charsets[i]))) {
                    return charsets[i];
                }
            }
            catch (Exception e) {
            }
        }
        return "";
    }
}
