/*
 * Runs in the foreground with a notification that shows the given title, reopens MainActivity on
 * tap and offers a stop action. A start with action "stop" asks the running MainActivity, if there
 * is one, to stop background playback, then removes the notification and ends the service. Any
 * other start posts the notification again. On API 26 and above, the channel is created only when
 * it does not exist yet.
 */
package com.velleto.play;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Phone layout: keeps slot 0 playing in the background after the activity stops. A tap reopens
 * the app; Stop ends the playback through MainActivity.stopBackground().
 */
public class BgPlayService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop button's PendingIntent targets this same service with action "stop", so
        // stopping arrives through this method.
        if (intent != null && "stop".equals(intent.getAction())) {
            MainActivity a = MainActivity.inst;
            if (a != null) a.stopBackground();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent == null ? null : intent.getStringExtra("title");
        // FLAG_IMMUTABLE exists only from API 23, so older devices get no extra flag.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, BgPlayService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | immutable);
        // Both branches leave b as a builder, and the chained setters below apply to either one.
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && ApiCompat.getBgplayChannel(nm) == null)
                nm.createNotificationChannel(ApiCompat.newBgplayChannel("التشغيل في الخلفية"));
            b = ApiCompat.newBgplayBuilder(this);
        } else {
            b = new Notification.Builder(this);
        }
        b.setContentTitle(title == null ? "Madar Play" : title).setContentText("Madar Play")
                .setSmallIcon(R.drawable.ic_launcher).setOngoing(true).setContentIntent(open);
        // Below API 23, the older overload with an icon id of 0 adds the same stop action.
        if (Build.VERSION.SDK_INT >= 23) b.addAction(Api23Compat.actionBuilder("إيقاف", stop).build());
        else b.addAction(0, "إيقاف", stop);
        // Each start reuses id 45, so the notification is replaced rather than duplicated.
        startForeground(45, b.build());
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
