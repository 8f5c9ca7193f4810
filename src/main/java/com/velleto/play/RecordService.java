/*
 * On every start, posts the recording notification and enters the foreground, then defers to
 * Recorder. The "tick" action calls Recorder.tick(), and the service stops itself whenever
 * Recorder.busy() is false. The intent's title, when present, becomes the notification text.
 */
package com.velleto.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while a recording runs ("run", with its "title"); the
 * recorder's alarm starts it with "tick" to start the due recordings.
 */
public class RecordService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = intent == null ? null : intent.getStringExtra("title");
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && ApiCompat.getRecordingsChannel(nm) == null)
                nm.createNotificationChannel(ApiCompat.newRecordingsChannel("التسجيلات"));
            b = ApiCompat.newRecordingsBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("جاري التسجيل").setContentText(title == null ? "Madar Play" : title)
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
        // Entering the foreground before any check means the service always calls startForeground
        // after being started as a foreground service, even when it stops at once.
        startForeground(44, b.build());
        Recorder r = Recorder.get(this);
        // Only "tick" starts due recordings; any other start just holds the foreground while the
        // recorder is busy.
        if (intent != null && "tick".equals(intent.getAction())) r.tick();
        if (!r.busy()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
