/*
 * Keeps the account and password in memory, loaded from SharedPreferences on construction, and
 * each setter writes the new value through to storage. The server URL comes once from a string
 * resource and is never saved.
 */
package com.weldenix.cdh.app;

import android.content.SharedPreferences;

import com.weldenix.cdh.R;

public class Settings {
	private SharedPreferences prefs;
	private String serverUrl;
	private String account;// 帐号
	private String pwd;// 密码

	public Settings(SharedPreferences prefs) {
		this.prefs = prefs;

		this.account = prefs.getString("account", null);
		this.pwd = prefs.getString("pwd", null);

		// Needs App.getInstance() to be non-null, which holds when this is built from
		// App.initGlobalVars().
		this.serverUrl = App.getInstance().getRescString(R.string.server_url);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * A null value removes the key. String, Boolean and Integer values are stored by type; any
	 * other type throws before commit, so nothing is written. commit() writes synchronously.
	 */
	private void savePreference(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			throw new RuntimeException("unsupported data type");
		}
		editor.commit();
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
		savePreference("account", account);
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
		savePreference("pwd", pwd);
	}

}
