/*
 * Exercises the app's update flow on a Robolectric main screen against a local TestHost.Server.
 * The server answers /version.json from the `version` field, so each start() call changes the next
 * check's answer without a restart. start() launches MainActivity and waits until the check
 * replaces app.pkg.info. last() and offer() then find the dialogs it showed, and download()
 * accepts an offer and waits for its progress dialog to close. tearDown stops the server and
 * closes HttpRequestHandler after every test.
 */
package com.weldenix.cdh.app.update;

import static com.weldenix.cdh.TestHost.await;
import static com.weldenix.cdh.TestHost.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.weldenix.cdh.MainActivity;
import com.weldenix.cdh.TestHost;
import com.weldenix.cdh.app.http.HttpRequestHandler;
import com.weldenix.cdh.app.App;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * App is a singleton, so state such as pkg.info carries over between the several start() calls
     * within one test.
     */
    private final App app = App.getInstance();
    private TestHost.Server server;
    /**
     * Written by start() and read by the server's version.json handler on each request, hence
     * volatile.
     */
    private volatile String version;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Null when a test never called serve(), as in replacingThisPackageRestartsMainScreen.
        if (server != null) {
            server.stop();
        }
        HttpRequestHandler.close();
    }

    private void serve() throws Exception {
        // update.apk answers 200 with a plain text body, so a download succeeds but yields no
        // valid package; gone.apk answers 404 to drive the failure path.
        server = new TestHost.Server()
                .on("/version.json", exchange -> reply(exchange, 200, version.getBytes("UTF-8")))
                .on("/update.apk", 200, "not an apk")
                .on("/gone.apk", 404, "")
                .start();
    }

    /** Starts the main screen with this version on the server and waits for the check's answer. */
    private void start(String code, String mandatory, String url) throws Exception {
        // versionCode and mandatory are written as JSON strings, which lets a test pass a
        // non-numeric code such as "two".
        version = "{\"android-cdh\":{\"versionCode\":\"" + code + "\",\"versionName\":\"2.0\",\"mandatory\":\""
                + mandatory + "\",\"url\":\"" + url + "\",\"description\":\"新版本\"}}";
        Map<String, String> before = app.pkg.info;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Compares references, so this waits for the check to assign a new map, not for different
        // contents.
        await(() -> app.pkg.info != before);
    }

    /** The last dialog of this type shown, with this title if one is given: Cordova's error dialog may come between. */
    private static <T extends AlertDialog> T last(Class<T> type, String title) {
        T found = null;
        // Keeps the last match, because dialogs from earlier start() calls in the same test stay
        // in the shown list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)
                    && (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle())))) {
                found = type.cast(dialog);
            }
        }
        return found;
    }

    private static AlertDialog offer() {
        AlertDialog dialog = last(AlertDialog.class, "版本升级");
        // The message must be the description from version.json.
        assertEquals("新版本", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void checkOnStartOffersOnlyAHigherVersion() throws Exception {
        // No server is running yet, so this first check fails and must end in the network-error
        // toast.
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络异常，请检查网络或"));

        serve();
        start("1", "false", "update.apk");
        start("two", "false", "update.apk");
        // Neither versionCode 1 nor the non-numeric "two" produced an offer dialog; only the later
        // code 2 does.
        assertNull(last(AlertDialog.class, "版本升级"));
        start("2", "false", "update.apk");
        assertTrue(offer().isShowing());
    }

    private void download(String url) throws Exception {
        start("2", "false", url);
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the progress dialog is showing
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = last(ProgressDialog.class, null);
        // The progress dialog closes on both the success and the failure path, so this wait ends
        // for either download.
        await(() -> !progress.isShowing());
    }

    @Test
    public void downloadDeletesAnUnsignedApkAndClosesProgressWithAToastOnFailure() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serve();
        download("update.apk");
        // update.apk is served as text, so the downloaded file under the app's private files must
        // be gone afterwards.
        File apk = app.getFileStreamPath("update_lock.apk");
        assertFalse(apk.exists());
        // A leading slash and a relative name both resolve to the same server path, as the
        // recorded hits show.
        download("/gone.apk");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络异常，请检查网络或"));
        // Each start() also fetches version.json, so dropping those hits leaves only the download
        // requests, each made once and in order.
        server.hits.removeIf("/version.json"::equals);
        assertEquals(Arrays.asList("/update.apk", "/gone.apk"), server.hits);
        // The download is kept in the app's own files, where no other app can replace it.
        assertEquals(apk, Package.getFileFromServer(TestHost.SERVER + "/update.apk", new ProgressDialog(activity)));
    }

    @Test
    public void cancelClosesOfferAndMandatoryFinishes() throws Exception {
        serve();
        start("2", "false", "update.apk");
        AlertDialog dialog = offer();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancelling a non-mandatory offer closes the dialog and keeps the activity.
        assertFalse(activity.isFinishing());

        start("2", "true", "update.apk");
        offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With mandatory "true", cancelling finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void replacingThisPackageRestartsMainScreen() throws Exception {
        // Only the last name is this package; the helper shares its prefix, so an exact match is
        // needed for a restart.
        for (String pkg : new String[] {"com.other.app", "com.weldenix.cdh.helper", "com.weldenix.cdh"}) {
            Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
            // Resolves the receiver declared for the broadcast, then builds it by reflection and
            // calls onReceive directly with app as the context.
            String name = app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name;
            ((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(app, replaced);
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from the application context, not an activity, so it must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Exactly one start in all three rounds: the other two packages started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
