package com.velleto.play;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 and 17: the control service on 127.0.0.1:8766, as the TV home app starts and calls it. */
public class RemoteServiceTest extends Harness {
    ServiceController<RemoteService> svc;
    final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void stopService() { if (svc != null) svc.destroy(); }

    /**
     * Returns the body only for 200; any other code comes back as its number in text, such as
     * "404". A refused connection surfaces as an IOException.
     */
    static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8766" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            OutputStream o = c.getOutputStream();
            o.write(body.getBytes("UTF-8"));
            o.close();
        }
        if (c.getResponseCode() != 200) return String.valueOf(c.getResponseCode());
        InputStream in = c.getInputStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    /**
     * Expects a 200 JSON body; a returned status code string would fail to parse as an object.
     */
    static JSONObject get(String path) throws Exception { return new JSONObject(call("GET", path, null)); }

    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /** The IPTV account's player_api.php, answering by action. */
    String iptv() throws Exception {
        return serve("/", x -> {
            // When the query has no action=, replaceAll leaves it whole, so it matches no branch.
            // The same happens with no query at all, where a is empty, as for the /movie/... file
            // download. Both get "movie bytes".
            String q = x.getRequestURI().getQuery(), a = q == null ? "" : q.replaceAll(".*action=([a-z_]+).*", "$1"), out;
            if (a.equals("get_live_streams")) out = "[{\"name\":\"الجزيرة\",\"stream_id\":1,\"category_id\":\"1\"},{\"name\":\"MBC\",\"stream_id\":2}]";
            else if (a.equals("get_vod_categories")) out = "[{\"category_id\":\"1\",\"category_name\":\"أفلام عربية\"},{\"category_id\":\"2\",\"category_name\":\"Adult 18+\"}]";
            else if (a.equals("get_vod_streams")) out = "[{\"name\":\"الرسالة\",\"stream_id\":10,\"category_id\":\"1\",\"container_extension\":\"mkv\"},"
                    + "{\"name\":\"الرساله 2\",\"stream_id\":11,\"category_id\":\"2\"},{\"name\":\"عن الرسالة\",\"stream_id\":12,\"category_id\":\"1\"}]";
            else if (a.equals("get_series_categories")) out = "[]";
            else if (a.equals("get_series")) out = "[{\"name\":\"باب الحارة\",\"series_id\":5,\"category_id\":\"3\"}]";
            else if (a.equals("get_series_info")) out = "{\"info\":{\"name\":\"باب الحارة\",\"cover\":\"c.jpg\"},\"episodes\":{\"2\":[{\"id\":\"201\",\"episode_num\":1}],\"1\":[{\"id\":\"101\",\"episode_num\":1,\"title\":\"البداية\"}]}}";
            else out = "movie bytes";
            reply(x, 200, out.getBytes("UTF-8"));
        });
    }

    @Test
    public void everyRouteAnswersFromTheAccount() throws Exception {
        // The service is started before any account is saved, so the first calls see none.
        svc = Robolectric.buildService(RemoteService.class).create().startCommand(0, 1);
        String base = iptv();
        assertFalse(get("/status").getBoolean("acc"));
        assertEquals("noacc", new JSONObject(call("POST", "/add", "[]")).getString("error"));
        // The password holds a space, which later shows up as %20 in the queued download url.
        RemoteService.saveAccount(ctx, "{\"host\":\"" + base + "/\",\"user\":\"u\",\"pass\":\"p w\"}");
        String movie = "[{\"kind\":\"movie\",\"id\":\"10\",\"name\":\"الرسالة\",\"ext\":\"mkv\",\"catName\":\"أفلام عربية\"}]";
        // With an account but no card yet, /add reports "drive".
        assertEquals("drive", new JSONObject(call("POST", "/add", movie)).getString("error"));
        card(1L << 34);

        // The query spells the name's last letter differently from the channel, yet exactly one
        // live match, id 1, is expected.
        JSONArray live = get("/live?q=" + enc("الجزيره")).getJSONArray("items");
        assertEquals(1, live.length());
        assertEquals("1", live.getJSONObject(0).getString("id"));
        JSONArray found = get("/search?q=" + enc("الرسالة") + "&kind=movie").getJSONArray("items");
        // Two of the three VOD streams come back, in order 10 then 12; stream 11, the one in the
        // "Adult 18+" category, is not among them.
        assertEquals(2, found.length());
        assertEquals("10", found.getJSONObject(0).getString("id"));
        assertEquals("12", found.getJSONObject(1).getString("id"));
        // dl is false until the movie is queued, and true after the /add below.
        assertFalse(found.getJSONObject(0).getBoolean("dl"));
        assertEquals("باب الحارة", get("/search?q=" + enc("باب") + "&kind=series").getJSONArray("items").getJSONObject(0).getString("name"));

        JSONObject added = new JSONObject(call("POST", "/add", movie));
        assertEquals(1, added.getInt("added"));
        // The url is host/movie/user/pass/id.ext; the saved host's trailing slash is not doubled.
        assertEquals(base + "/movie/u/p%20w/10.mkv", new JSONArray(Downloads.get(ctx).listJson()).getJSONObject(0).getString("url"));
        assertTrue(get("/search?q=" + enc("الرسالة") + "&kind=movie").getJSONArray("items").getJSONObject(0).getBoolean("dl"));

        JSONObject series = get("/series?id=5");
        // The fake server lists season "2" before "1", yet the first season returned has n equal
        // to 1.
        assertEquals(1, series.getJSONArray("seasons").getJSONObject(0).getInt("n"));
        assertEquals("101", series.getJSONArray("seasons").getJSONObject(0).getJSONArray("eps").getJSONObject(0).getString("id"));

        // Batch ids take the form kind prefix plus id, here mv:10 for the queued movie.
        assertEquals("{\"ok\":true}", call("POST", "/batch", "{\"op\":\"pause\",\"ids\":[\"mv:10\"]}"));
        // Either status passes, since the small download may already be done before the pause
        // lands.
        assertTrue(Downloads.get(ctx).listJson().matches(".*\"status\":\"(paused|done)\".*"));
        assertEquals(60, new JSONObject(call("POST", "/sched", "{\"on\":true,\"from\":60,\"to\":120}")).getInt("from"));
        JSONObject st = get("/status");
        assertTrue(st.getBoolean("acc"));
        assertTrue(st.getJSONObject("storage").getBoolean("ok"));
        assertTrue(st.getJSONObject("sched").getBoolean("on"));
        assertEquals(1, st.getJSONArray("items").length());
        assertEquals("404", call("GET", "/nothing", null));
        assertEquals("500", call("POST", "/add", "not json"));

        // 20 idle minutes end the service
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // Once stopped, the port no longer accepts connections, so the call must throw.
        try { call("GET", "/status", null); fail(); } catch (java.io.IOException refused) {}
    }

    @Test
    public void syncMergesNewestPerKeyWithThePage() throws Exception {
        svc = Robolectric.buildService(RemoteService.class).create().startCommand(0, 1);
        // The service holds mv:1 at t 5 before the page launches and merges its own copy.
        call("POST", "/sync", "{\"prog\":{\"mv:1\":{\"pos\":10,\"t\":5}},\"recent\":[{\"key\":\"a\",\"t\":1}]}");
        launch(null);
        // mv:1 keeps pos 10 because the service's t 5 beats the page's t 3. mv:2 exists only in
        // the page and is kept. For recent "a", the page's t 9 wins, and "b" is added, giving two
        // entries.
        JSONObject m = new JSONObject(nat.syncMerge("{\"prog\":{\"mv:1\":{\"pos\":99,\"t\":3},\"mv:2\":{\"pos\":1,\"t\":4}},"
                + "\"recent\":[{\"key\":\"a\",\"t\":9},{\"key\":\"b\",\"t\":2}]}"));
        assertEquals(10, m.getJSONObject("prog").getJSONObject("mv:1").getInt("pos"));
        assertEquals(1, m.getJSONObject("prog").getJSONObject("mv:2").getInt("pos"));
        assertEquals("a", m.getJSONArray("recent").getJSONObject(0).getString("key"));
        assertEquals(9, m.getJSONArray("recent").getJSONObject(0).getInt("t"));
        assertEquals(2, m.getJSONArray("recent").length());
        // After the merge, the page's sync state and the service's /sync output match exactly.
        assertEquals(nat.syncGet(), get("/sync").toString());
    }
}
