package com.velleto.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while the download queue runs. Downloads.kick() starts it,
 * and so does the wake alarm at the start of the download window.
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && ApiCompat.getDownloadsChannel(nm) == null)
                nm.createNotificationChannel(ApiCompat.newDownloadsChannel());
            b = ApiCompat.newDownloadsBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle("Madar Play").setContentText("التحميلات شغّالة")
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(true);
        startForeground(43, b.build());
        Downloads d = Downloads.get(this);
        d.kick();
        if (!d.busy()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
