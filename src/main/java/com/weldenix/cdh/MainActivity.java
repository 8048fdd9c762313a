/*
 * Cordova activity that hosts the web app and registers itself with the App singleton, then starts
 * an update check. It loads the launch URL, adding four query parameters only when all four
 * matching intent extras are present. It also stores the plugin's payment result in
 * app.pay_result, which onResume defaults to "error". When destroyed, it calls app.quit.
 */
package com.weldenix.cdh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.weldenix.cdh.app.App;

import org.apache.cordova.CordovaActivity;

import pub.functions.StrFuncs;

public class MainActivity extends CordovaActivity
{
	private static String TAG = "MainActivity";
	private App app;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		app = App.getInstance();
		app.setMainActivity(this);
		app.setActiveActivity(this);
		
		app.pkg.checkUpdate();
		
		//获取传入参数求值，构建URL地址
		Intent intent = getIntent();
		String elraLixId = intent.getStringExtra("elraLixId");
		String elraLixAccount = intent.getStringExtra("elraLixAccount");
		String from = intent.getStringExtra("from");
		String sign = intent.getStringExtra("sign");

		Log.i(TAG, "elraLixId="+elraLixId);
		Log.i(TAG, "elraLixAccount="+elraLixAccount);
		Log.i(TAG, "from="+from);
		Log.i(TAG, "sign="+sign);
		
		//构建URL参数
		String url = launchUrl;
		// If any extra is null or empty, the bare launchUrl is loaded; each value is encoded, so
		// "a&b" becomes "a%26b".
		if (StrFuncs.notEmpty(elraLixId) 
				&& StrFuncs.notEmpty(elraLixAccount) 
				&& StrFuncs.notEmpty(from) 
				&& StrFuncs.notEmpty(sign)) {
			url += "?" + "elraLixId=" + Uri.encode(elraLixId) + "&elraLixAccount=" + Uri.encode(elraLixAccount) + "&from=" + Uri.encode(from) + "&sign=" + Uri.encode(sign);
		}
		loadUrl(url);

	}
	
	/** Webpay支付结果处理 **/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data Intent leaves pay_result unchanged, and onResume, which runs after this
		// method, then sets it to "error" if it is empty.
		if (data != null) {
			String pay_result = data.getStringExtra("pay_result");
			Log.i(TAG, "onActivityResult pay_result=" + pay_result);
			if (StrFuncs.notEmpty(pay_result)) {
				app.pay_result = pay_result;
			} else {
				app.pay_result = "error";
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, including the first start, so an empty result always becomes
		// "error".
		if (StrFuncs.isEmpty(app.pay_result)) {
			app.pay_result = "error";
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		app.quit();
	}
}
