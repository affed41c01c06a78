// Stand-in for the WeChat app (not rebuilt here): a com.tencent.mm under Robolectric that answers the SDK.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChatApp {

    public static final int FILE_PROVIDER_VERSION = 0x27000D00;

    private final Application application = RuntimeEnvironment.getApplication();
    private final WeChatApiServer api;
    /** openid of the user signed in on this WeChat, or null. */
    public String signedInUser;

    public WeChatApp(int openSdkVersion, WeChatApiServer api) throws Exception {
        this.api = api;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        Bundle meta = info.applicationInfo.metaData = new Bundle();
        meta.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        meta.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", ".PayUI");
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    public String registeredAppId() {
        String appId = null;
        for (Intent broadcast : shadowOf(application).getBroadcastIntents()) {
            if (ConstantsAPI.ACTION_HANDLE_APP_REGISTER.equals(broadcast.getAction())) {
                appId = Uri.parse(broadcast.getStringExtra("_mmessage_content")).getQueryParameter("appid");
            }
        }
        return appId;
    }

    /** The next request the SDK sent to WeChat, or null. */
    public Bundle nextRequest() {
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && "com.tencent.mm".equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
        }
        return null;
    }

    /** Handles a request as WeChat would, says what it got and answers the app. */
    public void answer(Bundle request) throws Exception {
        BaseResp resp;
        String got;
        String entry = ".wxapi.WXEntryActivity";
        switch (request.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                SendMessageToWX.Req req = new SendMessageToWX.Req(request);
                boolean link = req.message.mediaObject instanceof WXWebpageObject;
                String shared = link ? ((WXWebpageObject) req.message.mediaObject).webpageUrl : ((WXImageObject) req.message.mediaObject).imagePath;
                got = (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "for the timeline: " : "for a chat: ")
                        + (link ? req.message.title + " / " + req.message.description + " / " : "") + shared
                        + ", thumbnail " + (req.message.thumbData == null ? 0 : req.message.thumbData.length) + " bytes";
                resp = new SendMessageToWX.Resp();
                // Unlike WeChat, which first shows the user a share screen, the result here rests
                // only on a nonempty link or an image it can read.
                resp.errCode = (link ? !shared.isEmpty() : readImage(shared) > 0) ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_SENT_FAILED;
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                got = "sign-in, user " + signedInUser;
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = new SendAuth.Req(request).state;
                // This answers at once with no consent screen, unlike WeChat, and a null user
                // stands for a refused sign-in.
                auth.errCode = signedInUser == null ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK;
                auth.code = signedInUser == null ? null : api.issueCode(signedInUser);
                resp = auth;
                break;
            default: // pay: never paid
                // The sign is printed but never checked, whereas WeChat rejects a request with a
                // wrong sign.
                got = "pay, signed " + request.getString("_wxapi_payreq_sign");
                resp = new PayResp();
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                entry = ".wxapi.WXPayEntryActivity";
        }
        System.out.println("[WeChat] got " + got + "; answers " + resp.errCode);
        resp.transaction = request.getString("_wxapi_basereq_transaction");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getString("_mmessage_appPackage");
        args.targetClassName = args.targetPkgName + entry;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(application, args);
        Intent answer = shadowOf(application).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup();
    }

    /** Reads a shared image through its content URI or path: its size, or -1. */
    public long readImage(String path) {
        try (InputStream in = path.startsWith("content:")
                ? application.getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path)) {
            return in.readAllBytes().length;
        } catch (Exception e) {
            return -1;
        }
    }
}
