/*
 * Runs a fixed pool of worker threads that fetch URLs with HttpURLConnection and hand each
 * response to the request's listeners, either as a byte array or written to a file, with progress
 * reported along the way. Callers enqueue work through addRequest. It merges a call whose key
 * matches a request already downloading or queued, and keeps the queue ordered by ascending
 * priority value. Each worker waits on the queue's monitor, takes the head, records it in the
 * downloading map, tries the fetch up to three times, removes it from the map and then notifies
 * listeners unless the request was cancelled. The handler's own lock guards edits to the map and
 * the queue, while the queue monitor is used only for wait and notify.
 */
package com.weldenix.cdh.app.http;

import android.annotation.SuppressLint;
import android.util.Log;

import com.weldenix.cdh.app.App;
import com.weldenix.cdh.app.http.listener.ResourceListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import pub.functions.FsFuncs;
import pub.functions.IoFuncs;

/**
 * 资源请求类
 */
@SuppressLint("NewApi")
public class HttpRequestHandler {
    private static final String TAG = "httpRequestHandler";
    /**
     * Created lazily by getInstance and cleared by close; since the constructor starts the
     * workers, each new instance brings a new thread pool.
     */
    private static HttpRequestHandler instance;

    /**
     * Connect timeout in milliseconds (30 seconds); SO_TIMEOUT reuses the same value as the read
     * timeout.
     */
    private static final int CON_TIMEOUT = 30000;
    private static final int SO_TIMEOUT = CON_TIMEOUT;

    private static final int NBR_NETWORK_THREADS = 3;
    /**
     * Read chunk size; progress is reported after every chunk, so a 10,000-byte body yields at
     * least ten onProgress calls.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Attempts per request; the counter is raised in a finally block, so exceptions and the -1
     * response code each use up one attempt.
     */
    private static final int MAX_RETRY = 3;
    
    /**
     * These codes reach listeners as the error argument; for a non-200 status the code is instead
     * the number joined to the reason phrase, such as "404Not Found".
     */
    public static final String ERROR_NO_NETWORK = "ERROR_NO_NETWORK";
    public static final String ERROR_OPENING_NETWORK_FILE = "ERROR_OPENING_NETWORK_FILE";
    public static final String ERROR_SERVICE_ERROR = "ERROR_SERVICE_ERROR";
    /**
     * Volatile because stop writes it on a caller thread while every worker reads it in its loop.
     */
    private volatile boolean running;
    
    /**
     * 代理
     */
    private Proxy proxy = null;
    /**
     * Set only in the constructor, and even then the proxy is used only when Wi-Fi is not active.
     */
    private boolean isProxyEnable = false;
    
    private App app;
    /**
     * Pending requests in the order addToQueue gives them; its monitor is also what idle workers
     * wait on.
     */
    private Vector<Request> requestQueue;
    /**
     * Requests a worker has taken, keyed by Request.key; lets addRequest attach listeners to
     * in-flight work and cancelRequest flag it.
     */
    private HashMap<String, Request> downloadingRequestMap;
    private Vector<DownloadThread> downloadThreads;
    /**
     * Workers unbox this in their pause loop, so start assigns false before any thread is created.
     */
    private volatile Boolean isPaused;
    
