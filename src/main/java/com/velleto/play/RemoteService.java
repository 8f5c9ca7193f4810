/*
 * Runs an on-device HTTP control server for a media player, bound to the loopback address and kept
 * alive as a foreground service. Every request resets a 20-minute idle timer, and when the timer
 * fires the server stops and the service ends. Requests go through route to handlers that read the
 * active account from the "remote" preferences and fetch catalogue JSON from the account's
 * player_api.php endpoint. Those responses are cached as files named by the MD5 of the URL. Search
 * results and episode lists are marked against the Downloads list, and selected items can be
 * queued there.
 */
package com.velleto.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * خدمة التحكم من الموبايل: خادم HTTP صغير مربوط بـ 127.0.0.1 حصرياً.
 * تعمل foreground وتتوقف بعد 20 دقيقة بلا طلبات.
 */
public class RemoteService extends Service {
    /**
     * Loopback port passed to MiniHttp when the server is created.
     */
    static final int PORT = 8766;
    private static final String CH = "remote";
    /**
     * 20 × 60 × 1000 = 1,200,000 ms of silence before idleStop runs.
     */
    private static final long IDLE_MS = 20 * 60 * 1000L;
    /**
     * Static, so the server outlives any single service instance; it is read and replaced only
     * while holding the RemoteService.class lock, and null means no server is running.
     */
    private static MiniHttp http;

    /**
     * Bound to the main looper, so idleStop always runs on the main thread and removeCallbacks can
     * cancel a pending stop from any caller.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, which lets touch cancel the previously posted stop by identity
     * before posting a new one.
     */
    private final Runnable idleStop = new Runnable() {
        @Override public void run() { shutdown(); }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        // Notification channels exist only from API 26 on; the channel is created once and then
        // reused by its id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CH) == null)
                nm.createNotificationChannel(new NotificationChannel(CH, "تحكّم الراوتر",
                        NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CH);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("Madar Play").setContentText("التحكم من الموبايل شغّال")
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
        // Shows the ongoing notification as a foreground service; shutdown removes it again with
        // stopForeground(true).
        startForeground(42, b.build());
        try {
            synchronized (RemoteService.class) {
                // Repeated start commands reuse a live server, and a stopped one is replaced; the
                // lock keeps two starts from creating two servers on the same port.
                if (http == null || !http.isRunning()) {
                    http = new MiniHttp("127.0.0.1", PORT, new MiniHttp.Handler() {
                        @Override public MiniHttp.Res handle(MiniHttp.Req req) throws Exception {
                            // Each request postpones the idle stop before routing, including
                            // requests to paths that route does not match.
                            touch();
                            return route(req);
                        }
                    });
                    http.start();
                }
            }
        } catch (Exception e) { shutdown(); return START_NOT_STICKY; }   // no server: no notification either
        // Arms the idle timer even when the server was already running.
        touch();
        return START_NOT_STICKY;
    }

    private void touch() {
        // Removing before posting keeps at most one pending stop, due IDLE_MS after the latest
        // call.
        ui.removeCallbacks(idleStop);
        ui.postDelayed(idleStop, IDLE_MS);
    }

    /**
     * Stops and clears the shared server, then removes the notification and ends the service; it
     * is reached from the idle timer or from a failed server start.
     */
    private void shutdown() {
        synchronized (RemoteService.class) {
            if (http != null) { http.stop(); http = null; }
        }
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Cancels the idle stop and frees the port when the system destroys the service without
        // shutdown having run.
        ui.removeCallbacks(idleStop);
        synchronized (RemoteService.class) {
            if (http != null) { http.stop(); http = null; }
        }
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Returns null for an empty value, the literal text "null", unparseable JSON or a missing
     * host; every handler turns null into the "noacc" error.
     */
    private JSONObject acc() {
        try {
            SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
            String raw = prefs.getString("acc", "");
            // An account saved as null is stored as "", so both cases end here.
            if (raw == null || raw.length() == 0 || raw.equals("null")) return null;
            JSONObject a = new JSONObject(raw);
            return a.optString("host").length() > 0 ? a : null;
        } catch (Exception e) { return null; }
    }

    private String ua() {
        return getSharedPreferences("remote", MODE_PRIVATE).getString("ua", "IPTVSmartersPlayer");
    }

    /** حفظ بيانات الحساب النشط. */
    public static void saveAccount(Context ctx, String accJson) {
        SharedPreferences.Editor ed = ctx.getSharedPreferences("remote", MODE_PRIVATE).edit();
        ed.putString("acc", accJson == null ? "" : accJson);
        ed.apply();
    }

    /** حفظ User-Agent المستخدم في الطلبات. */
    public static void saveUa(Context ctx, String ua) {
        ctx.getSharedPreferences("remote", MODE_PRIVATE).edit().putString("ua", ua).apply();
    }

    /**
     * Folds text for matching: strips the marks in the character class, maps alef variants to
     * plain alef, alef maqsura to ya and ta marbuta to ha, collapses whitespace, trims and
     * lowercases; for example "  The   Dark " becomes "the dark".
     */
    public static String norm(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\u064B-\\u0670\\u0640]", "")
                .replaceAll("[أإآٱ]", "ا")
                .replace('ى', 'ي')
                .replace('ة', 'ه')
                .replaceAll("\\s+", " ")
                .trim().toLowerCase();
    }

    private String base(JSONObject a) {
        return a.optString("host").replaceAll("/+$", "");
    }

    /**
     * Builds the API URL with encoded credentials and appends the extra query only when it is
     * non-empty; user "a b" and q "action=x" give base +
     * "/player_api.php?username=a%20b&password=…&action=x".
     */
    private String papi(JSONObject a, String q) {
        return base(a) + "/player_api.php?username=" + enc(a.optString("user"))
                + "&password=" + enc(a.optString("pass")) + (q.length() > 0 ? "&" + q : "");
    }

    /**
     * Turns URLEncoder's form encoding into path-style encoding: spaces become %20 and !'()~ stay
     * literal, so "a b!" gives "a%20b!". If encoding throws, the input is returned as is.
     */
    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20")
                    .replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (Exception e) { return s; }
    }

