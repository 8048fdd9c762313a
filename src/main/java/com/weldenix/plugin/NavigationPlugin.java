package com.weldenix.plugin;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.weldenix.cdh.app.App;
import com.weldenix.plugin.utils.CoordinateConvert;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

import pub.functions.StrFuncs;

/**
 * 地图导航插件
 */
public class NavigationPlugin extends CordovaPlugin {
    public static List<String> packageNames = new ArrayList<String>(){{
        add("com.baidu.BaiduMap");  //百度
        add("com.autonavi.minimap");  //高德
        add("com.tencent.map");  //腾讯
        add("cld.navi.mainframe");
    }};
    private App app = App.getInstance();
    private Intent intent = null;


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // An empty action lists the installed maps; otherwise the action is a package name,
        // matched by substring below.
        if (StrFuncs.isEmpty(action)) {  //加载地图
            this.loadAllMap(args, callbackContext);
        } else {  //地图导航
            this.navigation(action, args, callbackContext);
        }
        return true;
    }


    /**
     * 加载所有有效的地图
     */
    private void loadAllMap(JSONArray args, final CallbackContext callbackContext) {
        try {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    List<String> mapPackages = app.getMapPackages();
                    // Sends List.toString, e.g. "[com.baidu.BaiduMap, com.tencent.map]", which the
                    // caller must parse itself.
                    callbackContext.success(mapPackages.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 地图导航
     * @param action  地图包名
     * @param args   经纬度信息
     */
    private void navigation(final String action, JSONArray args, final CallbackContext callbackContext) {
        intent = null;
        try {
            // The incoming coordinates are BD-09: gpsX is longitude, gpsY is latitude.
            String gpsX = args.getJSONObject(0).getString("gpsX");  //经
            String gpsY = args.getJSONObject(0).getString("gpsY");  //纬
            String name = args.getJSONObject(0).getString("name");  //名称
            String addr = args.getJSONObject(0).getString("addr");  //地址

            Log.i("NavigationPlugin", "x=" + gpsX + " y=" + gpsY +" name="+name+" addr="+addr);

            if (action.contains("baidu")) {
                // Baidu takes BD-09 directly, so the raw values are used with latitude first. Name
                // and address are encoded for the URI.
                intent = Intent.getIntent("intent://map/marker?location="+gpsY+","+gpsX+"&title="+Uri.encode(name)+"&content="+(addr==null?"":Uri.encode(addr))+"&src=samplecorp|sampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
            }
            if (action.contains("minimap")) {
                //百度转高德
                double[] gcjs = CoordinateConvert.bd092GCJ(Double.valueOf(gpsY), Double.valueOf(gpsX));
                Uri mUri = Uri.parse("androidamap://viewMap?sourceApplication=sampleapp&poiname=" + Uri.encode(name) + "&lat=" + gcjs[0] + "&lon=" + gcjs[1] + "&dev=0");
                intent = new Intent("android.intent.action.VIEW", mUri);
                intent.setPackage("com.autonavi.minimap");
            }
            if (action.contains("tencent")) {
                //百度转腾讯
                double[] gcjs = CoordinateConvert.bd092GCJ(Double.valueOf(gpsY), Double.valueOf(gpsX));
                Uri mUri = Uri.parse("geo:" + gcjs[0] + "," + gcjs[1]);
                intent = new Intent("android.intent.action.VIEW", mUri);
                intent.setPackage("com.tencent.map");
            }
            if (action.contains("cld")) {
                //百度坐标转GCJ坐标
                double[] gcjs = CoordinateConvert.bd092GCJ(Double.valueOf(gpsY), Double.valueOf(gpsX));
                Uri mUri = Uri.parse("geo:" + gcjs[0] + "," + gcjs[1]);
                intent = new Intent("android.intent.action.VIEW", mUri);
                intent.setPackage("cld.navi.mainframe");
            }
            if (intent != null) {
                // startActivity runs on a pool thread, so this method never sees whether the
                // activity opened; the thread starts this call's intent even if a later call has
                // replaced the field.
                final Intent started = intent;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        app.getActiveActivity().startActivity(started);
                    }
                });
            }
            // An empty success is sent whether or not an app was started; an exception above is
            // answered as an error.
            callbackContext.success("");
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }




}