    /**
     * Each pass of the loop handles at most one request, and any exception is caught at the end of
     * the pass so the thread keeps serving the queue.
     */
    private class DownloadThread extends Thread {
        public void run() {
            while (running) {
                try {
                    // Several workers can wake for one notify and find the queue already drained;
                    // getFromQueue then returns null and the loop goes round again. The queue is
                    // checked under its lock, so a request added before the wait is not missed.
                    synchronized (requestQueue) {
                        while (requestQueue.isEmpty() && running) {
                            requestQueue.wait();
                        }
                    }

                    // The pause is looked at after the wait, so a request added while suspended
                    // waits for resume.
                    while (isPaused && running) {
                        sleep(200);
                    }

                    // 取出request
                    Request request = getFromQueue(requestQueue);

                    // 取出后有可能已经被取消了
                    if (request == null || request.isCancel) {
                        continue;
                    }

                    // start
                    startDownloading(request);

                    // What the listeners receive; a null error code means success.
                    byte[] data = null;
                    String mMIMEtype = null;
                    String mErrCode = null;

                    // The loop body runs once; it exists so the network check can break straight
                    // to finishDownloading.
                    do {  //do while 1 : for jump
                        // 检查网络状态
                        if (!HttpUtils.isConnect(App.getInstance())) {
                            // No attempt is made, but listeners still receive this code with null
                            // data.
                            mErrCode = ERROR_NO_NETWORK;
                            break;
                        }

                        // 请求网络
                        HttpURLConnection con = null; // 获取连接对象

                        InputStream is = null;
                        GZIPInputStream gzis = null;
                        ByteArrayOutputStream baos = null;

                        // error stays true until a body has been fully read; cancellation stops
                        // further attempts.
                        int i = 0;
                        boolean error = true;
                        while (i < MAX_RETRY && error && !request.isCancel) {
                            try {
                                // Cleared per attempt so a later success is not reported with an
                                // earlier attempt's error.
                                mErrCode = null;
                                URL url = new URL(request.url);
                                // 判断是wap网络还是net网络，进行不同设置
                                if (isProxyEnable && proxy != null && !HttpUtils.isWiFiActive(App.getInstance())) {
                                    con = (HttpURLConnection) url.openConnection(proxy);
                                } else {
                                    con = (HttpURLConnection) url.openConnection();
                                }

                                con.setDoInput(true);// 从服务器获取流数据

                                con.setConnectTimeout(CON_TIMEOUT);
                                con.setReadTimeout(SO_TIMEOUT);
                                // 设置http参数
                                if (request.requestProperties != null) {
                                    for (Map.Entry<String, String> entry : request.requestProperties.entrySet()) {
                                        con.addRequestProperty(entry.getKey(), entry.getValue());
                                    }
                                }
                                // 开始连接
                                if (request.post != null) {
                                    Log.d(TAG, "send post request url=" + request.url);
                                    // Writing the body opens the connection, so connect is called
                                    // only for a request without a body.
                                    con.setDoOutput(true);
                                    con.setRequestMethod("POST");
                                    con.getOutputStream().write(request.post);
                                    con.getOutputStream().flush();
                                } else {
                                    con.connect();
                                }

                                // getResponseCode forces the response to be read if it has not
                                // been yet.
                                mMIMEtype = con.getContentType();
                                int code = con.getResponseCode();

                                // -1 means the reply was not valid HTTP; continue still runs the
                                // finally block, which counts the attempt, so the request is
                                // retried.
                                if (code == -1) {
                                    mErrCode = ERROR_SERVICE_ERROR;
                                    data = null;
                                    Log.e(TAG, "doGet error:" + mErrCode + " url:" + request.url);
                                    // 没有有效的响应码，重试
                                    continue;
                                }
                                // Any other status besides 200, including other 2xx codes, ends
                                // the attempts at once; break also runs the finally block.
                                if (code != HttpURLConnection.HTTP_OK) {
                                    mErrCode = code + con.getResponseMessage();
                                    data = null;
                                    Log.e(TAG, "doGet error:" + mErrCode + " url:" + request.url);
                                    break;
                                }

                                is = con.getInputStream();
                                String enc = con.getHeaderField("content-encoding");
                                InputStream in;
                                // Decompression applies only when the header, once trimmed, is
                                // exactly "gzip".
                                if ((enc != null) && (enc.trim().equals("gzip"))) {
                                    in = gzis = new GZIPInputStream(is);
                                } else {
                                    in = is;
                                }

                                // 获取数据
                                byte[] temp = new byte[BUFFER_SIZE];
                                int len;

                                // -1 when the server sends no length; it is passed unchanged to
                                // onProgress.
                                int total = con.getContentLength();
                                int current = 0;
                                // In file mode data stays null, so listeners must take the result
                                // from the file at request.filePath.
                                if (request.filePath != null) {
                                    //存储文件
                                    String dir = FsFuncs.getDir(request.filePath);
                                    File fdir = new File(dir);
                                    if (!fdir.exists()) {
                                        fdir.mkdirs();
                                    }
                                    // The mkdirs result is not used; existence is checked again so
                                    // a failure is reported with the directory name, and break
                                    // makes no further attempts.
                                    if (!fdir.exists()) {
                                        error = true;
                                        mErrCode = "无法创建目录" + dir;
                                        break;
                                    }
                                    FileOutputStream fos = null;
                                    try {
                                        fos = new FileOutputStream(request.filePath);
                                        // Cancellation is checked before each read, so a cancelled
                                        // download stops within one chunk and leaves a partial
                                        // file.
                                        while (!request.isCancel && (len = in.read(temp)) != -1) {
                                            fos.write(temp, 0, len);
                                            current += len;

                                            notifyOnProgress(request, total, current);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        error = true;
                                        mErrCode = "无法写入文件" + dir;
                                    } finally {
                                        IoFuncs.tryClose(fos);
                                    }
                                } else {
                                    baos = new ByteArrayOutputStream();
                                    while (!request.isCancel && (len = in.read(temp)) != -1) {
                                        baos.write(temp, 0, len);
                                        current += len;

                                        notifyOnProgress(request, total, current);
                                    }

                                    baos.flush();

                                    data = baos.toByteArray();
                                }

                                // Also reached when the read loop ended because of cancellation.
                                error = false;
                                break;

                            } catch (Exception e) {
                                // i is the zero-based attempt index here.
                                Log.e(TAG, "load url " + request.url + " " + i + " time error:" + e.getMessage());
                                mErrCode = ERROR_OPENING_NETWORK_FILE;
                            } finally {
                                // Counting in finally means every exit from an attempt, including
                                // continue, uses up one of the MAX_RETRY tries.
                                i++;

                                // Connection and streams are released after each attempt so a
                                // retry starts with a fresh connection.
                                if (con != null) {
                                    con.disconnect();
                                }

                                if (gzis != null) {
                                    gzis.close();
                                }

                                if (is != null) {
                                    is.close();
                                }

                                if (baos != null) baos.close();
                            }
                        }

                        // Leaves the single-pass block once the attempts are over.
                        break;
                    } while (true);

                    // 完成
                    finishDownloading(request);

                    // Cancelled requests get no completion callback; cancelRequest or
                    // abortDownloads has already dropped them from the map.
                    if (request.isCancel) continue;

                    notifyListeners(request, data, mMIMEtype, mErrCode, request.filePath);
                } catch (Exception ex) {
                    Log.e(TAG, "Unexpected error loading resource from network:" + ex.getMessage());
                }
            }
        }
    }
    
