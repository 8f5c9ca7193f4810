/*
 * Keeps a saved list of recording jobs, each a JSON object with id, url, start, end, status and a
 * relative file path, stored as a JSON array in recordings.json in the app's files directory.
 * add() stores a job as scheduled, and arm() sets one exact wake-up alarm for the earliest start.
 * When the service calls tick(), a worker thread starts for each due job and appends the stream's
 * bytes to a .ts file until the end time, a cancel, a removal or low disk space. Status moves from
 * scheduled to recording and then to done or error, or from scheduled to cancelled or missed; the
 * listener receives copies of changed jobs. A separate static time-shift capture writes a single
 * live.ts file for up to three hours and replaces it on each startShift.
 */
package com.velleto.play;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DVR بملف واحد: يسحب البث بالبايتات (IPTVSmarters UA)
 * إلى ملف .ts. لا يحمل للذاكرة. يدعم الجدولة + time-shift.
 */
class Recorder {
    private static Recorder instance;

    /**
     * Synchronized so two first callers cannot build two instances; only the application context
     * is kept, so the singleton never holds an activity.
     */
    public static synchronized Recorder get(Context c) {
        if (instance == null) instance = new Recorder(c.getApplicationContext());
        return instance;
    }

    private final Context ctx;
    private final File stateFile;
    /**
     * All jobs in insertion order; it is read and changed under this object's lock in the public
     * methods and in the worker's finishing block.
     */
    private final List<JSONObject> items = new ArrayList<>();
    /**
     * A recording job's id maps to its worker thread; while the id is present, startThread will
     * not start a second worker for the same job.
     */
    private final Map<String, Thread> running = new HashMap<>();
    /**
     * The current connection for each recording id, so stopThread can disconnect it and unblock a
     * read that an interrupt alone would not end.
     */
    private final Map<String, HttpURLConnection> conns = new HashMap<>();
    private PowerManager.WakeLock wake;
    /**
     * Read once into a local in notifyChange, so a listener cleared by another thread is never
     * called after the null check.
     */
    volatile Downloads.Listener listener;

    private Recorder(Context c) {
        ctx = c;
        stateFile = new File(c.getFilesDir(), "recordings.json");
        load();
        long now = System.currentTimeMillis();
        for (JSONObject it : items) {
            // A job still marked recording at startup has no worker. If its end is still ahead
            // (say it ends at 21:00 and it is now 20:30), it becomes scheduled again so that tick
            // restarts it and appends to the same file. Otherwise it is marked done.
            if ("recording".equals(it.optString("status"))) { // was running at a crash
                put(it, "status", now < it.optLong("end") ? "scheduled" : "done");
            }
        }
        // Writes these status corrections back so the saved state matches memory.
        save();
    }

    /**
     * Linear search by id that returns null when the id is absent; every caller holds the lock.
     */
    private JSONObject find(String id) {
        for (JSONObject o : items) if (id.equals(o.optString("id"))) return o;
        return null;
    }

    /**
     * Reads the whole file into memory and parses it as a JSON array. A missing file leaves the
     * list empty. Read or parse errors are ignored, so the list keeps only the objects added
     * before the failure.
     */
    private synchronized void load() {
        items.clear();
        try {
            if (!stateFile.exists()) return;
            FileInputStream in = new FileInputStream(stateFile);
            int len = (int) stateFile.length();
            byte[] b = new byte[len];
            int off = 0;
            // Loops because one read may return fewer bytes than requested; an early end of stream
            // (n <= 0) stops with what was read.
            while (off < len) { int n = in.read(b, off, len - off); if (n <= 0) break; off += n; }
            in.close();
            JSONArray a = new JSONArray(new String(b, "UTF-8"));
            for (int i = 0; i < a.length(); i++) items.add(a.getJSONObject(i));
        } catch (Exception ignored) {}
    }

