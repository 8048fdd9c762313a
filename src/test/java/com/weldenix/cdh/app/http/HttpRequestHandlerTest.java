/*
 * Runs the app's HttpRequestHandler against a local HttpServer on the app's server port, through a
 * ResourceListener that decodes each body as UTF-8 text into a Got. The server is new for each
 * test and stopped after it; it serves plain, missing, echo and gzip paths, and tests add more.
 * Tests cover GET and POST bodies, downloads, error codes, queue order while suspended, merging
 * with cancellation, and close ending the workers. Every wait uses TestHost.await, which idles the
 * main looper while polling.
 */
package com.weldenix.cdh.app.http;

import static com.weldenix.cdh.TestHost.SERVER;
import static com.weldenix.cdh.TestHost.await;
import static com.weldenix.cdh.TestHost.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.weldenix.cdh.TestHost;
import com.weldenix.cdh.app.App;
import com.weldenix.cdh.app.http.listener.ResourceListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pub.functions.FsFuncs;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestHandlerTest {
    private final TestHost.Server server;
    private final HttpRequestHandler handler = App.getInstance().httpRequestHandler;

    public HttpRequestHandlerTest() throws Exception {
        server = new TestHost.Server()
                .on("/text", 200, "商城")
                .on("/missing", 404, "")
                .on("/echo", exchange -> {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The echo reply starts with the request's Content-type and a newline, then
                    // the raw request body, so tests can check both.
                    body.write((exchange.getRequestHeaders().getFirst("Content-type") + "\n").getBytes("UTF-8"));
                    exchange.getRequestBody().transferTo(body);
                    reply(exchange, 200, body.toByteArray());
                })
                .on("/gzip", exchange -> {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                        out.write("unzipped".getBytes("UTF-8"));
                    }
                    // The handler must inflate this, as the "unzipped" check shows.
                    exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                    reply(exchange, 200, zipped.toByteArray());
                })
                .start();
    }

    @After
    public void tearDown() {
        server.stop();
        HttpRequestHandler.close();
    }

    /** The delegate: hears one request's outcome. */
    static class Got implements DataLoadDelegate {
        /**
         * Volatile since a worker may write these while the test thread polls them.
         */
        volatile Object data;
        volatile String error;
        volatile boolean done;

        public void onProgress(String code, int total, int current) {
        }

        public void dataLoadSuccess(String code, Object result) {
            data = result;
            done = true;
        }

        public void dataLoadFail(String code, String message) {
            error = message;
            done = true;
        }
    }

    static class Fetch extends ResourceListener {
        final Got got;

        Fetch() {
            this(new Got());
        }

        private Fetch(Got got) {
            super(got, "fetch");
            this.got = got;
        }

        protected Object handleData(byte[] body, String mimeType) {
            return body == null ? null : new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }

        /**
         * priority orders the queue; in the suspended-queue test, priority 1 is served before 3.
         */
        Fetch get(String path, int priority) {
            addRequest(SERVER + path, priority, this);
            return this;
        }

        Fetch post(Map<String, Object> params) {
            addPostRequest(SERVER + "/echo", params, 1, this);
            return this;
        }

        Fetch download(String path, String file) {
            addRequest(SERVER + path, 1, this, file);
            return this;
        }
    }

    /** Keeps a server thread until the latch opens. */
    private static void hold(CountDownLatch latch) {
        try {
            // Blocks a server thread, which also keeps the handler's worker for that request busy.
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Got done(Fetch fetch) throws InterruptedException {
        await(() -> fetch.got.done);
        return fetch.got;
    }

    @Test
    public void getAndPostBodiesReachTheListener() throws Exception {
        assertEquals("商城", done(new Fetch().get("/text", 1)).data);
        // gzip bodies are inflated before handleData sees them.
        assertEquals("unzipped", done(new Fetch().get("/gzip", 1)).data);

        // LinkedHashMap keeps entry order, which the exact endsWith check needs.
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("name", "商 城");
        form.put("n", 2);
        String echoed = (String) done(new Fetch().post(form)).data;
        // The space becomes '+', each non-ASCII character becomes its percent-encoded UTF-8 bytes,
        // and the Integer becomes its decimal text.
        assertTrue(echoed, echoed.endsWith("\nname=%E5%95%86+%E5%9F%8E&n=2"));

        File file = new File(App.getInstance().getCacheDir(), "note.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        // One File value turns the same map into a multipart body.
        form.put("upload", file);
        echoed = (String) done(new Fetch().post(form)).data;
        assertTrue(echoed, echoed.startsWith("multipart/form-data"));
        assertTrue(echoed, echoed.contains("name=\"n\"\r\n\r\n2\r\n"));
        assertTrue(echoed, echoed.contains("name=\"upload\"; filename=\"note.txt\"\r\n"));
        // The file part's header ends in a blank line, followed by its bytes, then CRLF and the
        // next boundary.
        assertTrue(echoed, echoed.contains("\r\n\r\nfile body\r\n--"));
        assertTrue(echoed, echoed.endsWith("--\r\n"));
    }

    @Test
    public void downloadWritesFileInNewFolder() throws Exception {
        // Neither folder exists yet, so the download must create them.
        File file = new File(App.getInstance().getCacheDir(), "new/folder/text.bin");
        assertNull(done(new Fetch().download("/text", file.getAbsolutePath())).error);
        assertArrayEquals("商城".getBytes("UTF-8"), FsFuncs.getContent(file.getAbsolutePath()));
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        String error = done(new Fetch().get("/missing", 1)).error;
        assertTrue(error, error.startsWith("404"));

        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the request fails with the no-network code.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(HttpConsts.ERROR_NO_NETWORK, done(new Fetch().get("/text", 1)).error);
        // Only /missing reached the server, so the no-network request never went out.
        assertEquals(Arrays.asList("/missing"), server.hits);
    }

    @Test
    public void suspendedQueueServesByPriorityFirstInFirstOutAndMerges() throws Exception {
        // Two workers are held by the server, so the third takes the queue one request at a time.
        CountDownLatch release = new CountDownLatch(1);
        // This also matches /hold/1 and /hold/2, since a context path matches by prefix.
        server.on("/hold", exchange -> {
            hold(release);
            reply(exchange, 200, new byte[0]);
        });
        for (String path : new String[] {"/a", "/b", "/c", "/d", "/e"}) {
            server.on(path, 200, path);
        }
        new Fetch().get("/hold/1", 1);
        new Fetch().get("/hold/2", 1);
        // Both hold requests have reached the server, so two workers are blocked.
        await(() -> server.hits.size() == 2);

        handler.suspend();
        Fetch first3 = new Fetch().get("/a", 3);
        Fetch second3 = new Fetch().get("/b", 3);
        Fetch first1 = new Fetch().get("/c", 1);
        Fetch third3 = new Fetch().get("/d", 3);
        Fetch merged = new Fetch().get("/b", 3);
        // /e, cancelled while queued, must never reach the server or its listener.
        Fetch cancelled = new Fetch().get("/e", 2);
        cancelled.cancel();
        // For 600 ms while suspended, nothing more may reach the server.
        Thread.sleep(600);
        assertEquals(2, server.hits.size());

        handler.resume();
        // Each listener is waited on except the cancelled one, which never finishes.
        for (Fetch fetch : new Fetch[] {first3, second3, first1, third3, merged}) {
            done(fetch);
        }
        // Releases the two held server threads before tearDown stops the server.
        release.countDown();
        assertEquals("/b", merged.got.data);
        // /c at priority 1 comes first, then the priority-3 requests. /b comes after /d and is
        // fetched once, so adding it again merged it and gave it the later place.
        assertEquals(Arrays.asList("/c", "/a", "/d", "/b"), server.hits.subList(2, server.hits.size()));
        assertEquals(false, cancelled.got.done);
    }

    @Test
    public void requestAddedAgainAfterCancelStillMergesWhenTheCancelledOneEnds() throws Exception {
        CountDownLatch[] holds = {new CountDownLatch(1), new CountDownLatch(1)};
        server.on("/slow", exchange -> {
            // Each /slow request waits on the latch for its arrival order: the first sees one hit
            // and takes holds[0], the second sees two and takes holds[1].
            hold(holds[server.hits.size() - 1]);
            reply(exchange, 200, "slow".getBytes("UTF-8"));
        });
        Fetch cancelled = new Fetch().get("/slow", 1);
        await(() -> server.hits.size() == 1);
        cancelled.cancel();
        // The cancelled request is still in flight, yet the same URL is sent again rather than
        // merged into it.
        Fetch again = new Fetch().get("/slow", 1);
        await(() -> server.hits.size() == 2);
        holds[0].countDown();
        // Lets the cancelled request end before the next one is added.
        Thread.sleep(300);
        // Added while again is in flight, this merges into it, so there is no third hit.
        Fetch merged = new Fetch().get("/slow", 1);
        holds[1].countDown();
        assertEquals("slow", done(again).data);
        assertEquals("slow", done(merged).data);
        assertEquals(2, server.hits.size());
        // The cancelled listener hears nothing even though its request completed.
        assertFalse(cancelled.got.done);
    }

    @Test
    public void closeEndsWaitingAndPausedWorkers() throws Exception {
        // Suspending first leaves the workers paused with a request queued when close runs.
        handler.suspend();
        new Fetch().get("/text", 1);
        HttpRequestHandler.close();
        // Workers are recognised by class name, the nested DownloadThread of HttpRequestHandler.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("HttpRequestHandler$DownloadThread")));
    }
}
