/*
 * Stand-in for the WeChat SDK: WeChat Pay is a billing service and no WeChat app is here.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Answers every request as WeChat does, by starting the calling app's wxapi.WXPayEntryActivity
 * with the answer in the intent. The answer is unpaid (-2, the user cancelled) unless a test's own
 * call to answer() sets another.
 */
public class WXAPIFactory {
    private static final String EXTRA_CODE = "wxapi_stand_in_errCode";
    private static final String EXTRA_STR = "wxapi_stand_in_errStr";
    private static int errCode = -2;
    private static String errStr;

    public static void answer(int code, String str) {
        errCode = code;
        errStr = str;
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            // The SDK hands the request to the WeChat app. This stub starts the caller's
            // WXPayEntryActivity at once and always returns true.
            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXPayEntryActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_CODE, errCode);
                intent.putExtra(EXTRA_STR, errStr);
                context.startActivity(intent);
                return true;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_CODE, errCode);
                resp.errStr = intent.getStringExtra(EXTRA_STR);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
