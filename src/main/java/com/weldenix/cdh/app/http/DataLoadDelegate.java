package com.weldenix.cdh.app.http;

/*
 * 公共访问类，接收http返回数据的接口
 * 
 * 所有返回数据的功能都应该实现此接口
 */
public interface DataLoadDelegate {
	/**
	 * 读取数据
	 * 
	 * @param taskname
	 * @param total
	 *            全部数量
	 * @param current
	 *            当前数量
	 */
	public void onProgress(String taskname, int total, int current);

	/**
	 * 读取成功
	 * 
	 * @param taskname
	 * @param data
	 */
	public void dataLoadSuccess(String taskname, Object data);

	/**
	 * 读取失败
	 * 
	 * @param taskname
	 * @param errormsg
	 */
	public void dataLoadFail(String taskname, String errormsg);
}
