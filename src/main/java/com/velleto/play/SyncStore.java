/*
 * Persists a sync document in the app's private files directory and merges it with a copy from
 * another device. read falls back to the empty document when the file is missing or unparseable,
 * and write saves through a temporary file and a rename. merge(Context, remote) reads, merges and
 * writes while holding the class lock, so other synchronized calls cannot interleave. The
 * two-argument merge keeps the newer progress entry per id and the newest recent entry per key,
 * sorted newest first and capped at 20.
 */
package com.velleto.play;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local store + merge for cross-device sync.
 * File sync.json:
 *   { "prog": { id: {..., t} }, "recent": [ {key, ..., t} ], "t": epoch }
 * Merge is simple & robust: per key newest timestamp wins (progress),
 * recently-viewed: newest entry per key, max 20.
 */
class SyncStore {
    public SyncStore() {}

    private static File file(Context c) { return new File(c.getFilesDir(), "sync.json"); }

    public static synchronized JSONObject read(Context c) {
        try {
            File f = file(c);
            if (!f.exists()) return empty();
            FileInputStream in = new FileInputStream(f);
            byte[] buf = new byte[(int) f.length()];
            // One read call may return fewer bytes than asked, so the loop continues until the
            // buffer is full or read returns no bytes.
            int off = 0, r;
            while (off < buf.length && (r = in.read(buf, off, buf.length - off)) > 0) off += r;
            in.close();
            return new JSONObject(new String(buf, "UTF-8"));
        } catch (Exception e) { return empty(); }
    }

    public static synchronized void write(Context c, JSONObject o) {
        try {
            File tmp = new File(file(c).getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(o.toString().getBytes("UTF-8")); } finally { out.close(); }
            // If the rename fails, the existing file is deleted and the rename retried once.
            if (!tmp.renameTo(file(c))) { file(c).delete(); tmp.renameTo(file(c)); }
        } catch (Exception ignored) {}
    }

    public static synchronized JSONObject merge(Context c, JSONObject remote) {
        JSONObject merged = merge(read(c), remote);
        write(c, merged);
        return merged;
    }

    public static JSONObject empty() {
        try { JSONObject o = new JSONObject(); o.put("prog", new JSONObject()); o.put("recent", new JSONArray()); return o; }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Merge two sync JSONs. A's key wins on ties. */
    public static JSONObject merge(JSONObject a, JSONObject b) {
        try {
            JSONObject pa = a.optJSONObject("prog"), pb = b == null ? null : b.optJSONObject("prog");
            // Round-tripping through a string gives a new object, so the puts below leave a's
            // progress unchanged.
            JSONObject prog = new JSONObject(pa == null ? "{}" : pa.toString());
            if (pb != null) {
                for (Iterator<String> it = pb.keys(); it.hasNext();) {
                    String id = it.next();
                    JSONObject nb = pb.optJSONObject(id);
                    JSONObject cur = prog.optJSONObject(id);
                    // The check is strictly greater and a missing "t" counts as 0, so with A at
                    // t=100, B at 100 keeps A's entry and B at 101 replaces it.
                    if (nb != null && (cur == null || nb.optLong("t") > cur.optLong("t"))) prog.put(id, nb);
                }
            }
            // recently viewed — newest per key, top 20
            HashMap<String, JSONObject> seen = new HashMap<>();
            // A's array is scanned first, so on equal timestamps A's entry stays.
            JSONArray[] ra = { a.optJSONArray("recent"), b == null ? null : b.optJSONArray("recent") };
            for (JSONArray arr : ra) {
                if (arr == null) continue;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    if (e == null) continue;
                    String k = e.optString("key");
                    JSONObject cur = seen.get(k);
                    if (cur == null || e.optLong("t") > cur.optLong("t")) seen.put(k, e);
                }
            }
            ArrayList<JSONObject> rl = new ArrayList<>(seen.values());
            Collections.sort(rl, new Comparator<JSONObject>() {
                // Arguments are swapped (y before x) to sort by descending "t".
                public int compare(JSONObject x, JSONObject y) { return Long.compare(y.optLong("t"), x.optLong("t")); }
            });
            JSONArray recent = new JSONArray();
            for (int i = 0; i < rl.size() && i < 20; i++) recent.put(rl.get(i));

            JSONObject out = new JSONObject();
            out.put("prog", prog);
            out.put("recent", recent);
            // The top-level "t" is the merge time, not the newest input timestamp.
            out.put("t", System.currentTimeMillis());
            return out;
        } catch (Exception e) {
            // Any JSON failure returns a unchanged.
            return a;
        }
    }
}
