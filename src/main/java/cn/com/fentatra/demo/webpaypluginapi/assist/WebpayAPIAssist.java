/*
 * Launches an external payment plugin app from a host activity, after checking that the plugin is
 * installed and not older than the APK bundled in this app's assets. startPay looks up the plugin
 * package and calls needUpdate, which copies the bundled APK into the app's files directory and
 * compares version codes. If both checks pass, it packs the payment fields and a server URL chosen
 * by mode into a Bundle and starts the plugin activity for a result. installWebpayPluginAPI reuses
 * the same copy step and hands the copied file to the system installer. Two broadcast helpers ask
 * the plugin to connect or disconnect a Bluetooth POS device.
 */
package cn.com.fentatra.demo.webpaypluginapi.assist;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import pub.functions.IoFuncs;

public class WebpayAPIAssist {
	/**
	 * Return codes of startPay; PLUGIN_LAUNCH is also the request code given to
	 * startActivityForResult, so the plugin's result comes back to onActivityResult with
	 * requestCode 1.
	 */
	public static final int PLUGIN_NOT_INSTALLED = -1;
	public static final int PLUGIN_LAUNCH = 1;
	public static final int PLUGIN_NEED_UPGRADE = 2;
	
	public static int startPay(Activity activity, String cacerid, String cashier, String orgappid, String orgappver, String HKMerchNo, String info, String org_private_key, String elralix_public_key, int mode,int type) {
		PackageInfo pkg = null;
		try {
			pkg = activity.getPackageManager().getPackageInfo("cn.com.fentatra.webpaypluginapi", 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// getPackageInfo throws rather than returning null for a missing package, so pkg is null
		// here only after the catch above.
		if(pkg == null){
			Toast.makeText(activity, "没有安装此应用,请先安装！", Toast.LENGTH_SHORT).show();			
			return PLUGIN_NOT_INSTALLED;
		}else{
			// The plugin is not started when the bundled APK is newer; the caller gets
			// PLUGIN_NEED_UPGRADE instead.
			if(needUpdate(activity)){				
				return PLUGIN_NEED_UPGRADE;
			}
		}	
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("cn.com.fentatra.webpaypluginapi","cn.com.fentatra.webpayplugin.ui.SplashActivity2"));
		Bundle bundle = new Bundle();
		bundle.putString("cacerid", cacerid);
		bundle.putString("cashier", cashier);
		bundle.putString("orgappid", orgappid);
		bundle.putString("orgappver", orgappver);
		bundle.putString("HKMerchNo", HKMerchNo);
		bundle.putString("info", info);
		bundle.putString("org_private_key", org_private_key);
		bundle.putString("elralix_public_key", elralix_public_key);		
		bundle.putInt("type", type);
		//根据mode选择服务器地址
		String SERVER_URL = "http://203.0.113.90:3480/cgi-bin/entrans";
		if(mode == 0){
			SERVER_URL = "http://client.payserver.example:80/cgi-bin/entrans";
		}else if(mode == 1){
			SERVER_URL =  "http://203.0.113.90:3480/cgi-bin/entrans";
		}
		bundle.putString("SERVER_URL", SERVER_URL);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, PLUGIN_LAUNCH);
		return PLUGIN_LAUNCH;
	}
	
	/**
	 * 老接口,弃用
	 */
	public static int startPay(Activity activity, String cacerid, String cashier, String orgappid, String orgappver, byte[] encryptiondata, int mode,int type) {
		// Returns 0 without launching anything, a value that matches none of the status constants.
		System.out.println("老接口,弃用");
		return 0;
	}
	
	public static void installWebpayPluginAPI(Activity activity){
		copyFile(activity);
		// The path must match the name copyFile writes with openFileOutput, which places the file
		// under getFilesDir.
		String apk_file = activity.getFilesDir().getAbsolutePath()+File.separator + "WebpayPluginAPI.apk";
		install(activity,apk_file);
	}	
	
	//检查版本更新
	private static boolean needUpdate(Activity activity){
		boolean needUpdate = false;
		//将assets目录下的apk，拷贝到/data/data/<package>/files目录下
		copyFile(activity);
		String path =  activity.getFilesDir().getAbsolutePath()+File.separator + "WebpayPluginAPI.apk";
		PackageManager pm = activity.getPackageManager();
		// Null when the archive cannot be parsed, for example after a failed copy; needUpdate then
		// stays false and the launch goes ahead.
		PackageInfo apkPackageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if(apkPackageInfo != null){
			List<PackageInfo> packageInfos = activity.getPackageManager().getInstalledPackages(0);	    		        
			for(int i=0;i<packageInfos.size();i++){
				PackageInfo packageInfo =  packageInfos.get(i);
				if("cn.com.fentatra.webpaypluginapi".equals(packageInfo.packageName)){
					// For example, bundled versionCode 5 against installed 4 gives true; equal or
					// lower gives false.
					if(apkPackageInfo.versionCode>packageInfo.versionCode){
						needUpdate = true;
						break;
					}
				}
			}
		}
		
		return needUpdate;
	}	
	
	private static void copyFile(Activity activity){
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			myInput = activity.getAssets().open("WebpayPluginAPI.apk");
			myOutput = activity.openFileOutput("WebpayPluginAPI.apk", Context.MODE_WORLD_READABLE);

			// Reads in 1 MiB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024 * 1024];
			int length;

			do {
				length = myInput.read(buffer);
				if (length > 0) {
					myOutput.write(buffer, 0, length);
				} else {
					break;
				}
			} while (true);

			myOutput.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IoFuncs.tryClose(myOutput);
			IoFuncs.tryClose(myInput);
		}				
	}
	
	private static void install(Activity activity,String name){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
	
		File f = new File(name);
		// A file Uri with the APK MIME type lets the VIEW intent open the system package
		// installer.
		intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");

		activity.startActivity(intent); 
	}	
	
	/**
	 * 发送广播，连接蓝牙POS设备
	 */
	public static void connectBluePos(Context context){
		// Without the extra this broadcast asks the plugin to connect.
		Intent intent = new Intent("cn.com.fentatra.webpaypluginapi.action.POSConnectReceiver");
		context.sendBroadcast(intent);	
	}
	
	/**
	 * 发送广播，断开蓝牙POS设备
	 */
	public static void disConnectBluePos(Context context){
		Intent intent = new Intent("cn.com.fentatra.webpaypluginapi.action.POSConnectReceiver");
		// The same action with this extra set to false asks for a disconnect.
		intent.putExtra("cn.com.fentatra.webpayplugin.pos.extra_launch",false);
		context.sendBroadcast(intent);
	}		
	
}
