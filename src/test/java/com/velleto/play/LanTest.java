package com.velleto.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/** Job 16: TVs on the local network (here 127.0.0.0/24) on port 8765. */
public class LanTest extends Harness {

    /**
     * The faked connection address makes the scanned network the loopback addresses.
     */
    void wifi() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) act.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void findsTheTvThatListens() throws Exception {
        launch(null);
        wifi();
        nat.findTvs();
        // With nothing on 8765, the first scan finds no TV; it may take up to 15 s.
        JSONObject none = event("tvs", 15000);
        assertEquals("127.0.0.1", none.getString("me"));
        assertEquals(0, none.getJSONArray("list").length());

        // No context is registered; the expected result shows that a listening port is enough to
        // be listed.
        HttpServer tv = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        tv.start();
        servers.add(tv);
        nat.findTvs();
        // Waits for the second scan's event; event() then returns that newest one.
        assertTrue(await(() -> events("tvs").size() == 2, 15000));
        assertEquals("[\"127.0.0.1\"]", event("tvs", 0).getJSONArray("list").toString());
    }

    @Test
    public void lanPostAnswersById() throws Exception {
        launch(null);
        // Echoes the method and body, so each "lan" event shows how the request was sent.
        String tv = serve("/", x -> reply(x, 200, (x.getRequestMethod() + " " + new String(x.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8")));
        nat.lanPost("a", tv + "/add", "[{\"id\":\"1\"}]");
        assertTrue(await(() -> !events("lan").isEmpty(), 5000));
        assertEquals("POST [{\"id\":\"1\"}]", event("lan", 0).getString("text"));
        // An empty body is expected to go out as a GET.
        nat.lanPost("b", tv + "/status", "");
        assertTrue(await(() -> events("lan").size() == 2, 5000));
        assertEquals("b", event("lan", 0).getString("id"));
        assertEquals("GET ", event("lan", 0).getString("text"));
        // Nothing listens on port 9, and the failure comes back as empty text.
        nat.lanPost("c", "http://127.0.0.1:9/status", "{}");
        assertTrue(await(() -> events("lan").size() == 3, 5000));
        assertEquals("", event("lan", 0).getString("text"));
    }
}
