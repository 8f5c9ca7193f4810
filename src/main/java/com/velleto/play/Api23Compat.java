/*
 * Thin static wrappers around platform calls that need newer API levels, so callers can gate them
 * on Build.VERSION.SDK_INT before calling.
 */
package com.velleto.play;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.webkit.WebSettings;

/** Calls to newer platform APIs, kept apart from their callers. */
public abstract class Api23Compat {
    public static int recordAudioPermission(Activity a) {
        return a.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    }

    public static int cameraPermission(MainActivity a) {
        return a.checkSelfPermission(Manifest.permission.CAMERA);
    }

    public static Notification.Action.Builder actionBuilder(String caption, PendingIntent intent) {
        return new Notification.Action.Builder(null, caption, intent);
    }

    public static void requestRecordAudio(Activity a, String[] perms) {
        a.requestPermissions(perms, NiceUi.REQ_MIC);
    }

    public static void setExactAlarm(AlarmManager am, long atMillis, PendingIntent pi) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
    }

    public static void enableOffscreenRaster(WebSettings s) {
        s.setOffscreenPreRaster(true);
    }

    public static void requestCamera(MainActivity a, String[] perms) {
        a.requestPermissions(perms, MainActivity.REQ_CAM);
    }
}
