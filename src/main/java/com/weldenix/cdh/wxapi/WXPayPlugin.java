/*
 * Bridges a Cordova call to a WeChat payment: execute stores the callback, registers a
 * permission-guarded receiver, builds a PayReq from the first JSON argument and sends it through
 * the WeChat API. The payment outcome arrives later as a WX_RESULT_ACTION broadcast, which the
 * receiver turns into a JSON object with a "result" field for the stored callback. The callback
 * field is shared state that each execute replaces. onDestroy unregisters the receiver.
 */
package com.weldenix.cdh.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class WXPayPlugin extends CordovaPlugin {
    public static String TAG = "WXPayPlugin";
    private Activity activity;
    private IWXAPI msgApi;
    private PayReq req;
    /**
     * Read by the receiver only when the broadcast arrives, so a newer execute redirects the
     * result of an earlier payment to its own context.
     */
    public CallbackContext callbackContext;
    public JSONObject jsonObject = new JSONObject();

	@Override
	public boolean execute(String action, JSONArray jsonArray, CallbackContext callbackContext) {
		setCallbackContext(callbackContext);
		activity = this.cordova.getActivity();
		registerBroadcast();
		req = new PayReq();
		msgApi = WXAPIFactory.createWXAPI(activity,Constants.APP_ID,false);
		msgApi.registerApp(Constants.APP_ID);
		try {
			// Only the first element of the arguments is used; a missing element or key throws
			// into the catch below.
			genPayReq(jsonArray.getJSONObject(0));
            this.sendPayReq();
		} catch (Exception e) {
            e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
		// Returns true even if building or sending the request failed, which is answered as an
		// error; the payment outcome arrives only through the broadcast receiver.
		return true;
	}

	/**
	 * All four keys are required: a missing one makes getString throw, which execute catches and
	 * answers as an error.
	 */
	private void genPayReq(JSONObject js) throws Exception {
		Log.i(TAG,"微信请求参数：" + js.toString());
		req.appId			= Constants.APP_ID;
		req.partnerId		= Constants.MCH_ID;
		req.prepayId		= js.getString("prepayId");
		req.packageValue	= "Sign=WXPay";
		req.nonceStr		= js.getString("nonceStr");
		req.timeStamp		= js.getString("timeStamp");
		req.sign			= js.getString("sign");
	}
	private void registerBroadcast() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Constants.WX_RESULT_ACTION);
		// Only senders holding the app's signature permission reach the receiver.
		activity.registerReceiver(refreshReceiver, myIntentFilter, Constants.WX_RESULT_PERMISSION, null);
	}
	private void unregisterBroadcast() {
		// activity stays null until execute has run, so destroying the plugin before any call
		// skips unregistering.
		if (null != refreshReceiver && null != activity) {
			activity.unregisterReceiver(refreshReceiver);
		}
	}

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "refreshReceiver is running");
			if(Constants.WX_RESULT_ACTION.equals(intent.getAction())){
				try{
					// A broadcast without "code" defaults to -1, which equals RESULT_ERROR, so it
					// is reported as an error with the "error" extra, which may be null.
					int code = intent.getIntExtra("code", -1);
					String error = intent.getStringExtra("error");
					Log.i(TAG,"refreshReceiver code="+code+" error="+error);

                    Log.i(TAG,"callbackContext="+callbackContext);
					if(callbackContext!=null){
						jsonObject = new JSONObject();
						if(Constants.RESULT_SUCCESS == code) {
							jsonObject.put("result", "success");
						}else if(Constants.RESULT_ERROR == code) {
							jsonObject.put("result", "error");
							jsonObject.put("error",error);
						}else if(Constants.RESULT_CANCEL == code) {
							jsonObject.put("result", "cancel");
						}else {
							// Any other code is a failure as well.
							jsonObject.put("result", "error");
							jsonObject.put("error",error);
						}
						// Every outcome, including error and cancel, goes through success; for
						// example code -2 yields {"result":"cancel"}, so the JavaScript side must
						// inspect "result".
						callbackContext.success(jsonObject);
					}
				}catch(Exception e){
					e.printStackTrace();
					if(callbackContext!=null){
						// Reached when building or putting into the JSON object throws.
						callbackContext.error(e.getMessage());
					}
				}
			}
        }
    };

	private void sendPayReq() {
        msgApi.registerApp(Constants.APP_ID);
		msgApi.sendReq(req);
	}


    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

	@Override
	public void onDestroy() {
		unregisterBroadcast();
		super.onDestroy();
	}

}
