package com.velleto.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public abstract /* synthetic */ class Recorder$$ExternalSyntheticApiModelOutline0 {
    /**
     * The builder and the channel share the id "remote".
     */
    public static /* synthetic */ Notification.Builder m(Context context) {
        return new Notification.Builder(context, "remote");
    }

    public static /* synthetic */ NotificationChannel m() {
        return new NotificationChannel("remote", "التحكم من الموبايل", 2);
    }

    public static /* synthetic */ NotificationChannel m(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("remote");
    }

    public static /* synthetic */ PendingIntent m(Context context, Intent intent, int i) {
        // Request code 9 matches Recorder.arm(), so an equal intent resolves to the same
        // PendingIntent and replaces it.
        return PendingIntent.getForegroundService(context, 9, intent, i);
    }
}
