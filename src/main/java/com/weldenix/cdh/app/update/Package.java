/*
 * Checks a version service for a newer build of this app and installs it. checkUpdate starts a
 * VersionListener with this object as its delegate; the map it yields arrives in dataLoadSuccess,
 * is kept in info, and its versionCode is compared with the installed versionCode. When the
 * server's code is higher, a dialog offers the download, and confirming runs downLoadApk on a
 * background thread, which saves the APK, keeps it only when its package name and signatures match
 * the installed app, and opens the system installer. The dialog and the download both read info,
 * so dataLoadSuccess must have filled it first.
 */
package com.weldenix.cdh.app.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.weldenix.cdh.R;
import com.weldenix.cdh.app.App;
import com.weldenix.cdh.app.http.DataLoadDelegate;
import com.weldenix.cdh.app.http.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pub.functions.StrFuncs;

public class Package implements DataLoadDelegate {

	protected static final String TAG = "Package";
	// 升级地址
	private String updateUrl;
	/**
	 * Holds the last parsed reply from VersionListener; replaced whole in dataLoadSuccess.
	 */
	Map<String, String> info = new HashMap<String, String>();
	private App app;
	public final static String package_name="com.weldenix.cdh"; 
	public final Version version=new Version();
	/**
	 * Reads this package's installed version from PackageManager on each call.
	 */
	public class Version{
		 public int getCode() //返回当前程序版本号 
		    { 
		        // Stays -1 when the package is not found, so any server code of 0 or more then
		        // counts as newer.
		        int code = -1; 
		        PackageManager packageManager = app.getPackageManager(); 
		        PackageInfo packageInfo;
		        try {
		            packageInfo = packageManager.getPackageInfo(package_name, 0);
		            code = packageInfo.versionCode;
		        } catch (NameNotFoundException e) {
		            e.printStackTrace();
		        }
		        return code; 
		    } 
		 public String getName() //返回当前程序版本名 
		    { 
		        // Stays null when the package is not found.
		        String name = null; 
		        PackageManager packageManager = app.getPackageManager(); 
		        PackageInfo packageInfo;
		        try {
		            packageInfo = packageManager.getPackageInfo(package_name, 0);
		            name = packageInfo.versionName;
		        } catch (NameNotFoundException e) {
		            e.printStackTrace();
		        }
		        return name; 
		    } 
	};
	
	public  Package(App app) {
		this.app=app;
	}

	/**
	 * Returns at once; the reply comes back later through dataLoadSuccess or dataLoadFail, posted
	 * to the thread that called this.
	 */
	public void checkUpdate(){
		
		VersionListener versionListener = new VersionListener(this);
		versionListener.send();	
	}	
	
	/** 网络访问 代理*/
	public void dataLoadFail(String requestCode, String msg) {		
		 		
		// Also called by downLoadApk with a null requestCode; the Toast is shown on the active
		// activity, which is why that caller goes through runOnUiThread.
		Toast.makeText(app.getActiveActivity(), "网络异常，请检查网络或"+msg,
				300).show();
	}

