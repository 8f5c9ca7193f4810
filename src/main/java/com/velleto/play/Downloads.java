/*
 * Runs a persistent, single-worker download queue whose items are JSON objects kept in list order
 * and written to downloads.json in the app files dir. Public calls change an item's status
 * (queued, waiting, running, retry, paused, error, done), save the list and call kick, which
 * starts at most one worker thread running loop. The loop takes the first queued or waiting item
 * and hands it to fetch, honouring an optional daily time window and a hold flag. Fetch streams
 * the HTTP body into a .part file, resuming with a Range header, and finish renames it into place.
 * A listener receives a copy of each changed item, and other methods browse finished videos and
 * report volume space.
 */
package com.velleto.play;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Downloads {

    // ─── public API ───────────────────────────────────────────────────────────
    public interface Listener { void onChange(JSONObject item); }

    /**
     * Lazily builds the single instance under the class lock; it keeps the application context so
     * no activity is held.
     */
    public static synchronized Downloads get(Context c) {
        if (inst == null) inst = new Downloads(c.getApplicationContext());
        return inst;
    }

    /**
     * Uses the text after the last dot, lower-cased: "Film.MKV" gives "mkv" and matches, while a
     * name with no dot or only a leading dot gives false.
     */
    public static boolean isVideo(String n) {
        int i = n.lastIndexOf('.');
        return i > 0 && VIDEO.contains(n.substring(i + 1).toLowerCase(Locale.US));
    }

    /**
     * Any value other than "int", including a missing one, maps to the card volume.
     */
    public static String vol(JSONObject it) { return "int".equals(it.optString("vol")) ? "int" : "ext"; }

    /** returns "added" | "exists" | "bad" */
    public synchronized String add(final JSONObject it) {
        // An item without an id is rejected before anything is stored.
        String id = it.optString("id");
        if (id.isEmpty()) return "bad";
        // An id is never queued twice; an existing error or paused item is put back to queued, and
        // "exists" is returned whatever its status.
        JSONObject cur = find(id);
        if (cur != null) {
            // re-adding a failed/paused item = retry it
            if ("error".equals(cur.optString("status")) || "paused".equals(cur.optString("status"))) {
                put(cur, "status", "queued"); save(); kick();
            }
            return "exists";
        }
        // Non-alphanumerics are stripped, so "m.p4" becomes "mp4" and "..." becomes empty and
        // falls back to mp4.
        String ext = it.optString("ext", "mp4").replaceAll("[^A-Za-z0-9]", "");
        if (ext.isEmpty()) ext = "mp4";
        String rel;
        // Episode path example: sname "Show", season 2, epn 3, title "Pilot", ext "mkv" gives
        // Series/Show/ then a fixed label and 2, then a fixed label, "03 - Pilot.mkv"; season
        // defaults to 1 and epn to 0.
        if ("ep".equals(it.optString("kind"))) {
            int season = it.optInt("season", 1), epn = it.optInt("epn", 0);
            rel = "Series/" + clean(it.optString("sname")) + "/الموسم " + season + "/الحلقة "
                  + String.format(Locale.US, "%02d", epn) + " - " + clean(it.optString("title")) + "." + ext;
        } else {
            // Movies go to Movies/[folder/]title.ext, with the optional folder passed through
            // clean like the title.
            String folder = it.optString("folder", "").trim();
            rel = "Movies/" + (folder.isEmpty() ? "" : clean(folder) + "/") + clean(it.optString("title")) + "." + ext;
        }
        // The caller's object itself joins the list and is mutated from here on; rel is fixed now,
        // so later changes to title never move the file.
        put(it, "rel", rel); put(it, "vol", vol(it)); put(it, "status", "queued");
        put(it, "done", 0L); put(it, "size", 0L); put(it, "added", System.currentTimeMillis());
        items.add(it);
        // The list is saved before kick so the new item is on disk even if starting the worker
        // fails.
        save(); notifyChange(it); kick();
        return "added";
    }

    /**
     * No kick here: the worker notices the pause itself, through abort and its once-per-second
     * status check.
     */
    public synchronized void pause(String id) { pauseOne(id); save(); }

    /** action: pause | resume | remove. */
    public synchronized void batch(String action, JSONArray ids, boolean deleteFiles) {
        // An unknown action leaves every id untouched, and the list is saved once after the whole
        // batch.
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            if ("pause".equals(action)) pauseOne(id);
            else if ("resume".equals(action)) resumeOne(id);
            else if ("remove".equals(action)) removeOne(id, deleteFiles);
        }
        save();
        // Only resume can create work; pause and remove already cut the current connection through
        // pauseOne and removeOne.
        if ("resume".equals(action)) kick();
    }

    public synchronized void remove(String id, boolean deleteFiles) { removeOne(id, deleteFiles); save(); }

    public synchronized void resume(String id) { resumeOne(id); save(); kick(); }

    /** True while the worker runs or queued work can start now. */
    public synchronized boolean busy() {
        // && binds tighter than ||, so this is true when the worker is alive, or when there is
        // queued work and the window is open.
        Thread w = worker;
        return w != null && w.isAlive() || nextQueued() != null && inWindow();
    }

    /** Kick the background worker if idle and the current window has queued work. */
    public synchronized void kick() {
        // A live worker is woken from its 1.5 s hold wait so it sees changes at once, rather than
        // a second worker being started.
        if (worker != null && worker.isAlive()) { notifyAll(); return; }
        if (nextQueued() == null) return;
        // Outside the window an alarm at the window start replaces starting the worker now.
        if (!inWindow()) { scheduleWake(); return; }
        try {
            Intent i = new Intent(ctx, DownloadService.class);
            // A failure to start the service is ignored and the worker thread still starts.
            if (Build.VERSION.SDK_INT >= 26) ApiCompat.startForegroundService(ctx, i); else ctx.startService(i);
        } catch (Exception ignored) {}
        // The alive check and this assignment happen under the same lock, so kick never has two
        // workers running.
        worker = new Thread(new Runnable() { public void run() { loop(); } }, "downloads");
        worker.start();
    }

    /** Holds or releases the download queue. */
    public void setHold(boolean on) {
        // Turning hold on cuts the running transfer, which fetch then records as waiting; turning
        // it off restarts the queue through kick.
        if (hold == on) return;
        hold = on;
        if (on && currentId != null) abort();   // cut the current connection
        if (!on) kick();
    }

    // ─── scheduling window ────────────────────────────────────────────────────
    public boolean inWindow() {
        // Times are minutes after midnight; the defaults 120 and 480 mean 02:00 to 08:00, and
        // equal ends mean the whole day.
        if (!sp().getBoolean("schedOn", false)) return true;
        int f = sp().getInt("schedFrom", 120), t = sp().getInt("schedTo", 480);
        if (f == t) return true;
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The end minute is excluded; when from is after to the window wraps midnight, e.g. from
        // 1320 (22:00) to 360 (06:00) at 00:30 (m=30) is inside because m < t.
        return f < t ? (m >= f && m < t) : (m >= f || m < t);
    }

    public synchronized boolean hasQueued() { return nextQueued() != null; }

    /**
     * Any JSON failure yields "{}" instead of a partial object.
     */
    public synchronized String schedJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("on", sp().getBoolean("schedOn", false));
            o.put("from", sp().getInt("schedFrom", 120));
            o.put("to", sp().getInt("schedTo", 480));
            o.put("inWindow", inWindow());
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    public synchronized void setSched(boolean on, int f, int t) {
        // Minutes are wrapped into 0..1439 even for negative input: -60 gives ((-60 % 1440) +
        // 1440) % 1440 = 1380, and 1500 gives 60.
        sp().edit().putBoolean("schedOn", on)
                .putInt("schedFrom", ((f % 1440) + 1440) % 1440)
                .putInt("schedTo", ((t % 1440) + 1440) % 1440).apply();
        // Leaving the window sets the next wake alarm and cuts the running file, which fetch then
        // puts back to queued because inWindow is false.
        if (inWindow()) kick();
        else { scheduleWake(); if (currentId != null) abort(); }   // outside the schedule → stop the current file
    }

    // ─── storage ──────────────────────────────────────────────────────────────
    /** Download folder on a mounted removable card, or null. */
    public File baseDir() {
        // Returns the folder on the first removable, mounted volume without creating it; callers
        // handle a missing directory.
        File[] dirs = ctx.getExternalFilesDirs(null);
        if (dirs == null) return null;
        for (File d : dirs) {
            if (d == null) continue;
            try {
                // A volume whose state check throws is skipped rather than failing the search.
                if (!Environment.isExternalStorageRemovable(d)) continue;
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(d))) continue;
            } catch (Exception e) { continue; }
            return new File(d, FOLDER_NAME);
        }
        return null;
    }

    public JSONObject storage() {
        JSONObject res = new JSONObject();
        try {
            File[] dirs = ctx.getExternalFilesDirs(null);
            // Reason rules: any read-only card gives "readonly", a removable card in another state
            // gives "notready", no removable card gives "none".
            File root = null; boolean ro = false, sawRm = false;
            if (dirs != null) for (File d : dirs) {
                if (d == null || !Environment.isExternalStorageRemovable(d)) continue;
                sawRm = true;
                String s = Environment.getExternalStorageState(d);
                // A read-only card does not end the search, since a later entry may be mounted
                // writable.
                if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(s)) { ro = true; continue; }
                if (Environment.MEDIA_MOUNTED.equals(s)) { root = new File(d, FOLDER_NAME); break; }
            }
            if (root == null) {
                res.put("ok", false);
                res.put("reason", ro ? "readonly" : (sawRm ? "notready" : "none"));
                return res;
            }
            // A folder that cannot be created is reported as "readonly".
            if (!root.exists()) { if (!root.mkdirs()) { res.put("ok", false); res.put("reason", "readonly"); return res; } }
            // Writing and deleting one byte tests real write access, which the mounted state alone
            // does not show.
            File wf = new File(root, ".write-test");
            try {
                FileOutputStream fo = new FileOutputStream(wf); fo.write(1); fo.close(); wf.delete();
            } catch (Exception e) { res.put("ok", false); res.put("reason", "readonly"); return res; }
            StatFs st = new StatFs(root.getAbsolutePath());
            res.put("ok", true); res.put("reason", ""); res.put("path", root.getAbsolutePath());
            res.put("free", st.getAvailableBytes()); res.put("total", st.getTotalBytes());
        } catch (Exception e) { try { res.put("ok", false); res.put("reason", "error"); res.put("msg", String.valueOf(e.getMessage())); } catch (Exception ignored) {} }
        return res;
    }

    /** storage() plus the internal (app-private) volume. */
    public JSONObject storageAll() { JSONObject o = storage(); try { o.put("int", intInfo()); } catch (Exception ignored) {} return o; }

    /** Internal download folder: the primary external files dir when mounted, else the app files dir. */
    public File intDir() {
        // Entry 0 is the primary shared volume; it is used only when it is not removable and is
        // mounted, else the folder goes under the app's private files dir.
        File[] dirs = ctx.getExternalFilesDirs(null);
        if (dirs != null && dirs.length > 0 && dirs[0] != null) {
            try {
                if (!Environment.isExternalStorageRemovable(dirs[0])
                        && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[0])))
                    return new File(dirs[0], FOLDER_NAME);
            } catch (Exception ignored) {}
        }
        return new File(ctx.getFilesDir(), FOLDER_NAME);
    }

    /** The currently selected browse volume's base folder ("int" | anything-else = external card). */
    public File baseDir(String v) { return "int".equals(v) ? intDir() : baseDir(); }

    public JSONObject intInfo() {
        JSONObject r = new JSONObject();
        try {
            // If the folder cannot be made, space is read from the files dir and ok is false
            // because the path is not a directory.
            File d = intDir(); if (!d.exists()) d.mkdirs();
            StatFs st = new StatFs(d.exists() ? d.getAbsolutePath() : ctx.getFilesDir().getAbsolutePath());
            r.put("ok", d.isDirectory()); r.put("path", d.getAbsolutePath());
            r.put("free", st.getAvailableBytes()); r.put("total", st.getTotalBytes());
        } catch (Exception e) { try { r.put("ok", false); } catch (Exception x) {} }
        return r;
    }

    // ─── library (downloads browser) ──────────────────────────────────────────
    /** List one folder level (rel="" = top): subfolders holding videos plus its playable videos. */
    public synchronized JSONObject libList(String rel) {
        JSONObject r = new JSONObject();
        try {
            // The browse volume depends only on whether a card folder exists, not on each item's
            // vol.
            File base = baseDir();
            if (base == null || !base.isDirectory()) base = intDir();   // no card → browse the internal folder
            if (base == null || !base.isDirectory()) { r.put("ok", false); return r; }
            // Backslashes become slashes and outer slashes are trimmed, so "\Movies\Action/"
            // becomes "Movies/Action"; any ".." sends the listing back to the top.
            rel = (rel == null) ? "" : rel.replace("\\", "/").replaceAll("^/+|/+$", "");
            if (rel.contains("..")) rel = "";
            File dir = rel.isEmpty() ? base : new File(base, rel);
            // A missing folder falls back to the top, and the returned rel says so.
            if (!dir.isDirectory()) { rel = ""; dir = base; }
            File[] kids = dir.listFiles();
            JSONArray dirs = new JSONArray(), files = new JSONArray();
            if (kids != null) {
                // Entries are sorted by name without regard to case.
                Arrays.sort(kids, new Comparator<File>() { public int compare(File a, File b) { return a.getName().compareToIgnoreCase(b.getName()); } });
                for (File f : kids) {
                    // Hidden names are skipped, which also hides the storage write-test file.
                    String nm = f.getName(); if (nm.startsWith(".")) continue;
                    String r2 = rel.isEmpty() ? nm : rel + "/" + nm;
                    if (f.isDirectory()) {
                        // Folders with no playable videos anywhere below them are left out.
                        int cnt = countVideos(f, 0);
                        if (cnt == 0) continue;
                        JSONObject d = new JSONObject(); d.put("name", nm); d.put("rel", r2); d.put("count", cnt); dirs.put(d);
                    } else if (isVideo(nm)) {
                        JSONObject fo = new JSONObject(); fo.put("name", nm.substring(0, nm.lastIndexOf('.')));
                        fo.put("rel", r2); fo.put("path", f.getAbsolutePath()); fo.put("size", f.length()); fo.put("mtime", f.lastModified());
                        files.put(fo);
                    }
                }
            }
            r.put("ok", true); r.put("rel", rel); r.put("dirs", dirs); r.put("files", files);
        } catch (Exception e) { try { r.put("ok", false); r.put("msg", String.valueOf(e.getMessage())); } catch (Exception x) {} }
        return r;
    }

    private static int countVideos(File dir, int depth) {
        // Nesting deeper than the depth limit of 6 and unreadable folders count as 0.
        File[] k = dir.listFiles(); if (k == null || depth > 6) return 0;
        int n = 0;
        for (File f : k) { if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) n += countVideos(f, depth + 1);
            else if (isVideo(f.getName()) && !f.getName().endsWith(".part")) n++;
            // Scanning stops once the count passes 999, but a subfolder's total is added in one
            // step, so 990 plus 50 returns 1040.
            if (n > 999) break; }
        return n;
    }

    public synchronized String listJson() {
        JSONArray a = new JSONArray();
        // Serialises the live list in queue order; save writes this same text to disk.
        for (JSONObject o : items) a.put(o);
        return a.toString();
    }

    /** absolute path of the finished file, or "" */
    public synchronized String localPath(String id) {
        // Only a done item whose file is still on disk yields a path; everything else gives "".
        JSONObject it = find(id);
        if (it == null || !"done".equals(it.optString("status"))) return "";
        File base = baseDir(vol(it)); if (base == null) return "";
        File f = new File(base, it.optString("rel"));
        return f.exists() ? f.getAbsolutePath() : "";
    }

    // ─── internals ────────────────────────────────────────────────────────────
    private static final String FOLDER_NAME = "IPTV Downloads";
    /**
     * Lower-case only, because isVideo lower-cases before the lookup.
     */
    static final Set<String> VIDEO = new HashSet<>(Arrays.asList(
            "mp4","mkv","avi","mov","m4v","ts","webm","wmv","flv","mpg","mpeg","3gp","m2ts"));
    private static Downloads inst;

    private final Context ctx;
    private final File stateFile;
    /**
     * List order is queue order, since nextQueued returns the first eligible item; access is
     * guarded by this object's lock.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * Volatile so abort on another thread can disconnect the worker's connection.
     */
    private volatile HttpURLConnection conn;
    private volatile boolean hold;
    /**
     * Id of the item fetch is working on, or null between items.
     */
    private volatile String currentId;
    /**
     * Written only while holding this object's lock, in kick and at the end of loop.
     */
    private Thread worker;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    volatile Listener listener;

    private Downloads(Context c) {
        // No worker exists at startup, so items left running or waiting are put back to queued;
        // this reset is written out at the next save.
        ctx = c; stateFile = new File(c.getFilesDir(), "downloads.json"); load();
        for (JSONObject it : items) {
            String s = it.optString("status");
            if ("running".equals(s) || "waiting".equals(s)) put(it, "status", "queued");
        }
    }

    private SharedPreferences sp() { return ctx.getSharedPreferences("downloads", Context.MODE_PRIVATE); }

    private synchronized JSONObject find(String id) {
        for (JSONObject it : items) if (id.equals(it.optString("id"))) return it; return null;
    }

    /**
     * Waiting items stay eligible, so a held item is taken up again once hold is released.
     */
    private synchronized JSONObject nextQueued() {
        for (JSONObject it : items) {
            String s = it.optString("status");
            if ("queued".equals(s) || "waiting".equals(s)) return it;
        }
        return null;
    }

    private void pauseOne(String id) {
        JSONObject it = find(id);
        // Done items cannot be paused; pausing the current item cuts its connection, and fetch
        // stops because the status is no longer running.
        if (it == null || "done".equals(it.optString("status"))) return;
        put(it, "status", "paused"); notifyChange(it);
        if (id.equals(currentId)) abort();
    }

    private void resumeOne(String id) {
        JSONObject it = find(id);
        if (it == null || "done".equals(it.optString("status"))) return;
        // Resuming clears the last error text; done items are left as they are.
        put(it, "status", "queued"); put(it, "err", "");
        notifyChange(it);
    }

    private void removeOne(String id, boolean deleteFiles) {
        JSONObject it = find(id); if (it == null) return;
        // The item leaves the list before abort, so fetch sees find(id) == null and returns
        // without changing its status.
        items.remove(it);
        if (id.equals(currentId)) abort();
        if (deleteFiles) {
            File base = baseDir(vol(it));
            if (base != null) { File f = new File(base, it.optString("rel")), p = new File(f.getPath() + ".part");
                // Files are deleted only when the canonical path lies under the base folder, so a
                // rel containing ".." cannot reach elsewhere; the .part file goes too.
                if (inside(base, f)) { f.delete(); p.delete(); } }
        }
        // Listeners get a small object with just the id and status "removed", because the item
        // itself is gone.
        try { JSONObject rm = new JSONObject(); rm.put("id", id); rm.put("status", "removed"); notifyChange(rm); } catch (Exception e) {}
    }

    /**
     * Disconnecting from another thread makes the worker's blocked connect or read throw, which
     * fetch's catch then handles.
     */
    private void abort() { HttpURLConnection c = conn; if (c != null) try { c.disconnect(); } catch (Exception e) {} }

    /**
     * JSON put errors are swallowed, so a rejected value simply leaves the key unchanged.
     */
    private synchronized void put(JSONObject o, String k, Object v) { try { o.put(k, v); } catch (Exception e) {} }

    private static boolean inside(File base, File f) {
        // Appending the separator stops "/x/base2/f" from counting as inside "/x/base"; the base
        // folder itself does not count either.
        try { return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator); }
        catch (Exception e) { return false; }
    }

    public static String clean(String s) {
        // Example: " A/B: C. " becomes "A_B_ C." after replacement, whitespace collapsing and
        // trim, then "A_B_ C" once trailing dots and spaces are removed.
        s = (s == null ? "" : s).replace('|', '-').replaceAll("[\\\\/:*?\"<>\\x00-\\x1f]", "_").replaceAll("\\s+", " ").trim();
        // Truncation to 110 characters comes before the trailing-dot strip, so a cut that ends in
        // a dot or space is still cleaned.
        if (s.length() > 110) s = s.substring(0, 110).trim();
        s = s.replaceAll("[. ]+$", "");
        // Input that cleans down to nothing becomes "file".
        return s.isEmpty() ? "file" : s;
    }

    private synchronized void save() {
        try {
            // The list is written to a temp file and renamed over the state file; if the rename
            // fails, the old file is deleted and the rename tried again, and any error leaves the
            // old state.
            File tmp = new File(stateFile.getPath() + ".tmp");
            FileOutputStream fo = new FileOutputStream(tmp);
            fo.write(listJson().getBytes("UTF-8")); fo.close();
            if (!tmp.renameTo(stateFile)) { stateFile.delete(); tmp.renameTo(stateFile); }
        } catch (Exception ignored) {}
    }

    private synchronized void load() {
        items.clear();
        try {
            if (!stateFile.exists()) return;
            FileInputStream fi = new FileInputStream(stateFile);
            // The whole file is read into one buffer; a short read stops early and the JSON parse
            // then decides what loads.
            byte[] b = new byte[(int) stateFile.length()]; int off = 0;
            while (off < b.length) { int n = fi.read(b, off, b.length - off); if (n <= 0) break; off += n; }
            fi.close();
            JSONArray a = new JSONArray(new String(b, "UTF-8"));
            // A malformed entry ends loading, keeping only the items added before it.
            for (int i = 0; i < a.length(); i++) items.add(a.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    private synchronized void notifyChange(final JSONObject it) {
        Listener l = listener;
        // The listener gets a copy, so its changes never reach the queue item, and its exceptions
        // are ignored.
        if (l != null) try { l.onChange(new JSONObject(it.toString())); } catch (Exception e) {}
        // Done and error states are saved at once; progress ticks are saved only with the next
        // state change.
        if ("done".equals(it.optString("status")) || "error".equals(it.optString("status"))) save();
    }

    private void scheduleWake() {
        try {
            int from = sp().getInt("schedFrom", 120);
            // Targets the next occurrence of the window start at 5 seconds past the minute: with
            // from=120 at 03:00 today's 02:00:05 has passed, so tomorrow's is used.
            Calendar c = Calendar.getInstance(); c.set(Calendar.SECOND, 5); c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.HOUR_OF_DAY, from / 60); c.set(Calendar.MINUTE, from % 60);
            if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DATE, 1);
            Intent wint = new Intent(ctx, DownloadService.class);
            PendingIntent pi;
            // Both branches use request code 7 with FLAG_UPDATE_CURRENT, so each call replaces the
            // previous alarm for the same pending intent.
            if (Build.VERSION.SDK_INT >= 26) pi = ApiCompat.getForegroundServicePendingIntent(ctx, wint);
            else pi = PendingIntent.getService(ctx, 7, wint, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // From API 23 the alarm also fires in Doze idle mode.
            if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (Exception e) {}
    }

    private void loop() {
        // The wake and Wi-Fi locks are held for the whole loop and released in finally.
        locks(true);
        try {
            while (true) {
                // An empty queue ends the loop, which runs the finally block.
                JSONObject it = nextQueued(); if (it == null) return;
                if (!inWindow()) {
                    // Outside the window a waiting item goes back to queued, and the worker exits
                    // after setting the wake alarm.
                    if ("waiting".equals(it.optString("status"))) { put(it, "status", "queued"); notifyChange(it); }
                    scheduleWake(); return;
                }
                if (hold) {
                    // While held, the item shows as waiting and the loop polls every 1.5 s or
                    // sooner when kick calls notifyAll.
                    if (!"waiting".equals(it.optString("status"))) { put(it, "status", "waiting"); notifyChange(it); }
                    synchronized (this) { try { wait(1500); } catch (InterruptedException ignored) {} }
                    continue;
                }
                // fetch returns once the item has left running or the transfer has stopped; the
                // next pass re-checks the queue, window and hold.
                fetch(it);
            }
        } finally {
            // Locks are released, the worker is cleared under the lock and the service stopped,
            // then kick starts a new worker for anything queued meanwhile.
            locks(false);
            synchronized (this) { worker = null; }
            try { ctx.stopService(new Intent(ctx, DownloadService.class)); } catch (Exception e) {}
            // An item added while this worker was ending found it still alive and started none.
            kick();
        }
    }

    private void locks(boolean on) {
        try {
            if (on) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                // The 6 h timeout is 21,600,000 ms; after that the wake lock is released even if
                // the loop is still going.
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iptv:downloads");
                wake.acquire(6L * 3600 * 1000);
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) { wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "iptv:downloads"); wifi.acquire(); }
            } else {
                if (wake != null && wake.isHeld()) wake.release();
                if (wifi != null && wifi.isHeld()) wifi.release();
            }
        } catch (Exception ignored) {}
    }

    /** Download one item. Resumes from .part if present; retries 5x with backoff. */
    private void fetch(final JSONObject it) {
        // Published so pause, remove, setHold and setSched can abort this item; it is reset to
        // null when fetch returns.
        String id = it.optString("id"); currentId = id;
        try {
            int tries = 0;
            attempt: while (true) {
                // Storage is checked again on each attempt because the card can be removed between
                // retries; failures read "nospace" for internal or, for example, "drive:notready".
                boolean intVol = "int".equals(vol(it)); File base = baseDir(vol(it));
                JSONObject st = intVol ? intInfo() : storage();
                if (base == null || !st.optBoolean("ok")) { fail(it, intVol ? "nospace" : ("drive:" + st.optString("reason"))); return; }
                File dst = new File(base, it.optString("rel")), part = new File(dst.getPath() + ".part");
                // A rel resolving outside the base folder fails without any network request.
                if (!inside(base, dst)) { fail(it, "bad path"); return; }
                File parent = dst.getParentFile(); if (parent != null && !parent.exists()) parent.mkdirs();
                // An existing .part file's length is the resume offset.
                long done = part.exists() ? part.length() : 0;
                put(it, "status", "running"); notifyChange(it);
                try {
                    String rurl = it.optString("url");
                    HttpURLConnection r = null; int code = 0;
                    for (int hop = 0; hop < 6; hop++) {      // follow redirects manually
                        r = (HttpURLConnection) new URL(rurl).openConnection();
                        r.setInstanceFollowRedirects(false);
                        r.setConnectTimeout(15000); r.setReadTimeout(30000);
                        r.setRequestProperty("User-Agent", it.optString("ua", "IPTVSmartersPlayer"));
                        if (done > 0) r.setRequestProperty("Range", "bytes=" + done + "-");
                        // conn is set before the response is awaited, so abort can also cut a
                        // stalled connect.
                        conn = r; code = r.getResponseCode();
                        if (code >= 300 && code < 400) { String loc = r.getHeaderField("Location");
                            if (loc != null) { rurl = new URL(new URL(rurl), loc).toString(); r.disconnect(); continue; } }
                        break;
                    }
                    // 416 on a ranged request means nothing lies past the offset, so the .part
                    // file is taken as complete.
                    if (code == 416 && done > 0) {           // already complete
                        finish(it, part, dst); return;
                    }
                    if (code >= 400) throw new Exception("HTTP " + code);
                    // A 200 reply to a ranged request resends the whole file, so the offset drops
                    // to 0 and setLength below truncates the .part file.
                    if (code != 206 && done > 0) done = 0;   // server ignored Range: start fresh
                    // size = remaining body + what we already have
                    long bodyLen = r.getContentLengthLong();
                    // Example: 40 MB on disk plus a 60 MB body gives 100 MB; an unknown length
                    // gives 0, which turns off the short-body check.
                    long total = bodyLen >= 0 ? done + bodyLen : 0;
                    put(it, "size", total);
                    // keep 100 MB free on the target drive
                    long avail = new StatFs(base.getAbsolutePath()).getAvailableBytes();
                    // Example: 500 MiB free and a 450 MiB body gives 450 > 400, so the item fails
                    // with "nospace".
                    if (bodyLen > 0 && bodyLen > avail - 100L * 1024 * 1024) { r.disconnect(); fail(it, "nospace"); return; }
                    InputStream in = r.getInputStream();
                    RandomAccessFile out;
                    try { out = new RandomAccessFile(part, "rw"); } catch (Exception e) { in.close(); r.disconnect(); throw e; }
                    // Truncating to the offset drops any bytes past what is counted, and seek
                    // appends from there.
                    out.setLength(done); out.seek(done);
                    // 256 KiB read buffer.
                    byte[] buf = new byte[262144];
                    long t0 = System.currentTimeMillis(), lastDone = done;
                    try {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n); done += n;
                            long now = System.currentTimeMillis();
                            // At most once a second progress is published and stop conditions
                            // checked, so a pause or hold takes effect after up to about a second
                            // plus one read.
                            if (now - t0 >= 1000) {
                                // Speed is bytes per second: 5,000,000 bytes in 1250 ms gives
                                // 4,000,000.
                                put(it, "done", done); put(it, "speed", (done - lastDone) * 1000 / Math.max(1, now - t0));
                                notifyChange(it); lastDone = done; t0 = now;
                                String s = it.optString("status");
                                if (!"running".equals(s) || hold || find(id) == null) break;
                                if (!inWindow()) break;
                            }
                        }
                    } finally {
                        try { out.close(); } catch (Exception e) {}
                        try { in.close(); } catch (Exception e) {}
                        r.disconnect(); conn = null;
                    }
                    put(it, "done", done); put(it, "speed", 0);
                    // Why the read loop ended decides the outcome: removal, hold, a status change
                    // such as pause, the window closing, a short body that is retried, or
                    // completion.
                    if (find(id) == null) return;            // removed
                    if (hold) { put(it, "status", "waiting"); save(); notifyChange(it); return; }
                    if (!"running".equals(it.optString("status"))) { save(); notifyChange(it); return; }
                    if (!inWindow()) { put(it, "status", "queued"); save(); notifyChange(it); return; }
                    // A known size not reached is retried from the .part length like any other
                    // failure.
                    if (total > 0 && done < total) throw new Exception("connection dropped");
                    finish(it, part, dst);
                    return;
                } catch (Exception e) {
                    // The same checks run for exceptions, since abort from pause, hold, removal or
                    // the window also lands here.
                    conn = null;
                    if (find(id) == null) return;
                    if (hold) { put(it, "status", "waiting"); save(); notifyChange(it); return; }
                    // A paused item is left as pauseOne set it; its caller has already saved the
                    // list.
                    if ("paused".equals(it.optString("status"))) return;
                    if (!inWindow()) { put(it, "status", "queued"); save(); notifyChange(it); return; }
                    tries++;
                    // Up to 5 retries with waits of 3, 6, 9, 12 and 15 s; the sixth failure marks
                    // the item as error with the exception message.
                    if (tries > 5) { fail(it, String.valueOf(e.getMessage())); return; }
                    // Retry status is shown during the backoff wait.
                    put(it, "status", "retry"); notifyChange(it);
                    try { Thread.sleep(Math.min(30000, 3000L * tries)); } catch (InterruptedException ignored) {}
                    // Paused or removed during the wait: no further attempt.
                    if (find(id) == null || "paused".equals(it.optString("status"))) return;
                    continue attempt;
                }
            }
        } finally { currentId = null; }
    }

    private void finish(JSONObject it, File part, File dst) {
        // An existing file at the destination is replaced; if the rename fails the .part file
        // stays and the item errors with "rename".
        if (dst.exists()) dst.delete();
        if (!part.renameTo(dst)) { fail(it, "rename"); return; }
        // Done and size are set from the final file length, which also fills in a size that was
        // unknown.
        put(it, "status", "done"); put(it, "done", dst.length()); put(it, "size", dst.length());
        put(it, "finished", System.currentTimeMillis());
        save(); notifyChange(it);
    }

    private void fail(JSONObject it, String msg) {
        // Speed is reset, and add or resume can later put the item back in the queue.
        put(it, "status", "error"); put(it, "err", msg); put(it, "speed", 0);
        save(); notifyChange(it);
    }
}
