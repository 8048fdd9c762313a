/*
 * Base for one HTTP request whose reply a subclass turns into a result with handleData, which is
 * then passed back to a DataLoadDelegate. Subclasses call addRequest or addPostRequest, which
 * check connectivity and hand the URL, body, headers and this listener to app.httpRequestHandler;
 * that handler then calls onProgress and dataReceived. Each delegate callback is posted through
 * mHandler, so it runs on the thread that built the listener. errorMsg and result are shared by
 * dataReceived, addPostRequest and notifyDelegate, where a null or empty errorMsg means success,
 * and cancel sets isCancel so that notifyDelegate stops reporting.
 */
package com.weldenix.cdh.app.http.listener;

import android.os.Handler;
import android.util.Log;

import com.weldenix.cdh.app.App;
import com.weldenix.cdh.app.http.DataLoadDelegate;
import com.weldenix.cdh.app.http.HttpUtils;
import com.weldenix.cdh.app.http.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ResourceListener {

    private int mCurSize;
    private int mTotalSize;

    protected static final String TAG = "ResourceListener";
    protected DataLoadDelegate delegate;
    protected Handler mHandler = null;
    /**
     * Set by dataReceived only when the error code is empty; otherwise it keeps its earlier value,
     * initially null, and that is what dataLoadSuccess would receive.
     */
    protected Object result = null;
    protected String errorMsg;
    protected String requestCode;
    /**
     * Key returned by the request handler and used by cancel; stays null when no request was sent.
     */
    protected String requestKey;
    private static final String boundary = "yPfiWuhJy3h4mIQ9Bp6HIFh2BZC5iwpBB";
    /**
     * volatile so that a value set by cancel on one thread is seen by notifyDelegate running on
     * another.
     */
    protected volatile boolean isCancel = false;
    protected App app;

    /**
     * new Handler() binds to the calling thread's Looper, so a listener with a delegate must be
     * built on a thread that has one, and every callback is posted back to that thread. With a
     * null delegate no handler is made and no callback is ever posted.
     */
    public ResourceListener(DataLoadDelegate delegate, String code) {
        this.app = App.getInstance();
        this.delegate = delegate;
        if (delegate != null) {
            mHandler = new Handler();
        }
        this.requestCode = code;
    }

    protected void addRequest(String url, int priority, ResourceListener listener) {
        addRequest(url, null, null, priority, listener,null, false);
    }

    protected void addRequest(String url, int priority, ResourceListener listener, String filePath) {
        addRequest(url, null, null, priority, listener, filePath, false);
    }

    protected void addRequest(String url, int priority, ResourceListener listener, String filePath, Map<String, String> requestProperties) {
        addRequest(url, null, requestProperties, priority, listener, filePath, false);
    }

    /**
     * Every other addRequest overload ends here, and addPostRequest does too once its body is
     * built. Without a connection nothing is sent, requestKey keeps its old value, and the
     * delegate gets dataLoadFail with ERROR_NO_NETWORK instead.
     */
    protected void addRequest(String url, byte[] post, Map<String, String> requestProperties, int priority, ResourceListener listener, String filePath, boolean cache) {
        if(check()) {
            Log.i(TAG, "====发请求===");
            requestKey = app.httpRequestHandler.addRequest(url, post, requestProperties, priority, listener, filePath, cache);
        } else {
            Log.i(TAG, "=====不发请求===");
            if(mHandler!=null && delegate!=null) {
                mHandler.post(new Runnable(){
                    public void run(){
                        delegate.dataLoadFail(requestCode, "ERROR_NO_NETWORK");
                    }
                });
            }
        }
    }

    private boolean check() {
        return HttpUtils.isConnect(app);
    }

    /**
     * 发送post请求
     * @param url
     * @param params 请求参数(不能为null)
     * @param priority 连接优先级
     * @param listener 监听器
     * @param filePath 文件路径
     */
    protected void addPostRequest(String url, Map<String, Object> params, Map<String, String> requestPropertiesMap,int priority, ResourceListener listener, String filePath) {
        // Headers go into a new map so that the added Content-type never changes the caller's map;
        // a null map just gives an empty one. Multipart params get a multipart body with the fixed
        // boundary, others a URL-encoded body with no Content-type added here. An IOException
        // while encoding sends nothing and reports dataLoadFail with the exception text unless
        // cancelled.
        final ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byte[] post;
        try {
            Map<String, String> requestPros = new HashMap<String, String>();
            if(null != requestPropertiesMap){
                requestPros.putAll(requestPropertiesMap);
            }
            //设置参数
            if (HttpUtils.isMultipart(params)) {
                requestPros.put("Content-type","multipart/form-data;   boundary="+boundary);
                HttpUtils.setMultipartParams(byteOutStream, params, boundary);
                post = byteOutStream.toByteArray();
            } else {
                HttpUtils.setUrlEncodedParams(byteOutStream, params);
                post = byteOutStream.toByteArray();
            }
            addRequest(url, post, requestPros, priority, listener, filePath, false);
        } catch (IOException e) {
            Log.e(TAG, "add post request IOException " + e);
            e.printStackTrace();
            errorMsg = "add post request IOException " + e;
            notifyDelegate();
        } finally {
            // Closing a ByteArrayOutputStream has no effect; the bytes were already copied out by
            // toByteArray.
            if (null != byteOutStream) {
                try {
                    byteOutStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close byteOutStream IOException " + e);
                    e.printStackTrace();
                }
            }
        }
    }

    protected void addPostRequest(String url, Map<String, Object> params,int priority, ResourceListener listener) {
        addPostRequest(url, params, null, priority, listener, null);
    }

    protected void addPostRequest(String url, Map<String, Object> params,int priority, ResourceListener listener, String filePath) {
        addPostRequest(url, params, null, priority, listener, filePath);
    }

    /**
     * The values are kept in fields and the posted task reads them when it runs, so several quick
     * calls may all report the latest pair.
     */
    public void onProgress(int totalSize, int currentSize) {
        mTotalSize = totalSize;
        mCurSize = currentSize;
        if(delegate!= null && mHandler != null) {
            mHandler.post(new Runnable(){
                public void run(){
                    delegate.onProgress(requestCode, mTotalSize, mCurSize);
                }
            });
        }
    }

    /**
     * A null or empty mErrCode means the download worked: handleData turns the bytes into result,
     * and any exception it throws becomes the failure message. A non-empty code skips handleData
     * and is passed on as the message, so a code X reaches dataLoadFail(requestCode, X).
     */
    public void dataReceived(Request request, final byte[] mbuf, final String mMIMEtype, final String mErrCode) {
        this.errorMsg = mErrCode;
        if(mErrCode==null || mErrCode.equals("")) {
            try {
                this.result = handleData(mbuf, mMIMEtype);
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "handleData Exception: " + e.getMessage();
            }
        }
        notifyDelegate();
    }

    /**
     * mHandler needs no null check here because the constructor makes it whenever delegate is
     * non-null. errorMsg and result are read when the posted task runs, not when it is posted.
     */
    private void notifyDelegate() {
        if(!isCancel && delegate != null) {
            if(errorMsg==null || errorMsg.equals("")) {
                mHandler.post(new Runnable(){
                    public void run(){
                        delegate.dataLoadSuccess(requestCode, result);
                    }
                });

            } else {
                mHandler.post(new Runnable(){
                    public void run(){
                        delegate.dataLoadFail(requestCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * Stops later callbacks from dataReceived and asks the handler to drop the request by
     * requestKey; a no-network failure already posted by addRequest is not checked against
     * isCancel and still arrives.
     */
    public void cancel() {
        isCancel = true;
        app.httpRequestHandler.cancelRequest(requestKey);
    }

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * Turns the raw reply into the object given to dataLoadSuccess; called only when the error
     * code is empty.
     */
    protected abstract Object handleData(byte[] mbuf, String mimeType);
}
