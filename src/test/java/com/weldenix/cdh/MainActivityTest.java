/*
 * Launches MainActivity under Robolectric with four string extras and reads the URL its WebView
 * last loaded. With all four extras set, they appear as a query on the start page; with one empty,
 * the page loads with no query.
 */
package com.weldenix.cdh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.weldenix.cdh.app.http.HttpRequestHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // Stops the app's shared HTTP handler, which starting MainActivity leaves running.
        HttpRequestHandler.close();
    }

    private String loadedUrl(String sign) {
        Intent intent = new Intent().putExtra("elraLixId", "7").putExtra("elraLixAccount", "buyer")
                .putExtra("from", "app").putExtra("sign", sign);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // View id 100 holds the WebView.
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void startLoadsLaunchUrlWithAllFourExtras() {
        String url = loadedUrl("abc");
        System.out.println("MainActivity loaded " + url);
        assertEquals("http://127.0.0.1:8080/index.html?elraLixId=7&elraLixAccount=buyer&from=app&sign=abc", url);
    }

    @Test
    public void startLoadsPlainLaunchUrlWhenAnExtraIsEmpty() {
        // Only sign is empty here, yet none of the extras is kept.
        assertEquals("http://127.0.0.1:8080/index.html", loadedUrl(""));
    }
}
