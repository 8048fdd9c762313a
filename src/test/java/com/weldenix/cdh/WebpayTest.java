/*
 * Exercises WebpayAPIAssist against packages installed through the shadow package manager.
 * startPay returns a status that depends on the installed version and launches the plugin's entry
 * activity for a result, and that activity's result lands in App.pay_result. The second test
 * checks the copied installer file and the two POS broadcasts.
 */
package com.weldenix.cdh;

import static cn.com.fentatra.demo.webpaypluginapi.assist.WebpayAPIAssist.PLUGIN_LAUNCH;
import static cn.com.fentatra.demo.webpaypluginapi.assist.WebpayAPIAssist.PLUGIN_NEED_UPGRADE;
import static cn.com.fentatra.demo.webpaypluginapi.assist.WebpayAPIAssist.PLUGIN_NOT_INSTALLED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.com.fentatra.demo.webpaypluginapi.assist.WebpayAPIAssist;

import com.weldenix.cdh.app.App;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import com.weldenix.cdh.app.http.HttpRequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebpayTest {
    private static final String PLUGIN = "cn.com.fentatra.webpaypluginapi";
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void tearDown() {
        HttpRequestHandler.close();
    }

    private void install(int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        // versionCode is what separates the upgrade and launch answers below.
        info.versionCode = version;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private int startPay() {
        return WebpayAPIAssist.startPay(activity, "cacer", "cashier", "org", "1.0", "merch", "order info",
                "private", "public", 0, 3);
    }

    @Test
    public void startPayAnswersByInstalledPluginAndHandsOnItsResult() throws Exception {
        assertEquals(PLUGIN_NOT_INSTALLED, startPay());
        // Besides the status, a toast reports that the plugin is absent.
        assertEquals("没有安装此应用,请先安装！", ShadowToast.getTextOfLatestToast());
        install(1);
        // Version 1 is too old, and version 2 is enough to launch.
        assertEquals(PLUGIN_NEED_UPGRADE, startPay());
        install(2);
        assertEquals(PLUGIN_LAUNCH, startPay());

        // The launch goes through startActivityForResult, so the shadow records it with its
        // request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("cn.com.fentatra.webpayplugin.ui.SplashActivity2", started.intent.getComponent().getClassName());
        // The request code reuses the PLUGIN_LAUNCH status value.
        assertEquals(PLUGIN_LAUNCH, started.requestCode);
        Bundle extras = started.intent.getExtras();
        assertEquals("cashier", extras.getString("cashier"));
        assertEquals("order info", extras.getString("info"));
        // type carries startPay's last argument, 3.
        assertEquals(3, extras.getInt("type"));
        assertEquals("http://client.payserver.example:80/cgi-bin/entrans", extras.getString("SERVER_URL"));

        // An OK result passes the plugin's pay_result through to the app.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals("success", App.getInstance().pay_result);
        // A cancelled result with no extras sets "error" rather than keeping the old value.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("error", App.getInstance().pay_result);
    }

    @Test
    public void installCopiesBundledPluginAndPosBroadcastsGoOut() throws Exception {
        WebpayAPIAssist.installWebpayPluginAPI(activity);
        // installWebpayPluginAPI starts an ACTION_VIEW for an APK file.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        byte[] bundled = activity.getAssets().open("WebpayPluginAPI.apk").readAllBytes();
        // The file shown is a byte-for-byte copy of the bundled asset.
        assertArrayEquals(bundled, Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        WebpayAPIAssist.connectBluePos(activity);
        WebpayAPIAssist.disConnectBluePos(activity);
        // Both broadcasts go out from the application context, so they are read from App's shadow.
        List<Intent> sent = shadowOf(App.getInstance()).getBroadcastIntents();
        assertEquals(PLUGIN + ".action.POSConnectReceiver", sent.get(0).getAction());
        assertEquals(PLUGIN + ".action.POSConnectReceiver", sent.get(1).getAction());
        // The default of true makes this pass only if disconnecting sets the extra to false
        // explicitly.
        assertFalse(sent.get(1).getBooleanExtra("cn.com.fentatra.webpayplugin.pos.extra_launch", true));
    }
}
