/*
 * Drives two Cordova plugins that MainActivity's plugin manager created, calling execute directly
 * with a Reply that keeps the last message. A payment is completed by running WXPayEntryActivity
 * on the intent the plugin started, and the plugin turns its broadcast into the JSON reply. The
 * navigation test lists installed map packages and checks the intents built for a chosen one.
 */
package com.weldenix.cdh;

import static com.weldenix.cdh.TestHost.await;
import static com.weldenix.cdh.TestHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldenix.cdh.wxapi.Constants;
import com.weldenix.cdh.wxapi.WXPayEntryActivity;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import com.weldenix.cdh.app.http.HttpRequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * This is built before the constructor body runs; the constructor then registers a second
     * package to send the stray broadcast in pay.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public PluginTest() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
    }

    @After
    public void tearDown() {
        HttpRequestHandler.close();
    }

    private static TestHost.Reply call(CordovaPlugin plugin, String action, String args) throws Exception {
        TestHost.Reply reply = new TestHost.Reply();
        plugin.execute(action, new JSONArray(args), reply);
        return reply;
    }

    private String pay(CordovaPlugin plugin) throws Exception {
        TestHost.Reply reply = call(plugin, "pay",
                "[{\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1700000000\",\"sign\":\"s\"}]");
        // Another app's broadcast of the result action is not the payment's answer.
        activity.createPackageContext("com.other.app", 0).sendBroadcast(new Intent(Constants.WX_RESULT_ACTION).putExtra("code", 0));
        // Idling delivers that broadcast, so the null check proves the plugin ignored it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reply.message);
        // The activity gets the intent the plugin started, and its onResp broadcast is what fills
        // the reply.
        Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(activity)).setup();
        await(() -> reply.message != null);
        return reply.message;
    }

    @Test
    public void wxPayRepliesWithWeChatsAnswer() throws Exception {
        CordovaPlugin plugin = TestHost.plugin(activity, "WXPayPlugin");
        // The first payment, before any answer call, is reported as cancel.
        assertEquals("{\"result\":\"cancel\"}", pay(plugin));
        // After answer(-1, message), the reply carries error and that message; answer(0, null)
        // gives success.
        WXAPIFactory.answer(-1, "签名错误");
        assertEquals("{\"result\":\"error\",\"error\":\"签名错误\"}", pay(plugin));
        WXAPIFactory.answer(0, null);
        assertEquals("{\"result\":\"success\"}", pay(plugin));
        // Leaves code -2 with no message set for whatever runs next.
        WXAPIFactory.answer(-2, null);

        TestHost.Reply unsigned = call(plugin, "pay", "[{\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"1\"}]");
        // The sleep gives any asynchronous start time to appear before the check that nothing
        // started.
        Thread.sleep(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The missing sign key fails with the JSON exception's message as the reply.
        assertEquals("\"No value for sign\"", unsigned.message);
    }

    @Test
    public void navigationListsInstalledMapsAndStartsTheChosenOne() throws Exception {
        for (String name : new String[] {"com.baidu.BaiduMap", "com.example.other", "com.tencent.map"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        CordovaPlugin plugin = TestHost.plugin(activity, "NavigationPlugin");
        TestHost.Reply maps = call(plugin, "", "[]");
        await(() -> maps.message != null);
        // Of the three installed packages only two are listed, and the reply is a JSON string
        // holding the list's text.
        assertEquals("\"[com.baidu.BaiduMap, com.tencent.map]\"", maps.message);

        String place = "[{\"gpsX\":\"116.404\",\"gpsY\":\"39.915\",\"name\":\"mall\",\"addr\":\"road\"}]";
        // This package is not installed, yet an intent is still started and the reply is an empty
        // string.
        assertEquals("\"\"", call(plugin, "com.autonavi.minimap", place).message);
        Intent amap = nextStarted(activity);
        Uri uri = amap.getData();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        assertEquals("androidamap", uri.getScheme());
        // Coordinates are converted for this scheme: 39.915 and 116.404 become about 39.90866 and
        // 116.39763.
        assertEquals(39.90866, Double.parseDouble(uri.getQueryParameter("lat")), 1e-4);
        assertEquals(116.39763, Double.parseDouble(uri.getQueryParameter("lon")), 1e-4);

        call(plugin, "com.baidu.BaiduMap", place);
        Intent baidu = nextStarted(activity);
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // This package gets the input unchanged, as gpsY then gpsX.
        assertEquals("39.915,116.404", baidu.getData().getQueryParameter("location"));

        // An unlisted package also replies with an empty string, and neither it nor the missing
        // addr case starts anything, as the final check shows.
        assertEquals("\"\"", call(plugin, "com.unknown.map", place).message);
        String noAddr = "[{\"gpsX\":\"116.404\",\"gpsY\":\"39.915\",\"name\":\"mall\"}]";
        assertEquals("\"No value for addr\"", call(plugin, "com.baidu.BaiduMap", noAddr).message);
        Thread.sleep(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