	@Override
	public void dataLoadSuccess(String requestCode, Object object) {
		
		// Only replies tagged with VersionListener's simple class name are handled, since that is
		// the request code the listener passes to ResourceListener.
		if(VersionListener.class.getSimpleName().equals(requestCode)){
			info = (Map<String, String>) object;
			try {
				String versionCode = info.get(VersionListener.KEY_VERSION_CODE);
				Log.i(TAG, "云端versionCode："+versionCode+" 客户端:"+version.getCode());			
				//服务器只必须大于当前版本才提示
				if(StrFuncs.notEmpty(versionCode)){
					// For example, server "12" against installed 11 shows the dialog, while "11"
					// or lower does nothing. A non-numeric value throws NumberFormatException,
					// which the catch below swallows, so no dialog appears.
					int code = Integer.valueOf(versionCode);
					if(code > version.getCode()){
						showUpdataDialog();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Reads description and mandatory from info, so it relies on dataLoadSuccess having stored a
	 * reply.
	 */
	protected void showUpdataDialog() {
		Log.i(TAG, "升级啦");
		AlertDialog.Builder builer = new AlertDialog.Builder(app.getActiveActivity());
		builer.setTitle("版本升级");
		builer.setMessage(info.get(VersionListener.KEY_DESCRIPTION));
		// 当点确定按钮时从服务器上下载新的apk，然后安装
		builer.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "下载apk,更新");
				downLoadApk();
			}
		});
		builer.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			// Only the exact string "true" counts as mandatory, and cancelling then finishes the
			// main activity; any other value just closes the dialog.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 强制升级时取消则退出程序，否则关闭对话框
		
				if("true".equals(info.get(VersionListener.KEY_MANDATORY)))
					app.getMainActivity().finish();
				else dialog.dismiss();
			}
		});
		AlertDialog dialog=builer.create();
		
		dialog.show();
	}
	
	
	/**
	 * The progress dialog is shown on the calling thread before the worker starts; the worker
	 * fetches, checks and installs, and any exception is shown as a Toast via runOnUiThread. When
	 * storage is not mounted, getFileFromServer returns null, so nothing is installed and no
	 * message appears.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;
		pd = new ProgressDialog(app.getActiveActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					// The download address is the url field of the reply, passed through
					// HttpUtils.makeUrlNoMobile.
					String url=HttpUtils.makeUrlNoMobile(info.get(VersionListener.KEY_UPDATE_URL));

					File file = getFileFromServer(url, pd);
					sleep(3000);
					// The file is installed only when it is this package and its signatures equal
					// the installed ones; otherwise it is deleted.
					if (hasInstalledSignature(file)) {
						installApk(file);
					} else if (file != null) {
						file.delete();
					}
				} catch (final Exception e) {
					e.printStackTrace();
					app.getActiveActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dataLoadFail(null, e.getMessage());
						}
					});
				} finally {
					pd.dismiss(); 
				}
			}
		}.start();
	}

	/**
	 * Reads the downloaded archive's package name and signatures and compares them with the
	 * installed package. Arrays.equals needs the same signatures in the same order. A null file,
	 * an unparsable archive, another package name, or no installed signatures all give false.
	 */
	private boolean hasInstalledSignature(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = app.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !package_name.equals(archive.packageName)) {
			return false;
		}
		try {
			Signature[] installed = pm.getPackageInfo(package_name,
					PackageManager.GET_SIGNATURES).signatures;
			return installed != null && installed.length > 0
					&& Arrays.equals(installed, archive.signatures);
		} catch (NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * ACTION_VIEW with the APK MIME type on a file Uri makes the system open its package installer
	 * from the active activity.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		app.getActiveActivity().startActivity(intent);
	}
	/**
	 * Returns null when external storage is not mounted. Each download overwrites the same file,
	 * kept in the app's own files so that no other app can replace it before it is installed;
	 * the installer may read it. getContentLength is -1 when unknown, giving a bad progress maximum.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// 获取到文件的大小
			pd.setMax(conn.getContentLength()); 
			InputStream is = conn.getInputStream();
			File file = App.getInstance().getFileStreamPath("update_lock.apk");
			FileOutputStream fos = App.getInstance().openFileOutput(file.getName(), Context.MODE_WORLD_READABLE);
			BufferedInputStream bis = new BufferedInputStream(is);
			try {
				byte[] buffer = new byte[1024];
				int len;
				int total = 0;
				// total counts bytes written so far, the same unit as the value given to setMax,
				// so the bar fills as the body arrives.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					// 获取当前下载量
					pd.setProgress(total);
				}
			} finally {
				// Streams are closed even when reading fails, and the exception still propagates
				// to downLoadApk.
				fos.close();
				bis.close();
				is.close();
			}
			return file;
		} else {
			return null;
		}

	}	
	
	protected void doUpdate(){
		// 升级提示
		String server_url=app.getString(R.string.server_url);
		updateUrl=server_url+updateUrl;
		Uri uri = Uri.parse(updateUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		Log.i(TAG, "app.getActiveActivity()="+app.getActiveActivity());
		app.getActiveActivity().startActivity(intent);
	}
	
	/**
	 * Progress from VersionListener is ignored; download progress goes to the ProgressDialog
	 * instead.
	 */
	@Override
	public void onProgress(String requestCode, int totalSize, int curSize) {

	}

}
