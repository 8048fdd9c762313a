package com.weldenix.cdh.app.http;

import com.weldenix.cdh.app.http.listener.ResourceListener;

import java.util.Map;
import java.util.Vector;

import pub.functions.StrFuncs;

public class Request {
	public String url;
	
	/**
	 * use for post method
	 */
	public byte[] post; 
	
	public Map<String, String> requestProperties;
	
	/**
	 * request priority, the request queue is ordered by it
	 */
	public int priority;
	public boolean checkExpires;
	public boolean checkModified;
	
	/**
	 * Local file path the response should be written to
	 */
	public String filePath;
	public boolean shouldCache;
	
	
	public String key;
	
	public Request(String url, byte[] post, Map<String, String> requestProperties, 
			       int priority, boolean checkExpires, boolean checkModified, 
			       boolean shouldCache, String filePath) {
		this.url = url;
		this.post = post;
		this.requestProperties = requestProperties;
		this.priority = priority;
		this.checkExpires = checkExpires;
		this.checkModified = checkModified;
		this.filePath = filePath;
		this.shouldCache = shouldCache;
		// The key comes from the URL plus, for POST, the body, so identical URL and body share a
		// key and merge into one request.
		key = StrFuncs.hashKey(url);
		if (post != null){
			key += StrFuncs.hashKey(post);
		}
		
	}
	/**
	 * Listeners are kept unique by equals, so adding the same listener twice still gives one
	 * callback per result.
	 */
	public Vector<ResourceListener> listeners = new Vector<ResourceListener>(1);
	
	/**
	 * Set from other threads and read in the worker loop without synchronization, so it is volatile.
	 */
	public volatile boolean isCancel;
	
	public void addListener(ResourceListener to) {
		if(listeners.contains(to) == false) {
			listeners.add(to);
		}
	}
}
