/*
 * Holds process-wide state for the app as an Android Application subclass: settings, package info,
 * HTTP handler, sound manager, cache path and references to the main and active activities. The
 * constructor publishes the instance before onCreate runs, and onCreate then builds settings and
 * package data before services. Settings and SoundManager both reach back through getInstance()
 * while being built, so that order matters. Other code reads and writes the public fields
 * directly, with no synchronization.
 */
package com.weldenix.cdh.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;

import com.weldenix.cdh.MainActivity;
import com.weldenix.cdh.app.http.HttpRequestHandler;
import com.weldenix.cdh.app.update.Package;
import com.weldenix.plugin.NavigationPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.LOG;

public class App extends Application {
	public final static String NAME = "cdh_mall";
	public final static String TAG = "App";
	/**
	 * Assigned in the constructor rather than in onCreate, so getInstance() is already non-null
	 * when Settings and SoundManager call it during onCreate.
	 */
	private static App _instance;

	/**
	 * Created in the constructor, so it is bound to the looper of the thread that constructs App;
	 * quit() posts its work here.
	 */
	public Handler handler = new Handler();
	public HttpRequestHandler httpRequestHandler;
	public boolean isUpdating = false;
	public boolean MainFinish; // 主框架是否已完成初始化
	public String pay_result; // 支付结果
	public Settings settings;
	public Package pkg;
	public String cachePath; // 缓存路径
	public String logintel; // 登录的手机号
	public SoundManager soundManager;
	public long loadSound; // 声音初始化时的毫秒数

	private MainActivity mainActivity;
	private Activity activeActivity;

	private Date startTime; // app启动时间

	private List<String> mapPackages;

	@Override
	public void onCreate() {
		super.onCreate();

		cachePath = this.getCacheDir().getAbsolutePath();
		httpRequestHandler = HttpRequestHandler.getInstance();

		// Must come before initServices(): Settings reads the server URL through
		// App.getInstance(), and SoundManager is built afterwards from the same instance.
		initGlobalVars();
		initServices();
	}

	public static App getInstance() {
		return _instance;
	}

	public String getRescString(int resId) {
		return this.getResources().getString(resId);
	}

	private void initGlobalVars() {
		SharedPreferences prefs = this.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		this.settings = new Settings(prefs);
		this.cachePath = this.getCacheDir().getAbsolutePath();
		this.pkg = new Package(this);
	}

	private void initServices() {
		this.httpRequestHandler = HttpRequestHandler.getInstance();
		// Millisecond timestamp taken just before SoundManager is created.
		this.loadSound = new Date().getTime();
		this.soundManager = new SoundManager(this);
	}

	public App() {
		_instance = this;
		startTime = new Date();
	}

	public Context getContext() {
		return this;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setActiveActivity(Activity activeActivity) {
		this.activeActivity = activeActivity;
	}

	public Activity getActiveActivity() {
		return activeActivity;
	}

	public Date getStartTime() {
		return this.startTime;
	}

	/**
	 * Returns the cached list only when it is non-empty. If none of the installed packages match,
	 * an empty list is rebuilt on every call and the installed packages are scanned again each
	 * time.
	 */
	public List<String> getMapPackages() {
		if (this.mapPackages != null && this.mapPackages.size() > 0) {
			return this.mapPackages;
		}

		mapPackages = new ArrayList<String>();

		// 获取当前已安装的所有应用的包名信息
		List<PackageInfo> packageInfos = getPackageManager()
				.getInstalledPackages(0);
		if (packageInfos != null) {
			for (PackageInfo pInfo : packageInfos) {
				String packageName = pInfo.packageName;
				LOG.i("App", "packageName=" + packageName);
				// Keeps only packages listed in NavigationPlugin.packageNames; for example, if
				// just one of those names is installed, the result holds that single name.
				if (NavigationPlugin.packageNames.contains(packageName)) {
					mapPackages.add(packageName);
				}
			}
		}
		return mapPackages;
	}

	/**
	 * 退出应用
	 */
	public void quit() {
		// The close is posted to the handler rather than run inline, so quit() returns at once and
		// the close happens later on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// 关闭网络
				HttpRequestHandler.close();
			}
		});
	}
}
