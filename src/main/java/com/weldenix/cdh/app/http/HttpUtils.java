/*
 * Answers network questions from the ConnectivityManager's active network, builds request URLs on
 * the server address kept in the app settings, and writes POST bodies into a caller's
 * OutputStream. isMultipart tells a caller which body writer fits a parameter map: any File value
 * needs the multipart form, and otherwise URL-encoded pairs do. Neither writer closes the stream.
 */
package com.weldenix.cdh.app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldenix.cdh.app.App;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;

import pub.functions.FsFuncs;

/**
 * Network state, server URLs and request bodies for the HTTP queue.
 */
public class HttpUtils {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the service or an active network is missing, so the public checks then answer
		// false or null.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isConnect(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFiActive(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only the type is checked, not isConnected, so a WiFi network that is not yet connected
		// still counts.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The active network's extra info (its APN), or null without a network.
	 */
	public static String getApnName(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info == null ? null : info.getExtraInfo();
	}

	/**
	 * The server URL from the settings and the path, joined by exactly one '/'.
	 */
	public static String makeUrlNoMobile(String path) {
		String server = App.getInstance().settings.getServerUrl();
		if (server.endsWith("/")) {
			// Only one trailing '/' is cut. Base "x/" with path "/a" gives "x/a", and base "x"
			// with path "a" also gives "x/a".
			server = server.substring(0, server.length() - 1);
		}
		return path.startsWith("/") ? server + path : server + "/" + path;
	}

	public static boolean isMultipart(Map<String, Object> params) {
		for (Object value : params.values()) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A multipart/form-data body: one part per entry, a File as a file part with its bytes.
	 */
	public static void setMultipartParams(OutputStream out, Map<String, Object> params, String boundary) throws IOException {
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append('"');
			Object value = entry.getValue();
			if (value instanceof File) {
				File file = (File) value;
				head.append("; filename=\"").append(file.getName()).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(head.toString().getBytes("UTF-8"));
				// The file's bytes come back as one array, so the whole file sits in memory while
				// it is written.
				out.write(FsFuncs.getContent(file.getAbsolutePath()));
			} else {
				// Other values become text through StringBuilder.append, so a null value is sent
				// as "null".
				head.append("\r\n\r\n").append(value);
				out.write(head.toString().getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// This is the closing delimiter, and an empty map writes only this line.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
	}

	/**
	 * name=value pairs, URL-encoded as UTF-8 and joined by '&'.
	 */
	public static void setUrlEncodedParams(OutputStream out, Map<String, Object> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// '&' goes only between pairs, so an empty map writes nothing.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		out.write(body.toString().getBytes("UTF-8"));
	}
}
