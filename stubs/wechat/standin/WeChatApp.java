// Stand-in for the WeChat app on the device (not rebuilt here), under Robolectric: installs a com.tencent.mm
// that the real WeChat SDK accepts, takes the requests the SDK sends it and answers them as WeChat would.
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

    /** The first WeChat version that takes shared files through a FileProvider. */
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
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", ".PayUI");
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    /** The app id of the last registration WeChat received, or null. */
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

    /** Handles a request as WeChat would, then answers it to the app's entry activity. */
    public void answer(Bundle request) throws Exception {
        BaseResp resp;
        String entry = ".wxapi.WXEntryActivity";
        switch (request.getInt("_wxapi_command_type")) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                Object shared = new SendMessageToWX.Req(request).message.mediaObject;
                boolean sent = shared instanceof WXWebpageObject ? !((WXWebpageObject) shared).webpageUrl.isEmpty()
                        : readImage(((WXImageObject) shared).imagePath) > 0;
                resp.errCode = sent ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_SENT_FAILED;
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.state = new SendAuth.Req(request).state;
                auth.errCode = signedInUser == null ? BaseResp.ErrCode.ERR_AUTH_DENIED : BaseResp.ErrCode.ERR_OK;
                auth.code = signedInUser == null ? null : api.issueCode(signedInUser);
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL; // never paid
                entry = ".wxapi.WXPayEntryActivity";
                break;
            default:
                throw new IllegalArgumentException("not handled: " + request);
        }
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

    /** Reads a shared image as WeChat does, through its content URI or its path: its size, or -1. */
    public long readImage(String path) {
        try (InputStream in = path.startsWith("content:")
                ? application.getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path)) {
            long size = 0;
            for (int n; (n = in.read(new byte[8192])) > 0; ) {
                size += n;
            }
            return size;
        } catch (Exception e) {
            return -1;
        }
    }
}
