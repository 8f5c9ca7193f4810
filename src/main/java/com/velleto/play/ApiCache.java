/*
 * Answers the WebView's requests for its local origin. The path "api" goes to a file cache of
 * remote bodies. Any other path is opened from the app's assets and typed by its file name, and a
 * missing asset gives 404. For api, a cached file younger than ttl seconds is served as is.
 * Otherwise the body is fetched, written to a .tmp file and renamed over the cached one. A failed
 * fetch falls back to any existing copy, and only without one answers 502.
 */
package com.velleto.play;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * The page's origin (http://app.local/ and https://scan.app.local/): serves the app's assets, and
 * at api?url=…&ttl=… the remote body fetched with the app's User-Agent, kept in cache/api under
 * RemoteService.md5(url), the same files that RemoteService.cached reads.
 */
class ApiCache {
    private final Context ctx;
    private final File dir;

    ApiCache(Context c) {
        // Holds the application context rather than the Context passed in, so the cache does not
        // keep that one alive.
        ctx = c.getApplicationContext();
        dir = new File(c.getCacheDir(), "api");
    }

    public WebResourceResponse handle(String url, String ua) {
        Uri u = Uri.parse(url);
        // Leading slashes are stripped, so "/index.html" becomes the asset name "index.html" and
        // "/api" matches "api".
        String path = u.getPath() == null ? "" : u.getPath().replaceAll("^/+", "");
        if (path.equals("api")) {
            long ttl = 3600;
            // A missing or non-numeric ttl makes parseLong throw, and the default of 3600 seconds
            // stays.
            try { ttl = Long.parseLong(u.getQueryParameter("ttl")); } catch (Exception ignored) {}
            return api(u.getQueryParameter("url"), ttl, ua);
        }
        try {
            InputStream in = ctx.getAssets().open(path);
            String type = URLConnection.guessContentTypeFromName(path);
            return answer(200, "OK", type == null ? "application/octet-stream" : type, in);
        } catch (Exception e) {
            return answer(404, "Not Found", new byte[0]);
        }
    }

    /** A copy younger than ttl seconds is served as is; a failed fetch falls back to any copy. */
    private WebResourceResponse api(String url, long ttl, String ua) {
        if (url == null || url.isEmpty()) return answer(400, "Bad Request", new byte[0]);
        File f = new File(dir, RemoteService.md5(url));
        try {
            // Refetch when there is no copy or the copy is at least ttl seconds old. For example,
            // ttl=600 keeps a copy for 600000 ms, and ttl=0 refetches on every request.
            if (!f.exists() || System.currentTimeMillis() - f.lastModified() >= ttl * 1000L) {
                byte[] data = fetch(url, ua);
                dir.mkdirs();
                // Writing beside the cached file and then renaming keeps a partly written body out
                // of f. If the rename fails, the old file is deleted and the rename is tried
                // again.
                File tmp = new File(dir, f.getName() + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try { out.write(data); } catch (Exception e) { tmp.delete(); throw e; } finally { out.close(); }
                if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
                return answer(200, "OK", data);
            }
        } catch (Exception e) {
            // On any failure, an existing copy falls through to be served below, even a stale one.
            // Only without a copy is the exception message returned as the 502 body.
            if (!f.exists()) return answer(502, "Bad Gateway", String.valueOf(e.getMessage()).getBytes());
        }
        try {
            return answer(200, "OK", readAll(new FileInputStream(f)));
        } catch (Exception e) {
            return answer(502, "Bad Gateway", new byte[0]);
        }
    }

    private static WebResourceResponse answer(int code, String reason, byte[] body) {
        return answer(code, reason, "application/json", new ByteArrayInputStream(body));
    }

    private static WebResourceResponse answer(int code, String reason, String type, InputStream body) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(type, "utf-8", code, reason, headers, body);
    }

    public void clear() {
        File[] files = dir.listFiles();
        // listFiles gives null while the directory does not exist yet, and then nothing is
        // deleted.
        if (files != null) for (File f : files) f.delete();
    }

    /** GET with the User-Agent on every redirect hop; HTTP 400 and above throws. */
    static byte[] fetch(String url, String ua) throws Exception {
        HttpURLConnection con = Recorder.open(url, ua);
        try {
            return readAll(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
