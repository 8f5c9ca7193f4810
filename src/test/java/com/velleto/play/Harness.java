/*
 * Base for every test. It launches MainActivity under Robolectric with a WebView shadow that
 * records each object passed to the page's onNative call into one static list. Tests then call the
 * Bridge registered as "Native" and read those events back by type. The list is cleared, and the
 * app's static singletons reset, before each test; local HTTP servers and any capture are stopped
 * after. Helpers pump the main looper while real threads work, call the WebView client's request
 * interception directly, fake a removable card with chosen free space, and serve WAV silence as
 * files or paced live streams.
 */
package com.velleto.play;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and plays the page: the Native bridge and the events it gets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.Page.class)
public abstract class Harness {

    /** Keeps every event the activity sends the page, in order. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * One static list for every WebView; each access goes through synchronized on the list
         * itself.
         */
        static final List<JSONObject> events = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            // super keeps ShadowWebView's own record of the call.
            super.evaluateJavascript(js, cb);
            int a = js.indexOf("onNative(");
            if (a < 0) return;
            try {
                // a + 9 skips "onNative(", and length - 1 drops the final ")". For example
                // "onNative({"t":"app"})" yields {"t":"app"}. Text that is not a JSON object is
                // ignored.
                JSONObject m = new JSONObject(js.substring(a + 9, js.length() - 1));
                synchronized (events) { events.add(m); }
            } catch (Exception ignored) {}
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity act;
    MainActivity.Bridge nat;
    final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void fresh() throws Exception {
        synchronized (Page.events) { Page.events.clear(); }
        // the app's singletons outlive a test in Robolectric's class loader: each test gets new ones
        for (String[] f : new String[][] {{"Downloads", "inst"}, {"Recorder", "instance"}}) {
            // Sets the static fields Downloads.inst and Recorder.instance to null through
            // reflection, so the first get in a test builds a new one.
            java.lang.reflect.Field x = Class.forName("com.velleto.play." + f[0]).getDeclaredField(f[1]);
            x.setAccessible(true);
            x.set(null, null);
        }
    }

    @After
    public void cleanUp() {
        for (HttpServer s : servers) s.stop(0);
        // act is null when a test never launched; otherwise any time-shift capture is stopped.
        if (act != null) Recorder.get(act).stopShift();
    }

    MainActivity launch(Intent i) {
        if (i == null) i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, i).setup();
        act = controller.get();
        // The Bridge is the object registered on act.web under the name "Native".
        nat = (MainActivity.Bridge) shadowOf(act.web).getJavascriptInterface("Native");
        idle();
        return act;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper in short steps while other threads work, until ok holds. */
    static boolean await(BooleanSupplier ok, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ok.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return ok.getAsBoolean();
    }

    static List<JSONObject> events(String type) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (Page.events) { for (JSONObject m : Page.events) if (type.equals(m.optString("t"))) out.add(m); }
        return out;
    }

    /** The newest event of that type, waited for. */
    static JSONObject event(String type, long ms) throws InterruptedException {
        // With ms 0 the loop does not run and the condition is checked once. Returns the last
        // matching event, or null if none.
        await(() -> !events(type).isEmpty(), ms);
        List<JSONObject> l = events(type);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

        /**
         * Uses the activity's own WebView.
         */
        WebResourceResponse request(String url) { return request(act.web, url); }

    /** A request to the WebView's own client, as the WebView makes it. */
    static WebResourceResponse request(WebView web, String url) {
        final Uri u = Uri.parse(url);
        WebResourceRequest rq = new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // Calls the app's client directly, as a GET that is not for the main frame and has no
        // headers.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, rq);
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(ApiCache.readAll(r.getData()), "UTF-8");
    }

    /** A server of the test's own on 127.0.0.1; returns its base url. */
    String serve(String path, HttpHandler h) throws Exception {
        // Port 0 lets the system choose a free port; the chosen one is read back for the url.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext(path, h);
        // A cached thread pool keeps a slow or endless handler from blocking other requests.
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        servers.add(s);
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** Marks the app's external files dir as a mounted removable card with this much free space. */
    static File card(long free) {
        File d = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(d, true);
        ShadowEnvironment.setExternalStorageState(d, Environment.MEDIA_MOUNTED);
        // Sizes are in 4096-byte blocks: 1L << 34 gives 4,194,304 blocks and 1L << 30 gives
        // 262,144. The root gets 2^28 blocks.
        int all = 1 << 28, blocks = (int) (free / 4096);
        ShadowStatFs.registerStats("/", all, all, all);
        ShadowStatFs.registerStats(d, blocks, blocks, blocks);
        // The returned folder on the card is not created here.
        return new File(d, "IPTV Downloads");
    }

    /** A 16-bit PCM mono WAV of silence. */
    static byte[] wav(int seconds) {
        // 8000 samples a second times 2 bytes: 2 s is 32,000 data bytes, 32,044 with the 44-byte
        // header.
        int n = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 + n, the file length minus 8. The fmt chunk gives PCM, one channel, 8000
        // Hz, 16,000 bytes a second, block align 2 and 16 bits. The data stays zero, which is
        // silence.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
        return b.array();
    }

    /** Serves bytes at path; returns the url. */
    String file(String path, byte[] data) throws Exception {
        return serve(path, x -> reply(x, 200, data)) + path;
    }

    /** An endless live channel: a long WAV sent at about real time. */
    String live(String path) throws Exception {
        byte[] w = wav(600);
        return serve(path, x -> {
            // A length of 0 sends a chunked reply with no declared size.
            x.sendResponseHeaders(200, 0);
            try {
                // 1600 bytes every 100 ms is 16,000 bytes a second, the WAV's byte rate, so the
                // stream runs at about real time for 600 s. A write failure when the client leaves
                // ends the loop.
                for (int off = 0; off < w.length; off += 1600) {
                    x.getResponseBody().write(w, off, Math.min(1600, w.length - off));
                    x.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {}
            x.close();
        }) + path;
    }

    static void reply(HttpExchange x, int code, byte[] body) throws java.io.IOException {
        // -1 sends no body; 0 would mean chunked.
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }
}
