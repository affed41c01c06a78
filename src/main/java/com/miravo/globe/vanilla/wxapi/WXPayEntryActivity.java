package com.miravo.globe.vanilla.wxapi;

// 微信支付的回调：与WXEntryActivity相同
public class WXPayEntryActivity extends WXEntryActivity {
}
