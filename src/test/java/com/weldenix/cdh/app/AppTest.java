/*
 * Checks three App services under Robolectric. Settings persist account and password in the
 * App.NAME preferences, the sound manager steps the music volume, and the HTTP handler stops once
 * MainActivity is destroyed.
 */
package com.weldenix.cdh.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.weldenix.cdh.MainActivity;
import com.weldenix.cdh.app.http.HttpRequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = App.getInstance();

    @After
    public void tearDown() {
        HttpRequestHandler.close();
    }

    @Test
    public void accountAndPasswordAreReadBackByNewSettings() {
        app.settings.setAccount("13800000000");
        app.settings.setPwd("secret");
        // A fresh Settings on the same preferences proves the values were stored, not just held in
        // memory.
        Settings again = new Settings(app.getSharedPreferences(App.NAME, 0));
        assertEquals("13800000000", again.getAccount());
        assertEquals("secret", again.getPwd());
        app.settings.setPwd(null);
        // A password set to null reads back as null.
        assertNull(new Settings(app.getSharedPreferences(App.NAME, 0)).getPwd());
    }

    @Test
    public void volumeMovesMusicStreamOneStep() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app.soundManager.addVolume();
        // One addVolume call moves 5 to 6, and two reduceVolume calls then move 6 to 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        app.soundManager.reduceVolume();
        app.soundManager.reduceVolume();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void destroyingMainActivityClosesHttpHandler() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting MainActivity starts the app's handler.
        assertTrue(app.httpRequestHandler.isRunning());
        controller.destroy();
        // Idling lets any main-looper work queued by destroy finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.httpRequestHandler.isRunning());
    }
}