    /**
     * Writes to a .tmp sibling and then renames it over the state file, so a crash mid-write
     * leaves the previous file intact.
     */
    private synchronized void save() {
        try {
            File tmp = new File(stateFile.getPath() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            fos.write(listJson().getBytes("UTF-8"));
            fos.close();
            // If the rename fails, for example because the target already exists, the old file is
            // deleted and the rename tried again.
            if (!tmp.renameTo(stateFile)) { stateFile.delete(); tmp.renameTo(stateFile); }
        } catch (Exception ignored) {}
    }

    private static void put(JSONObject o, String k, Object v) {
        // JSONObject.put declares a checked JSONException, for example for NaN numbers; this
        // helper ignores it so callers stay short.
        try { o.put(k, v); } catch (Exception ignored) {}
    }

    private void notifyChange(JSONObject o) {
        Downloads.Listener l = listener;
        if (l == null) return;
        // The listener gets a fresh copy parsed from the object's text, so later changes by the
        // worker thread never reach an object it already holds.
        try { l.onChange(new JSONObject(o.toString())); } catch (Exception ignored) {}
    }

    // ---- locks ----
    private void locks(boolean on) {
        // When switching on and no lock is held, takes a partial wake lock with an 8-hour timeout
        // (8 × 3600 × 1000 = 28,800,000 ms) so the CPU keeps running with the screen off.
        // Switching off releases it. All errors are ignored.
        try {
            if (on) {
                if (wake != null && wake.isHeld()) return;
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iptv:rec");
                wake.acquire(8 * 3600 * 1000L);
            } else if (wake != null && wake.isHeld()) wake.release();
        } catch (Exception ignored) {}
    }

    // ---- التنزيل الفعلي (مفتوح/المتابعة) ----

    static HttpURLConnection open(String url, String ua) throws Exception {
        // Follows redirects by hand for up to six hops, resolving each Location against the
        // current URL so relative targets work. The returned connection has already sent its
        // request. If the sixth response is still a redirect, that response is returned as is.
        HttpURLConnection con = null;
        for (int hop = 0; hop < 6; hop++) {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(12000);
            con.setReadTimeout(20000);
            con.setRequestProperty("User-Agent", ua);
            // getResponseCode sends the request. A 3xx without a Location header falls through
            // and, being below 400, is returned.
            int c = con.getResponseCode();
            if (c >= 300 && c < 400 && con.getHeaderField("Location") != null) {
                url = new URL(new URL(url), con.getHeaderField("Location")).toString();
                con.disconnect();
                continue;
            }
            if (c >= 400) {
                con.disconnect();
                throw new Exception("HTTP " + c);
            }
            break;
        }
        return con;
    }

    // returns error text or null (ok) ; يوقف عند end ، stop ، مساحة
    private String stream(String id, String url, String ua, File out, long end, JSONObject obj) {
        // Appends to the output file across reconnects until end, an interrupt, removal of the job
        // or a status change. Returns null when the file has data, "nospace" when space runs low,
        // or otherwise an error message.
        File dir = out.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        FileOutputStream fos = null;
        long lastUi = 0;
        int strikes = 0;
        String lastErr = null;
        try {
            // Append mode keeps the bytes from an earlier run of the same job, such as one
            // restarted after a crash.
            fos = new FileOutputStream(out, true);
            byte[] buf = new byte[131072];
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    // Checked under the lock before each connection. cancel sets the status to
                    // done and remove drops the job; either one ends the loop here.
                    if (find(id) == null || !"recording".equals(obj.optString("status"))) break; // removed/stopped
                }
                HttpURLConnection con = null;
                try {
                    con = open(url, ua);
                    synchronized (this) {
                        // Registered so stopThread can disconnect this connection from another
                        // thread.
                        conns.put(id, con);
                    }
                    InputStream in = con.getInputStream();
                    int n;
                    // A disconnect from stopThread or a server close ends this read loop. The
                    // outer loop then reconnects unless the checks above stop it.
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        strikes = 0;
                        long now = System.currentTimeMillis();
                        if (now >= end) break;
                        // At most once every 3 s, publishes the current size and stops with
                        // "nospace" when less than 300 MiB (314,572,800 bytes) is free.
                        if (now - lastUi > 3000) {
                            lastUi = now;
                            put(obj, "size", out.length());
                            notifyChange(obj);
                            StatFs st = new StatFs(out.getParent());
                            if (st.getAvailableBytes() < 300L * 1024 * 1024) return "nospace";
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    lastErr = String.valueOf(e.getMessage());
                    strikes++;
                    // Back-off is 700 ms × strikes, capped at 5 s. Strikes 1 to 7 wait 0.7 to 4.9
                    // s and later ones wait 5 s, so 40 failed attempts in a row with no bytes
                    // spend about 185 s sleeping before the 41st returns the last error.
                    if (strikes > 40) return lastErr; // ~ نافذة سماح كافية
                    try {
                        Thread.sleep(Math.min(5000, 700L * strikes));
                    } catch (InterruptedException ie) {
                        // An interrupt during the back-off ends the loop normally, so the file is
                        // still closed and the result computed.
                        break;
                    }
                } finally {
                    if (con != null) con.disconnect();
                }
            }
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        } finally {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
        }
        // A non-empty file counts as success even when errors occurred along the way.
        return out.length() > 0 ? null : lastErr;
    }