    /**
     * Lowercase hex digest of the UTF-8 bytes, used as a cache file name; if MD5 is unavailable
     * the decimal hashCode is used instead.
     */
    public static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder h = new StringBuilder();
            // Formatter treats a negative Byte as unsigned, so -1 is written as "ff" and each byte
            // always yields two digits.
            for (byte x : d) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }

    /** يكشف محتوى الكبار بالكلمات المعروفة. */
    private static boolean adult(String cat) {
        if (cat == null) return false;
        // The whole lowercased name must match, so the keyword may appear anywhere in it: "Adults
        // 18+" and "xxx movies" both match.
        return cat.toLowerCase().matches(".*(adult|xxx|porn|18\\s*\\+|\\+\\s*18|للكبار|إباح).*");
    }

    /**
     * Reads at most the size the file had when the read began and decodes only the bytes actually
     * read, so a file that shrinks mid-read still yields valid text.
     */
    private static String readAll(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            int n = (int) f.length();
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) { int k = in.read(buf, off, n - off); if (k <= 0) break; off += k; }
            return new String(buf, 0, off, "UTF-8");
        } finally { in.close(); }
    }

    /**
     * Returns a cached copy younger than maxAgeSec without any network use. With maxAgeSec 3600, a
     * file written 30 minutes ago is reused, while one written 2 hours ago is fetched again.
     */
    private File cached(String url, long maxAgeSec) throws Exception {
        File dir = new File(getCacheDir(), "api");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, md5(url));
        if (f.exists() && System.currentTimeMillis() - f.lastModified() < maxAgeSec * 1000L) return f;
        try {
            byte[] data = ApiCache.fetch(url, ua());
            // Writing to a temporary file first keeps a partial download from replacing a good
            // cached copy.
            File tmp = new File(dir, f.getName() + ".rtmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try { out.write(data); } catch (Exception e) { tmp.delete(); throw e; } finally { out.close(); }
            // Where rename can't overwrite an existing file, the old copy is deleted and the
            // rename tried again.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        } catch (Exception e) {
            // On a failed fetch a stale copy is served; the error propagates only when nothing is
            // cached.
            if (!f.exists()) throw e;
        }
        return f;
    }

    /** قاموس الأقسام: id القسم → اسمه. */
    private Map<String, String> catNames(JSONObject a, String kind) {
        Map<String, String> m = new HashMap<String, String>();
        try {
            String act = kind.equals("series") ? "get_series_categories" : "get_vod_categories";
            File f = cached(papi(a, "action=" + act), 6 * 3600L);
            JSONArray arr = new JSONArray(readAll(f));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject c = arr.getJSONObject(i);
                // String.valueOf turns numeric ids such as 5 into "5", matching the string form
                // that JsonReader gives for category_id in the stream list.
                m.put(String.valueOf(c.opt("category_id")), c.optString("category_name"));
            }
        } catch (Exception ignored) {}
        return m;
    }

    /** بحث موحّد بتسلسل JsonReader (حد 60 نتيجة) + علامة dl للأفلام. */
    private JSONObject search(String q, String kind) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject a = acc();
        // Errors go back as an "error" field in a normal JSON reply, not as an exception.
        if (a == null) return out.put("error", "noacc");
        if ("m3u".equals(a.optString("type"))) return out.put("error", "m3u");
        String needle = norm(q);
        // Queries shorter than two characters after normalizing return an empty list without any
        // network or cache access.
        if (needle.length() < 2) return out.put("items", new JSONArray());

        Map<String, String> cats = catNames(a, kind);
        String act = kind.equals("series") ? "get_series" : "get_vod_streams";
        // The full stream list is cached for a week and then scanned as a stream instead of being
        // loaded as one JSONArray.
        File f = cached(papi(a, "action=" + act), 7 * 24 * 3600L);

        List<JSONObject> core = new ArrayList<JSONObject>();
        List<JSONObject> rest = new ArrayList<JSONObject>();
        // Every space-separated token must appear in the normalized name, in any order.
        String[] tokens = needle.split(" ");
        JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            r.setLenient(true);
            // A top-level value that is not an array, such as an error object, gives an empty
            // result.
            if (r.peek() != JsonToken.BEGIN_ARRAY) return out.put("items", new JSONArray());
            r.beginArray();
            while (r.hasNext()) {
                String sid = "", name = "", img = "", cat = "", ext = "mp4", rating = "", date = "";
                long addTs = 0;
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    // Nulls and nested arrays or objects are skipped, so nextString only sees
                    // scalars; JsonReader returns numbers and strings alike as text.
                    if (r.peek() == JsonToken.NULL) { r.nextNull(); continue; }
                    if (r.peek() == JsonToken.BEGIN_ARRAY || r.peek() == JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                    String v = r.nextString();
                    // حقول متعددة الأسماء: سيرز يستخدم series_id/cover/releaseDate
                    if (k.equals("name")) name = v;
                    else if (k.equals("stream_id") || k.equals("series_id")) sid = v;
                    else if (k.equals("stream_icon") || k.equals("cover")) img = v;
                    else if (k.equals("category_id")) cat = v;
                    else if (k.equals("container_extension")) ext = v;
                    else if (k.equals("rating")) rating = v;
                    else if (k.equals("releaseDate") || k.equals("release_date")) {
                        // Keeps only the year, so "2008-07-18" becomes "2008"; shorter values
                        // leave the year empty.
                        if (v.length() >= 4) date = v.substring(0, 4);
                    }
                    else if (k.equals("added") || k.equals("last_modified")) {
                        // Non-numeric timestamps leave added at 0.
                        try { addTs = Long.parseLong(v); } catch (Exception ignore) {}
                    }
                }
                r.endObject();

                String nn = norm(name);
                boolean hit = true;
                // Needle "dark knight" matches "The Dark Knight Rises" because both tokens occur,
                // but that name goes to rest since it doesn't start with the needle.
                for (String t : tokens) if (!nn.contains(t)) { hit = false; break; }
                if (!hit) continue;
                String catName = cats.containsKey(cat) ? cats.get(cat) : "";
                // Items whose category name matches the adult keywords are dropped; items with an
                // unknown category have an empty name and are kept.
                if (adult(catName)) continue;
                JSONObject o = new JSONObject();
                o.put("kind", kind); o.put("id", sid); o.put("name", name.trim());
                o.put("img", img); o.put("cat", cat); o.put("catName", catName); o.put("ext", ext);
                o.put("rating", rating); o.put("year", date); o.put("added", addTs);
                // Prefix matches rank first, and the scan ends once 60 of them are found; rest
                // keeps filling until then.
                if (nn.startsWith(needle)) {
                    core.add(o);
                    if (core.size() >= 60) break;
                } else rest.add(o);
            }
        } finally {
            try { r.close(); } catch (Exception ig) {}
        }

        JSONArray items = new JSONArray();
        // Download state is checked by searching the serialized list for the quoted id "mv:<id>",
        // the same form add writes.
        String dl = Downloads.get(this).listJson();
        outer:
        for (List<JSONObject> bucket : new List[]{core, rest}) {
            for (JSONObject o : bucket) {
                if (items.length() >= 60) break outer;
                if (kind.equals("movie"))
                    o.put("dl", dl.contains("\"mv:" + o.optString("id") + "\""));
                items.put(o);
            }
        }
        return out.put("items", items);
    }

    /** تفاصيل مسلسل: المواسم والحلقات مع علامة dl. */
    private JSONObject series(String sid) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject a = acc();
        if (a == null) return out.put("error", "noacc");
        // Series details are cached for one hour per series id.
        File f = cached(papi(a, "action=get_series_info&series_id=" + sid), 3600L);
        JSONObject root = new JSONObject(readAll(f));
        // A missing info object becomes empty, so name and cover come back as "".
        JSONObject info = root.optJSONObject("info") == null ? new JSONObject() : root.optJSONObject("info");
        out.put("id", sid).put("name", info.optString("name")).put("img", info.optString("cover"));
        JSONArray seasons = new JSONArray();
        Object epsObj = root.opt("episodes");
        String dl = Downloads.get(this).listJson();
        // Episodes are read only when they form an object keyed by season number; otherwise
        // seasons stays empty.
        if (epsObj instanceof JSONObject) {
            JSONObject eps = (JSONObject) epsObj;
            ArrayList<Integer> nums = new ArrayList<Integer>();
            for (Iterator<String> it = eps.keys(); it.hasNext(); ) {
                // Keys that aren't integers are dropped, and numeric sorting puts season 10 after
                // season 2 rather than after season 1.
                try { nums.add(Integer.parseInt(it.next())); } catch (Exception ig) {}
            }
            Collections.sort(nums);
            for (int n : nums) {
                JSONArray list = eps.optJSONArray(String.valueOf(n));
                if (list == null) continue;
                JSONArray sea = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject e = list.getJSONObject(i);
                    JSONObject inf = e.optJSONObject("info") == null ? new JSONObject() : e.optJSONObject("info");
                    JSONObject o = new JSONObject();
                    String eid = String.valueOf(e.opt("id"));
                    o.put("id", eid);
                    // A missing episode number falls back to the episode's position in the list,
                    // counting from 1.
                    o.put("epn", e.optInt("episode_num", i + 1));
                    o.put("title", e.optString("title", "الحلقة " + e.optInt("episode_num", i + 1)));
                    o.put("ext", e.optString("container_extension", "mp4"));
                    // Episodes without their own image use the series cover.
                    o.put("img", inf.optString("movie_image", info.optString("cover")));
                    o.put("dl", dl.contains("\"ep:" + eid + "\""));
                    sea.put(o);
                }
                seasons.put(new JSONObject().put("n", n).put("eps", sea));
            }
        }
        return out.put("seasons", seasons);
    }

    /** إضافة عناصر لقائمة التنزيل؛ يرجّع noacc أو drive عند التعذّر. */
    private JSONObject add(JSONArray ids) throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject a = acc();
        if (a == null) return out.put("error", "noacc");
        Downloads dm = Downloads.get(this);
        JSONObject st = dm.storage();
        // The storage check runs before any entry is built, so a failure there queues nothing.
        if (!st.optBoolean("ok")) return out.put("error", "drive").put("reason", st.optString("reason"));
        // Credentials are encoded once and placed in each download URL's path.
        String u = enc(a.optString("user")), p = enc(a.optString("pass"));
        int added = 0, exists = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject it = ids.getJSONObject(i);
            boolean ep = "ep".equals(it.optString("kind"));
            String sid = it.optString("id"), ext = it.optString("ext", "mp4");
            JSONObject entry = new JSONObject();
            JSONObject ref = new JSONObject();
            if (ep) {
                // The "ep:" and "mv:" id prefixes are the same forms that search and series look
                // for when setting dl.
                entry.put("id", "ep:" + sid).put("kind", "ep")
                        .put("title", it.optString("title"))
                        .put("url", base(a) + "/series/" + u + "/" + p + "/" + sid + "." + ext)
                        .put("sname", it.optString("sname")).put("season", it.optInt("season"))
                        .put("epn", it.optInt("epn"));
                ref.put("k", "ep").put("id", sid).put("name", it.optString("title"))
                        .put("sid", it.optString("sid")).put("sname", it.optString("sname"))
                        .put("season", it.optInt("season")).put("epn", it.optInt("epn"))
                        .put("ext", ext).put("img", it.optString("img"))
                        .put("cover", it.optString("cover"));
            } else {
                entry.put("id", "mv:" + sid).put("kind", "movie")
                        .put("title", it.optString("name"))
                        .put("url", base(a) + "/movie/" + u + "/" + p + "/" + sid + "." + ext)
                        .put("folder", it.optString("catName"));
                ref.put("k", "movie").put("id", sid).put("name", it.optString("name"))
                        .put("img", it.optString("img")).put("ext", ext)
                        .put("cat", it.optString("cat"));
            }
            entry.put("img", it.optString("img")).put("ext", ext).put("ref", ref).put("ua", ua());
            // Results other than "added" and "exists" are counted in neither total.
            String r = dm.add(entry);
            if ("added".equals(r)) added++;
            else if ("exists".equals(r)) exists++;
        }
        return out.put("added", added).put("had", exists);
    }

    /**
     * Dispatches on the exact path string; an unmatched path gives null.
     */
    private MiniHttp.Res route(MiniHttp.Req req) throws Exception {
        String path = req.path;
        Downloads dm = Downloads.get(this);
        if (path.equals("/status")) {
            JSONObject o = new JSONObject();
            JSONObject a = acc();
            o.put("acc", a != null);
            o.put("m3u", a != null && "m3u".equals(a.optString("type")));
            o.put("storage", dm.storage());
            o.put("sched", new JSONObject(dm.schedJson()));
            o.put("items", new JSONArray(dm.listJson()));
            return MiniHttp.Res.json(o.toString());
        }
        if (path.equals("/sync")) {
            // POST merges the sent body into the sync store, and any other method only reads it.
            JSONObject in = req.method.equals("POST") ? new JSONObject(req.text()) : null;
            return MiniHttp.Res.json((in != null ? SyncStore.merge(this, in) : SyncStore.read(this)).toString());
        }
        if (path.equals("/live")) {
            return MiniHttp.Res.json(live(req.param("q")).toString());
        }
        if (path.equals("/search")) {
            String kind = req.param("kind");
            // Any kind other than "series", including a missing one, is searched as movies.
            if (!"series".equals(kind)) kind = "movie";
            return MiniHttp.Res.json(search(req.param("q"), kind).toString());
        }
        if (path.equals("/series")) {
            return MiniHttp.Res.json(series(req.param("id")).toString());
        }
        if (path.equals("/add")) {
            return MiniHttp.Res.json(add(new JSONArray(req.text())).toString());
        }
        if (path.equals("/batch")) {
            JSONObject in = new JSONObject(req.text());
            // A missing ids array becomes empty, and del defaults to false.
            dm.batch(in.optString("op"), in.optJSONArray("ids") == null ? new JSONArray() : in.optJSONArray("ids"),
                    in.optBoolean("del", false));
            return MiniHttp.Res.json("{\"ok\":true}");
        }
        if (path.equals("/sched")) {
            JSONObject in = new JSONObject(req.text());
            // Missing fields default to off, 120 and 480, and the reply is the stored schedule as
            // it stands after the update.
            dm.setSched(in.optBoolean("on"), in.optInt("from", 120), in.optInt("to", 480));
            return MiniHttp.Res.json(dm.schedJson());
        }
        return null;
    }

    /** بحث البث المباشر: يمسح الملف تسلسلياً (لا يجمع كل شيء في الذاكرة). */
    private JSONObject live(String q) throws Exception {
        JSONObject out = new JSONObject();
        JSONObject a = acc();
        if (a == null) return out.put("error", "noacc");
        // An empty query matches every channel; a non-empty one must appear as a single substring,
        // not as separate tokens as in search.
        String needle = norm(q);
        File f = cached(papi(a, "action=get_live_streams"), 7 * 24 * 3600L);
        JSONArray items = new JSONArray();
        JsonReader r = new JsonReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
        try {
            r.setLenient(true);
            // Unlike search, a top-level value that is not an array throws here, and the error
            // leaves this method.
            r.beginArray();
            // Scanning stops once 300 channels are collected, so later matches are never read.
            while (r.hasNext() && items.length() < 300) {
                String name = "", sid = "", cat = "";
                r.beginObject();
                while (r.hasNext()) {
                    String k = r.nextName();
                    if (r.peek() == JsonToken.NULL) { r.nextNull(); continue; }
                    if (r.peek() == JsonToken.BEGIN_ARRAY || r.peek() == JsonToken.BEGIN_OBJECT) { r.skipValue(); continue; }
                    String v = r.nextString();
                    if (k.equals("name")) name = v;
                    else if (k.equals("stream_id")) sid = v;
                    else if (k.equals("category_id")) cat = v;
                }
                r.endObject();
                if (needle.length() == 0 || norm(name).contains(needle)) {
                    items.put(new JSONObject().put("id", sid).put("name", name).put("cat", cat));
                }
            }
        } finally { try { r.close(); } catch (Exception ig) {} }
        return out.put("items", items);
    }
}