    /**
     * Each listener's exception is caught on its own, so one failing listener stops neither the
     * others nor the download.
     */
    private void notifyOnProgress(Request request, int mTotal, int mCurrent) {
        Vector<ResourceListener> listeners = request.listeners;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                try {
                    listeners.elementAt(i).onProgress(mTotal, mCurrent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reads the system's default proxy, installs a cookie store, then starts the workers last,
     * once the queue and map exist.
     */
    private HttpRequestHandler() {
        Log.d(TAG, "new HttpRequestHandler");

        app = App.getInstance();

        requestQueue = new Vector<Request>();
        downloadingRequestMap = new HashMap<String, Request>();
        downloadThreads = new Vector<DownloadThread>(NBR_NETWORK_THREADS);
        
        String proxyHost = android.net.Proxy.getDefaultHost();
        int proxyPort = android.net.Proxy.getDefaultPort();
        
        String apn = HttpUtils.getApnName(App.getInstance());
        Log.d(TAG, "host = " + proxyHost + " port = " + proxyPort + "apn = " + apn + "#");
        // The proxy is enabled only with a non-empty host, a positive port and a known APN other
        // than cmwap.
        if(proxyHost != null && !proxyHost.equals("") && proxyPort > 0 && apn != null && !apn.equalsIgnoreCase("cmwap")){
        	Log.d(TAG, "enable proxy! host = " + proxyHost + " port = " + proxyPort );
        	isProxyEnable = true;
        	SocketAddress addr = new InetSocketAddress(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());  
        	proxy = new Proxy(Proxy.Type.HTTP, addr);
        }
        
        // setDefault is process-wide, so every HttpURLConnection in the app, on every worker,
        // shares this cookie store.
        CookieManager cm = new CookieManager();
        CookieHandler.setDefault(cm);
        
        start(NBR_NETWORK_THREADS);  //开始请求
        
    }

    /**
     * Threads leave their loop only after finishing their current pass; a thread blocked in wait
     * needs a notify to see running turn false, which close sends.
     */
    public void stop() {
        abortDownloads();
        running = false;
    }
     
    /**
     * Empties the pending queue and flags in-flight requests; their workers finish the current
     * chunk and then skip the listeners.
     */
    public synchronized void abortDownloads() {
        requestQueue.removeAllElements();
        Iterator<Request> iter = downloadingRequestMap.values().iterator();
        while (iter.hasNext()) {
            iter.next().isCancel = true;
        }
        
        downloadingRequestMap.clear();
    }

    /**
     * The running check makes a second call do nothing, so the pool is never doubled.
     */
    private void start( int nbrNetworkThreads) {
        Log.d(TAG, "start running = " + running );

        if (running) {
            return;
        }
        
        running = true;
        isPaused = false;
        // Counts down from n-1 to 0; with n = 3 it runs for i = 2, 1, 0 and creates three threads.
        for (int i = nbrNetworkThreads; --i >= 0; ) {
            downloadThreads.addElement(createNetworkThread());
        }
        
    }

    /**
     * Removes the first item from the queue
     *
     */
    private synchronized Request getFromQueue(Vector<Request> requests) {
        // It locks the handler, not the queue monitor; it returns null when another worker already
        // took the last item.
        Request mNext;

        if (!requests.isEmpty()) {
            mNext = requests.elementAt(0);

            requests.removeElementAt(0);
        } else {
            mNext = null;
        }
        return mNext;
    }

    /*for network*/
    private DownloadThread createNetworkThread() {
        DownloadThread download = new DownloadThread();
        // One below normal priority, so downloads yield to other threads.
        download.setPriority(Thread.NORM_PRIORITY - 1);
        download.start();
        return download;
    }

    /**
     * Takes the handler lock so the downloading map stays consistent with addRequest and
     * cancelRequest; a newer request with the same key keeps its entry.
     */
    private synchronized void finishDownloading(Request request) {
        // The identity check keeps the entry when a newer request object has taken the same key.
        if (downloadingRequestMap.get(request.key) == request) {
            downloadingRequestMap.remove(request.key);
        }
    }

    /**
     * Listener exceptions are caught one at a time so every listener is called.
     */
    private void notifyListeners(Request request, byte[] data, String mMIMEtype, String mErrCode, String filePath) {
        Vector<ResourceListener> listeners = request.listeners;
    	  
            if(listeners != null){
                for (int i = 0; i < listeners.size(); i++) {
                    try {
                        ResourceListener listener = listeners.elementAt(i);
                        listener.dataReceived(request, data, mMIMEtype, mErrCode);

                    } catch (Exception ex) {
                    	
                    	ex.printStackTrace();
                    }
                }
            }
        
    }
    

    /*
     * 记录正在下载的请求，取消的时候可以区分是下载中的还是队列中的
     */
    private synchronized void startDownloading(Request request) {
        // put replaces any earlier entry under the same key.
        downloadingRequestMap.put(request.key, request);
    }

    /**
     * Returns the key to pass to cancelRequest, or null for a blank URL; a matching request
     * already in flight or queued absorbs this call instead of starting another fetch.
     */
    public synchronized String addRequest(String url, byte[] post, final Map<String, String> requestProperties,
            final int priority, final ResourceListener listener,
            final String filePath,
            final boolean shouldCache) {
        // 1检查urls
        if (url == null || url.trim().equals("")) {
            return null; //URL为空
        }

        {
            // The key hashes the URL and, for POST, the body too, so the same URL with different
            // bodies gives separate requests.
            Request request = new Request(url,post, requestProperties, priority, false, false, shouldCache,filePath);
            
            //如果有正在下载的就合并
            Request downloadingRequest = downloadingRequestMap.get(request.key);
            
            if (downloadingRequest == null) {  // 如果没下载的任务,则要检测请求队列
            	Vector<Request> requests = requestQueue;
                Request requestFromQueue = null;
                // 如果请求队列中有自己
                for (int i = 0; i < requests.size(); i++) {   
                    Request tmp = requests.elementAt(i);
                    
                    if (request.key.equals(tmp.key)) {
                        requests.removeElementAt(i);
                        requestFromQueue = tmp;
                        break;
                    }
                }

                // A queued duplicate is reused: it gains the listener, takes the new priority and
                // is re-inserted for it, so one queued at 5 and re-added at 1 moves ahead of
                // queued 2s; this call's post, properties and filePath are dropped.
                if(requestFromQueue != null){
                	request = requestFromQueue;
                	request.addListener(listener);
                	request.priority = priority;
                }
                
                addToQueue(request, requests);  //将新的request加入队列
                // addListener skips duplicates, so adding again after the merge above does not
                // register a listener twice.
                request.addListener(listener);
                // notify needs the queue monitor held, and it wakes one waiting worker for the one
                // new item.
                synchronized (requestQueue) {
                    requestQueue.notify();
                }
                return request.key;
            }
            // The new listener joins the running fetch and gets its result, though it misses
            // progress reported earlier; this call's priority and filePath are ignored.
            downloadingRequest.addListener(listener);  // 有任务直接合并
            return downloadingRequest.key;
        }
    }
    
    /**
     * Either way nothing is delivered to the request's listeners; a null key is ignored.
     */
    public synchronized void cancelRequest(String requestKey) {
		if (requestKey == null) {
			return;
		}
		Request downloadingRequest = downloadingRequestMap.remove(requestKey);
		if (downloadingRequest != null) {
			downloadingRequest.isCancel = true;
			return;
		}
		for (int i = 0; i < requestQueue.size(); i++) {
			Request request = requestQueue.elementAt(i);
			if (request.key.equals(requestKey)) {
				request.isCancel = true;
				requestQueue.remove(i);
				return;
			}
		}
    }
    
    /**
     * Scans from the end for the last element whose value is not greater; with values [1,3,3,5], a
     * new 3 stops at index 2 and goes in at 3, a 7 is appended, and a 0 leaves i at -1.
     */
    private static void addToQueue(Request request, Vector<Request> requests) {
        int priority = request.priority;
        // 从最右边开始找第一个优先级数值不大于自己的请求，插在它后面
        int i = requests.size();
        while (--i >= 0) {
            if (requests.elementAt(i).priority <= priority) {
                break;
            }
        }
        
        // i is -1 when every element has a greater priority value; with a non-empty queue the
        // insert then lands at index 0.
        if (requests.size() == 0 || i == requests.size() - 1) {
            requests.addElement(request);
        } else {
            requests.insertElementAt(request, i + 1);
        }
    }

 
    public boolean isRunning() {
        return running;
    }

    /**
     * Creates the handler, and with it the worker pool, on first use.
     */
    public static HttpRequestHandler getInstance() {
        if (instance == null) {
            instance = new HttpRequestHandler(); 
        }
        return instance;
    }

    /**
     * Wakes every waiting worker, so that each sees running turn false and ends.
     */
    public static void close() {
        if (instance != null) {
            instance.stop();  //停止所有线程
            
            synchronized ( instance.requestQueue) {
                instance.requestQueue.notifyAll();
            }
            // Threads are not joined; each ends on its own after the notifyAll above, and the next
            // getInstance builds a fresh handler.
            instance.downloadThreads.clear();
            instance = null;
            
            Log.i(TAG, "closed");
        }
    }
    
    /**
     * Pausing only holds workers before they take the next request; fetches already under way run
     * to the end.
     */
    public synchronized void suspend(){
    	  if(!isPaused){
    		  isPaused = true;
    		  Log.d("test" ,"suspend isPaused = " + isPaused);
    	  }
    }
    
    /**
     * Paused workers poll every 200 ms, so they pick up work again within about that delay.
     */
    public synchronized void resume(){
    	  if(isPaused){
	    	  isPaused = false;
	    	  Log.d("test" ,"resume isPaused = " + isPaused);
    	  }
    }

}
