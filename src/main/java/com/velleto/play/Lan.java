/*
 * Network helpers. myIp() turns the Wi-Fi manager's integer address into dotted form. find()
 * probes every host of that /24 for an open TCP port. post() sends JSON, or a GET when there is no
 * body, and returns the reply text. myIp() needs MainActivity.inst for its context, so both it and
 * find() give empty results when there is none. Failures come back as an empty string or an empty
 * array, not as exceptions.
 */
package com.velleto.play;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;

/** Finds TVs on the local network and talks to them over HTTP. */
class Lan {

    /** The device's Wi-Fi IPv4 address, or "" when there is none. */
    static String myIp() {
        try {
            MainActivity a = MainActivity.inst;
            if (a == null) return "";
            WifiManager wm = (WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm == null ? 0 : wm.getConnectionInfo().getIpAddress();
            if (ip == 0) return "";
            // The int holds the address low byte first; for example, 0x0101A8C0 gives 192.168.1.1.
            // The top byte uses >>> so it is not sign-extended.
            return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
        } catch (Exception e) { return ""; }
    }

    /** Addresses of myIp()'s /24 that accept a TCP connection on port. */
    static JSONArray find(final int port) {
        JSONArray out = new JSONArray();
        String me = myIp();
        if (me.isEmpty()) return out;
        String net = me.substring(0, me.lastIndexOf('.') + 1);
        // There are 254 probes on 32 threads, each with a 400 ms connect timeout. That makes about
        // eight waves, or roughly 3.2 seconds of connect waits at most.
        ExecutorService pool = Executors.newFixedThreadPool(32);
        List<Future<String>> tries = new ArrayList<>();
        for (int i = 1; i < 255; i++) {
            final String host = net + i;
            tries.add(pool.submit(new Callable<String>() {
                public String call() {
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(host, port), 400);
                        return host;
                    } catch (Exception e) { return null; }
                }
            }));
        }
        // Futures are read in submit order, so the array lists the answering hosts by ascending
        // last octet.
        for (Future<String> f : tries) {
            try { String h = f.get(); if (h != null) out.put(h); } catch (Exception ignored) {}
        }
        pool.shutdown();
        return out;
    }

    /** POSTs the JSON body (a GET when there is none) and returns the answer, or "" on failure. */
    static String post(String url, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(4000);
            c.setReadTimeout(15000);
            // Only a non-empty body turns the request into a POST; otherwise the connection's
            // default GET is sent.
            if (body != null && body.length() > 0) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // For a status of 400 or above, getInputStream throws, which lands in the catch and
            // gives "".
            return new String(ApiCache.readAll(c.getInputStream()), "UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
