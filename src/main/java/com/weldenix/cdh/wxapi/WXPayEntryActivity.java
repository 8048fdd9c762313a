/*
 * Receives the payment response that IWXAPI reads from the launching intent and logs it. It
 * rebroadcasts the response's error code and message under Constants.WX_RESULT_ACTION, then
 * closes.
 */
package com.weldenix.cdh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调：把结果以 WX_RESULT_ACTION 广播给 WXPayPlugin
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static final String TAG = "WXPayEntryActivity";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false);
		// Hands the intent to the SDK, which reports back through onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "onResp errCode=" + resp.errCode + " errStr=" + resp.errStr);
		Intent intent = new Intent(Constants.WX_RESULT_ACTION);
		// errCode travels as an int extra, and errStr may be null.
		intent.putExtra("code", resp.errCode);
		intent.putExtra("error", resp.errStr);
		sendBroadcast(intent);
		finish();
	}
}
