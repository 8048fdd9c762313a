package com.weldenix.cdh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;

/** What the tests share: the server at the app's server_url, waiting on the main looper, plugins. */
public class TestHost {
    /**
     * This must equal the app's server_url, because Server binds the same address and port.
     */
    public static final String SERVER = "http://127.0.0.1:8080";

    /** A server on server_url's port; hits records each path asked for, in order. */
    public static class Server {
        public final List<String> hits = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        public Server() throws IOException {
            // The fixed port allows only one Server at a time, so each test must stop its server
            // before the next one binds.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
            // A pooled executor lets a handler that is held on a latch block only its own request.
            // The default executor would run every exchange on one thread.
            http.setExecutor(Executors.newCachedThreadPool());
        }

        public Server on(String path, HttpHandler handler) {
            // HttpServer contexts match by path prefix, so "/hold" also serves "/hold/1".
            http.createContext(path, exchange -> {
                // The hit is recorded before the handler runs, so a held request already counts in
                // hits.
                hits.add(exchange.getRequestURI().getPath());
                handler.handle(exchange);
            });
            return this;
        }

        public Server on(String path, int status, String body) {
            return on(path, exchange -> reply(exchange, status, body.getBytes("UTF-8")));
        }

        public Server start() {
            http.start();
            return this;
        }

        public void stop() {
            http.stop(0);
        }
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // With HttpServer, a length of 0 means chunked output rather than a fixed empty body.
        // Closing the exchange ends it.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Plugin and queue callbacks are posted to the main looper, so the looper is idled on
        // every pass. The sleep gives worker threads time to run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The next activity that the activity starts, waiting for it. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The array holds the Intent because the lambda cannot assign a local variable.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The plugin that Cordova's PluginManager creates for a service of config.xml. */
    public static CordovaPlugin plugin(MainActivity activity, String service) {
        // View id 100 is the Cordova engine view of MainActivity.
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView()
                .getPluginManager().getPlugin(service);
    }

    /** A callback that keeps the last message a plugin sends. */
    public static class Reply extends CallbackContext {
        public volatile String message;

        public Reply() {
            // The web view is null. That works because sendPluginResult is overridden and never
            // reaches it.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Only the last message is kept. The field is volatile because worker threads write it
            // while await reads it.
            message = result.getMessage();
        }
    }
}
