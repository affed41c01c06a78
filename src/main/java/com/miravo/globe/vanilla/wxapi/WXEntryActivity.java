/*
 * Receives WeChat's answers to shares, sign-ins and payments. WeChat starts this activity, and the
 * SDK decodes the intent into a call to onResp. onResp passes the response to the WechatService
 * singleton according to its command type. The activity shows nothing and finishes as soon as the
 * intent is handled.
 */
package com.miravo.globe.vanilla.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.miravo.globe.vanilla.WechatService;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

// 微信分享、登录和支付的回调
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WechatService.APP_ID, true).handleIntent(getIntent(), this);
        finish();
    }

    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are dropped.
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                WechatService.GetInstance().onSendMessageResp(resp);
                break;
            case ConstantsAPI.COMMAND_SENDAUTH:
                WechatService.GetInstance().onSendAuthResp(resp);
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                WechatService.GetInstance().onSendPayResp(resp);
                break;
        }
    }
}