    /**
     * Runs under the lock from tick. It marks the job recording, takes the wake lock, starts the
     * foreground service and spawns the worker. If no base directory exists or storage reports a
     * problem, the job is marked error with the reason instead.
     */
    private void startThread(JSONObject obj) {
        final String id = obj.optString("id");
        if (running.containsKey(id)) return;
        File base = Downloads.get(ctx).baseDir();
        JSONObject st = Downloads.get(ctx).storage();
        if (base == null || !st.optBoolean("ok")) {
            put(obj, "status", "error");
            put(obj, "err", "drive:" + st.optString("reason"));
            notifyChange(obj);
            return;
        }
        final File out = new File(base, obj.optString("rel"));
        final String url = obj.optString("url");
        // Jobs saved without a ua use this default User-Agent string.
        final String ua = obj.optString("ua", "IPTVSmartersPlayer");
        final long end = obj.optLong("end");
        put(obj, "status", "recording");
        notifyChange(obj);
        locks(true);
        try {
            Intent i = new Intent(ctx, RecordService.class).setAction("run")
                    .putExtra("title", obj.optString("title"));
            // From API 26 a background app must use startForegroundService to start the service.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignored) {}
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String err = stream(id, url, ua, out, end, obj);
                synchronized (Recorder.this) {
                    running.remove(id);
                    conns.remove(id);
                    // Only a job still marked recording gets its final status here: cancel has
                    // already set done, and a removed job is not in the list. Any bytes written
                    // make the job done even when an error text is kept.
                    if (find(id) != null && "recording".equals(obj.optString("status"))) {
                        put(obj, "status", err == null || out.length() > 0 ? "done" : "error");
                        if (err != null) put(obj, "err", err);
                    }
                    put(obj, "size", out.length());
                    save();
                    notifyChange(obj);
                    // The last worker to finish releases the wake lock and stops the service.
                    if (running.isEmpty()) {
                        locks(false);
                        try { ctx.stopService(new Intent(ctx, RecordService.class)); } catch (Exception ignored) {}
                    }
                }
            }
        }, "rec-" + id);
        // The caller holds the lock, so the worker's finishing block cannot run running.remove
        // before this put.
        running.put(id, t);
        t.start();
    }

    private void stopThread(String id) {
        // Disconnecting first makes a blocked read return or throw. The interrupt then ends the
        // loop or a back-off sleep.
        HttpURLConnection c = conns.get(id);
        if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        Thread t = running.get(id);
        if (t != null) t.interrupt();
    }

    // ---- الواجهة العامة ----

    public synchronized String add(JSONObject o) {
        // Returns "past" when the window has already ended or is empty. Returns the existing id
        // when an active job on the same URL already covers the window, for example an existing
        // 20:00–22:00 job and a new 20:30–21:30 request. A job that only overlaps adds its title
        // as "clash" on the new job.
        long start = o.optLong("start"), end = o.optLong("end");
        long now = System.currentTimeMillis();
        if (end <= now || end <= start) return "past";
        // A programme already under way is clipped to start now, which also shapes the timestamp
        // in the file name.
        if (start < now) { // بدأ للتو - نبدأ الآن
            start = now;
            put(o, "start", start);
        }
        for (JSONObject it : items) {
            String st = it.optString("status");
            if (!"scheduled".equals(st) && !"recording".equals(st)) continue;
            if (it.optString("url").equals(o.optString("url"))
                    && it.optLong("start") <= start && it.optLong("end") >= end)
                return it.optString("id");
            if (it.optLong("start") < end && it.optLong("end") > start)
                put(o, "clash", it.optString("title"));
        }
        // Time-based id, so two adds within the same millisecond would get equal ids.
        String id = "r" + System.currentTimeMillis();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US);
        // Builds the path Recordings/<channel>/<start as yyyy-MM-dd HH.mm> - <title>.ts, using the
        // channel name when there is no title. A start at 20:30 gives a name segment "… 20.30 -
        // Title.ts".
        String rel = "Recordings/" + Downloads.clean(o.optString("ch")) + "/"
                + f.format(new Date(start)) + " - "
                + Downloads.clean(o.optString("title", o.optString("ch"))) + ".ts";
        put(o, "id", id);
        put(o, "rel", rel);
        put(o, "status", "scheduled");
        put(o, "size", 0L);
        put(o, "added", now);
        items.add(o);
        save();
        notifyChange(o);
        // Reschedules the alarm so the new start is taken into account.
        arm();
        return id;
    }

    public synchronized void cancel(String id) {
        JSONObject o = find(id);
        if (o == null) return;
        String st = o.optString("status");
        // A recording is ended as done with end moved to now, so the file written so far is kept
        // as the finished recording. A scheduled job becomes cancelled. Any other status is only
        // saved and re-sent unchanged.
        if ("recording".equals(st)) {
            put(o, "status", "done");
            put(o, "end", System.currentTimeMillis());
            stopThread(id); // يُنهي الملف كملف صالح
        } else if ("scheduled".equals(st)) put(o, "status", "cancelled");
        save();
        notifyChange(o);
        arm();
    }

    /**
     * Also supplies the text that save() writes to disk.
     */
    public synchronized String listJson() {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a.toString();
    }

    public synchronized boolean busy() {
        return !running.isEmpty();
    }

    /**
     * Stops any worker, drops the job and, if requested, deletes its file. The listener receives a
     * small event with status "removed" in place of the job.
     */
    public synchronized void remove(String id, boolean deleteFile) {
        JSONObject o = find(id);
        if (o == null) return;
        stopThread(id);
        items.remove(o);
        if (deleteFile) {
            File base = Downloads.get(ctx).baseDir();
            if (base != null) {
                File f = new File(base, o.optString("rel"));
                try {
                    // The file is deleted only when its canonical path lies inside the base
                    // directory, so a rel containing ".." cannot point the delete elsewhere.
                    if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) f.delete();
                } catch (Exception ignored) {}
            }
        }
        save();
        try {
            JSONObject ev = new JSONObject();
            ev.put("id", id);
            ev.put("status", "removed");
            notifyChange(ev);
        } catch (Exception ignored) {}
        arm();
    }

    // ---- الجدولة: منبّه دقيق يستيقظ الخدمة (حتى لو الواجهة مغلقة) ----
    public synchronized void arm() {
        // Picks the earliest start among scheduled jobs but never less than one second from now;
        // overdue starts therefore give now + 1000. The old alarm is always cancelled first, and
        // no new one is set when nothing is scheduled.
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (JSONObject it : items)
            if ("scheduled".equals(it.optString("status")))
                next = Math.min(next, Math.max(now + 1000, it.optLong("start")));
        try {
            Intent i = new Intent(ctx, RecordService.class).setAction("tick");
            // The same request code (9) and intent identify a single PendingIntent, so each call
            // replaces the previous alarm instead of adding one.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Newer Android versions reject PendingIntents that lack a mutability flag.
            if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pi = Build.VERSION.SDK_INT >= 26
                    ? PendingIntent.getForegroundService(ctx, 9, i, flags)
                    : PendingIntent.getService(ctx, 9, i, flags);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            am.cancel(pi);
            if (next == Long.MAX_VALUE) return;
            // From API 23 this variant still fires while the device is in Doze idle.
            if (Build.VERSION.SDK_INT >= 23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pi);
            else am.setExact(AlarmManager.RTC_WAKEUP, next, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Scheduled jobs whose end has passed become missed. Those starting within 1.5 s are started,
     * which covers an alarm that fires slightly early. The remaining jobs wait for the next alarm
     * set by arm().
     */
    public synchronized void tick() {
        long now = System.currentTimeMillis();
        for (JSONObject it : items) {
            if (!"scheduled".equals(it.optString("status"))) continue;
            if (it.optLong("end") <= now) {
                put(it, "status", "missed");
                notifyChange(it);
            } else if (it.optLong("start") <= now + 1500) {
                startThread(it);
            }
        }
        save();
        arm();
    }

    // ---- time-shift: سحب البث كاملاً (للرجوع) ----
    private static volatile String shiftPath;
    /**
     * Static time-shift state read without the lock by growing() and shiftBytes(): the capture
     * file's path, its writer thread and that thread's current connection.
     */
    private static volatile Thread shiftThread;
    private static volatile HttpURLConnection shiftConnection;

    /**
     * True only while a live writer thread is filling exactly this path.
     */
    public static boolean growing(String path) {
        return path != null && path.equals(shiftPath) && shiftThread != null && shiftThread.isAlive();
    }

    public static long shiftBytes() {
        String p = shiftPath;
        // Current size of the capture file, or 0 when no capture is active.
        return p == null ? 0 : new File(p).length();
    }

    /**
     * Stops any earlier capture, then uses the base directory's .timeshift folder or falls back to
     * the app cache. Returns the path of the live.ts being written, or an empty string when less
     * than 400 MiB is free.
     */
    public synchronized String startShift(final String url, final String ua) {
        stopShift();
        File base = Downloads.get(ctx).baseDir();
        File dir = null;
        if (base != null) {
            dir = new File(base, ".timeshift");
            if (!dir.exists() && !dir.mkdirs()) dir = null;
        }
        if (dir == null) dir = new File(ctx.getCacheDir(), "timeshift");
        if (!dir.exists()) dir.mkdirs();
        try {
            StatFs st = new StatFs(dir.getAbsolutePath());
            if (st.getAvailableBytes() < 400L * 1024 * 1024) return "";
        } catch (Exception ignored) {}
        final File f = new File(dir, "live.ts");
        f.delete();
        shiftPath = f.getAbsolutePath();
        // Capture limit of 3 h = 10,800,000 ms after start.
        final long until = System.currentTimeMillis() + 3 * 3600 * 1000L; // سقف 3 ساعات
        shiftThread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    // Without append mode the file starts empty each time, so the player reads a
                    // single continuous capture.
                    fos = new FileOutputStream(f);
                    byte[] buf = new byte[131072];
                    int strikes = 0;
                    long lastCheck = 0;
                    while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < until) {
                        HttpURLConnection c = null;
                        try {
                            c = open(url, ua);
                            // Published so stopShift can disconnect a read blocked in another
                            // thread.
                            shiftConnection = c;
                            InputStream in = c.getInputStream();
                            int n;
                            while ((n = in.read(buf)) > 0) {
                                fos.write(buf, 0, n);
                                strikes = 0;
                                long now = System.currentTimeMillis();
                                if (now - lastCheck > 5000) {
                                    lastCheck = now;
                                    // Checked at most every 5 s; stops with less than 250 MiB free
                                    // so the disk never fills completely.
                                    if (new StatFs(f.getParent()).getAvailableBytes() < 250L * 1024 * 1024)
                                        return; // إيقاف آمن قبل امتلاء - الملف صالح
                                }
                                if (Thread.currentThread().isInterrupted()) return;
                            }
                        } catch (Exception e) {
                            if (Thread.currentThread().isInterrupted()) return;
                            // Unlike the recordings, this uses a fixed 800 ms pause; 30 failures
                            // in a row with no bytes mean about 24 s of waiting before the 31st
                            // stops the capture.
                            if (++strikes > 30) return; // أخطاء متتالية: أوقف بأمان
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException ie) {
                                return;
                            }
                        } finally {
                            if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (fos != null) try { fos.close(); } catch (Exception ignored) {}
                }
            }
        }, "timeshift");
        shiftThread.start();
        return shiftPath;
    }

    /**
     * Clears the static fields first so growing() turns false at once, then disconnects and
     * interrupts the writer. The file is deleted 1.5 s later on another thread, giving the writer
     * time to close it.
     */
    public synchronized void stopShift() {
        Thread t = shiftThread;
        String p = shiftPath;
        shiftThread = null;
        shiftPath = null;
        HttpURLConnection c = shiftConnection;
        if (c != null) try { c.disconnect(); } catch (Exception ignored) {}
        if (t != null) t.interrupt();
        // الحذف بعد مهلة
        if (p != null) {
            final File f = new File(p);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try { Thread.sleep(1500); } catch (Exception ignored) {}
                    // startShift captures into the same path again: leave the new capture
                    if (!f.getAbsolutePath().equals(shiftPath)) f.delete();
                }
            }).start();
        }
    }
}
