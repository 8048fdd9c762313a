package com.weldenix.cdh.wxapi;

public class Constants {
	//微信支付相关
	public static final String APP_ID="YOUR_WX_APP_ID";
	public static final String MCH_ID="YOUR_WX_MCH_ID";
	public static final String API_KEY="YOUR_WX_API_KEY";

	public static String WX_RESULT_ACTION = "WX_RESULT_ACTION";
	public static String WX_RESULT_PERMISSION = "com.weldenix.cdh.permission.WX_RESULT";
	/**
	 * Values of the "code" extra on the WX_RESULT_ACTION broadcast; any other value is answered
	 * as an error.
	 */
	public static int  RESULT_SUCCESS = 0;
	public static int  RESULT_ERROR = -1;
	public static int  RESULT_CANCEL = -2;

}
