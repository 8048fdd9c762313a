/*
 * Status strings for login, session and network outcomes. Each value equals its constant's name
 * except ERROR_USERNAME_PWD_NOT_MATCH, whose value has no ERROR_ prefix, so comparisons must use
 * the constant.
 */
package com.weldenix.cdh.app.http;

public class HttpConsts {
	public static final String TEL_NOT_FOUND = "TEL_NOT_FOUND";
	public static final String TEL_FIRST_LOGIN_BUT_USERNAME_PWD_NOT_MATCH = "TEL_FIRST_LOGIN_BUT_USERNAME_PWD_NOT_MATCH";// 手机号首次登录，但输入的用户名密码错误
	public static final String ERROR_USERNAME_PWD_NOT_MATCH = "USERNAME_PWD_NOT_MATCH";// 用户名密码错误
	public static final String ERROR_SESSION_TIMEOUT = "ERROR_SESSION_TIMEOUT";// 会话超时
	public static final String ERROR_SERVICE_ERROR = "ERROR_SERVICE_ERROR";// 服务器发生错误
	public static final String ERROR_NO_NETWORK = "ERROR_NO_NETWORK";// 无法连接服务器
	public static final String ERROR_OPENING_NETWORK_FILE = "ERROR_OPENING_NETWORK_FILE";// 无法连接文件服务器
}
