/*
 * Drives ApiCache through the harness's request path against a local server that counts hits,
 * records the User-Agent and answers with a status the test can change. The first test checks that
 * a body is reused within its ttl, and that clearing the cache forces a refetch. It then checks
 * that a failing server still gets the stale copy served, and that with no copy the answer is 502.
 * The second test checks MIME typing of assets and a 404 for missing ones.
 */
package com.velleto.play;

import static org.junit.Assert.*;

import android.webkit.WebResourceResponse;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** Job 22: the page's account API through ApiCache, as the WebView's own client hands it over. */
public class ApiCacheTest extends Harness {

    @Test
    public void apiIsFetchedWithTheAppsUserAgentAndCached() throws Exception {
        launch(null);
        AtomicInteger hits = new AtomicInteger();
        AtomicReference<String> ua = new AtomicReference<>();
        AtomicInteger status = new AtomicInteger(200);
        String remote = serve("/player_api.php", x -> {
            hits.incrementAndGet();
            ua.set(x.getRequestHeaders().getFirst("User-Agent"));
            reply(x, status.get(), "[{\"name\":\"قناة\"}]".getBytes("UTF-8"));
        }) + "/player_api.php?username=u&password=p&action=get_live_streams";
        String page = "http://app.local/api?url=" + URLEncoder.encode(remote, "UTF-8") + "&ttl=600";
        nat.setUserAgent("MadarTest/1");

        WebResourceResponse r = request(page);
        assertEquals(200, r.getStatusCode());
        assertEquals("[{\"name\":\"قناة\"}]", body(r));
        assertEquals("MadarTest/1", ua.get());
        // The second request within ttl=600 is served from the cached file, so the server still
        // counts one hit.
        assertEquals("[{\"name\":\"قناة\"}]", body(request(page)));
        assertEquals(1, hits.get());

        nat.clearCache();
        request(page);
        // After clearCache there is no copy, so the same request reaches the server again.
        assertEquals(2, hits.get());

        // a failing server: the stale copy is served; without one, an error status
        status.set(500);
        // ttl=0 forces a refetch. The 500 reply makes the fetch throw, so the old file is served,
        // while the hit count shows the server was still asked.
        assertEquals("[{\"name\":\"قناة\"}]", body(request(page.replace("ttl=600", "ttl=0"))));
        assertEquals(3, hits.get());
        nat.clearCache();
        // With the cache cleared, nothing is left to fall back on, so the failing fetch gives 502.
        assertEquals(502, request(page).getStatusCode());
    }

    @Test
    public void assetsAreServedByTypeAndUnknownOnesAre404() throws Exception {
        launch(null);
        WebResourceResponse page = request("http://app.local/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(body(page).contains("window.onNative"));
        assertEquals(404, request("http://app.local/nothing.js").getStatusCode());
    }
}
