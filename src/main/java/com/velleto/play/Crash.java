/*
 * Appends timestamped entries to crash.log in the app's files directory and reads them back.
 * install() has to run first. Until then, file is null: write does nothing, and read, and so
 * count, give empty results. install also chains one default uncaught-exception handler, which
 * logs the thread name and stack trace under CRASH. Every method is synchronized on the class, so
 * appends, reads and deletion do not interleave.
 */
package com.velleto.play;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Crash log: page errors and the app's uncaught exceptions, one entry each in crash.log under the
 * files dir. Every entry starts with a "#### <time> <tag>" line.
 */
class Crash {
    private static final String HEAD = "#### ";
    private static File file;
    private static boolean handlerSet;

    /** Points the log at the app's files dir and records uncaught exceptions under "CRASH". */
    static synchronized void install(Context c) {
        file = new File(c.getApplicationContext().getFilesDir(), "crash.log");
        // A repeated install only repoints the file. The handler is chained once, so handlers
        // never stack.
        if (handlerSet) return;
        handlerSet = true;
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                write("CRASH", t.getName() + "\n" + Log.getStackTraceString(e));
                // After the entry is written, the exception is handed to the previous handler, so
                // its usual handling still runs.
                if (prev != null) prev.uncaughtException(t, e);
            }
        });
    }

    public static synchronized void write(String tag, String text) {
        if (file == null) return;
        // Locale.US keeps the timestamp digits ASCII whatever the device language is.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try {
            FileOutputStream out = new FileOutputStream(file, true);
            out.write((HEAD + when + " " + tag + "\n" + text + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Exception ignored) {}
    }

    public static synchronized String read() {
        if (file == null || !file.exists()) return "";
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from file.length(). The loop stops early if fewer bytes arrive,
            // and only the bytes read are decoded.
            byte[] b = new byte[(int) file.length()];
            int off = 0;
            while (off < b.length) { int n = in.read(b, off, b.length - off); if (n <= 0) break; off += n; }
            in.close();
            return new String(b, 0, off, "UTF-8");
        } catch (Exception e) { return ""; }
    }

    public static synchronized int count() {
        int n = 0;
        // Entries are counted by their head lines; for example, two writes give two lines starting
        // with HEAD, so 2.
        for (String line : read().split("\n")) if (line.startsWith(HEAD)) n++;
        return n;
    }

    public static synchronized void clear() {
        if (file != null) file.delete();
    }
}
