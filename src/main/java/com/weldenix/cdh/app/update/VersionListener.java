/*
 * Fetches the version reply from the version_url resource and flattens one JSON section into a
 * string map for its delegate. send builds the URL and queues a request through ResourceListener.
 * When the reply arrives, ResourceListener calls handleData, and the returned map goes to the
 * delegate's dataLoadSuccess with request code "VersionListener".
 */
package com.weldenix.cdh.app.update;

import android.os.Handler;
import android.util.Log;

import com.weldenix.cdh.R;
import com.weldenix.cdh.app.App;
import com.weldenix.cdh.app.http.DataLoadDelegate;
import com.weldenix.cdh.app.http.HttpUtils;
import com.weldenix.cdh.app.http.listener.ResourceListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionListener extends ResourceListener { 
	public static final String TAG = "VersionListener";
	
	public static final String KEY_VERSION_CODE="versionCode";
	public static final String KEY_VERSION_NAME="versionName";
	public static final String KEY_MANDATORY="mandatory";
	public static final String KEY_UPDATE_URL="url";
	public static final String KEY_DESCRIPTION="description";
	/**
	 * Name of the JSON object inside the reply that holds the five fields above.
	 */
	public static final String KEY_MALL="android-cdh";

	/**
	 * These hide the same-named ResourceListener fields; the inherited request and notify code
	 * uses the superclass copies, which super(...) fills.
	 */
	protected DataLoadDelegate delegate;
	protected String errorMsg;
	protected Handler mHandler;
	protected App app;

	/**
	 * A single map per listener, filled in place and returned by each handleData call.
	 */
	private Map<String,String> info;


	public VersionListener(DataLoadDelegate delegate) {
		super(delegate,VersionListener.class.getSimpleName());
		this.mHandler = new Handler();
		this.delegate = delegate;
		this.app = App.getInstance();
		this.info = new HashMap<String,String>();
	}

	public void send(){
		String url = HttpUtils.makeUrlNoMobile(app.getString(R.string.version_url));
		Log.i(TAG,"VersionListener url=");
		// Uses ResourceListener's three-argument addRequest, so the request carries no body and no
		// extra headers.
		super.addRequest(url, 1, this);

	}
	/**
	 * A null map is replaced because addPostRequest expects non-null params; the map is passed
	 * there as the params it encodes.
	 */
	public void addRequest(String url, byte[] post, Map<String, Object> requestPropertiesMap, int priority, ResourceListener listener, String filePath){
		if(null == requestPropertiesMap){
			requestPropertiesMap = new HashMap<String, Object>();
		}
		//不允许gzip压缩
		requestPropertiesMap.put("Accept-Encoding", "");
		super.addPostRequest(url,requestPropertiesMap,priority,listener,filePath);
	}

	/**
	 * Bytes are decoded with the platform default charset. Missing or JSON-null fields become
	 * empty strings and the rest are trimmed, so {"android-cdh":{"versionCode":" 12 "}} gives
	 * versionCode "12" and "" for the other four keys. Without that section the map is returned
	 * unchanged, and a parse error is swallowed, so a partly filled map may come back and the
	 * delegate still sees success.
	 */
	protected Object handleData(byte[] data, String mMIMEtype) {
		try{
			String jsonText = new String(data);
			Log.e(TAG, "jsonText=" + jsonText);
			JSONObject json = new JSONObject(jsonText);
			if(!json.isNull(KEY_MALL)){
				JSONObject jsonMall = json.getJSONObject(KEY_MALL);
				info.put(KEY_VERSION_CODE, jsonMall.isNull(KEY_VERSION_CODE)?"":jsonMall.getString(KEY_VERSION_CODE).trim());
				info.put(KEY_VERSION_NAME, jsonMall.isNull(KEY_VERSION_NAME)?"":jsonMall.getString(KEY_VERSION_NAME).trim());
				info.put(KEY_MANDATORY, jsonMall.isNull(KEY_MANDATORY)?"":jsonMall.getString(KEY_MANDATORY).trim());
				info.put(KEY_UPDATE_URL, jsonMall.isNull(KEY_UPDATE_URL)?"":jsonMall.getString(KEY_UPDATE_URL).trim());
				info.put(KEY_DESCRIPTION, jsonMall.isNull(KEY_DESCRIPTION)?"":jsonMall.getString(KEY_DESCRIPTION).trim());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return info;
	}
}
