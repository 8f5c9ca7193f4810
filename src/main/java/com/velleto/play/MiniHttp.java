/*
 * Serves HTTP on one bound address. start() binds a ServerSocket and runs an accept thread that
 * hands each connection to its own thread running serve(). serve() reads the request line and
 * headers, then takes the body by Content-Length. It splits and URL-decodes the query into a Req
 * and passes that to the Handler. The returned Res is written with Content-Length and Connection:
 * close, and then the socket is closed. stop() closes the server socket, which ends the accept
 * loop, and a later start() binds a fresh one.
 */
package com.velleto.play;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP/1.1 server on one host and port: one thread per connection, one request per
 * connection. 404 when the handler returns null, 500 when it throws.
 */
class MiniHttp {

    /**
     * A null result becomes 404 "not found", and a thrown exception becomes 500 with the message
     * as the body.
     */
    interface Handler { Res handle(Req req) throws Exception; }

    static class Req {
        /**
         * serve() upper-cases method. path is the target before any '?' and is not URL-decoded.
         */
        final String method, path;
        private final Map<String, String> query;
        /**
         * Sized by the Content-Length header, and empty when the request has none.
         */
        private final byte[] body;

        Req(String method, String path, Map<String, String> query, byte[] body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }

        /** The URL-decoded query value, "" when absent. */
        String param(String name) {
            String v = query.get(name);
            return v == null ? "" : v;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static class Res {
        final int code;
        final String type;
        final byte[] body;

        Res(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Res json(String s) {
            return new Res(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final String host;
    private final int port;
    private final Handler handler;
    /**
     * Volatile so that isRunning() sees start() and stop() from other threads without taking the
     * lock.
     */
    private volatile ServerSocket server;

    MiniHttp(String host, int port, Handler handler) {
        this.host = host; this.port = port; this.handler = handler;
    }

    public synchronized void start() throws IOException {
        // A second start() while running returns at once, so only one accept thread serves an open
        // socket.
        if (isRunning()) return;
        final ServerSocket ss = new ServerSocket();
        // SO_REUSEADDR lets a restart bind the port again while old connections linger.
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        server = ss;
        new Thread(new Runnable() {
            public void run() {
                // The loop checks its own ss, not the field, so a later start() with a new socket
                // leaves this thread to end.
                while (!ss.isClosed()) {
                    try {
                        final Socket s = ss.accept();
                        // an accept that was blocked while stop() closed the socket can still return
                        if (ss.isClosed()) { s.close(); return; }
                        new Thread(new Runnable() { public void run() { serve(s); } }, "mini-http").start();
                    } catch (IOException e) {
                        // Accept errors while the socket is still open are ignored, and the loop
                        // accepts again.
                        if (ss.isClosed()) return;
                    }
                }
            }
        }, "mini-http-accept").start();
    }

    public synchronized void stop() {
        ServerSocket ss = server;
        // Clearing the field first makes isRunning() report false as soon as stop() begins.
        server = null;
        if (ss != null) try { ss.close(); } catch (IOException ignored) {}
    }

    public boolean isRunning() {
        ServerSocket ss = server;
        return ss != null && !ss.isClosed();
    }

    private void serve(Socket s) {
        try {
            // A client that stays silent for 15 seconds makes a read throw, and the connection is
            // dropped without a response.
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] first = line(in).split(" ");
            // A line such as "GET /x?a=1 HTTP/1.1" splits into method and target. Fewer than two
            // parts closes the socket without a reply.
            if (first.length < 2) return;
            int len = 0;
            // Headers are read up to the empty line. Only Content-Length is kept, with its name
            // compared case-insensitively.
            for (String h; !(h = line(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length"))
                    len = Integer.parseInt(h.substring(c + 1).trim());
            }
            byte[] body = new byte[len];
            int off = 0;
            while (off < len) { int n = in.read(body, off, len - off); if (n <= 0) break; off += n; }
            String target = first[1];
            int q = target.indexOf('?');
            Map<String, String> query = new HashMap<>();
            if (q >= 0) {
                // For example, "a=1&b&c=%20" gives a="1", b="" and c=" ". Empty pairs from "&&"
                // are skipped.
                for (String pair : target.substring(q + 1).split("&")) {
                    if (pair.isEmpty()) continue;
                    int e = pair.indexOf('=');
                    query.put(URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8"),
                            e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
                }
            }
            Req req = new Req(first[0].toUpperCase(), q >= 0 ? target.substring(0, q) : target, query, body);
            Res res;
            try {
                res = handler.handle(req);
                if (res == null) res = new Res(404, "text/plain", "not found".getBytes("UTF-8"));
            } catch (Exception e) {
                res = new Res(500, "text/plain", String.valueOf(e.getMessage()).getBytes("UTF-8"));
            }
            OutputStream out = s.getOutputStream();
            // The reason phrase is OK for 200, Not Found for 404 and Error for every other code.
            out.write(("HTTP/1.1 " + res.code + (res.code == 200 ? " OK" : res.code == 404 ? " Not Found" : " Error")
                    + "\r\nContent-Type: " + res.type + "\r\nContent-Length: " + res.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(res.body);
            out.flush();
        } catch (Exception ignored) {
        } finally {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    /** One header line without its CR LF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Stops at LF or end of stream and drops CR. At end of stream it returns "", which also
        // ends the header loop.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }
}
