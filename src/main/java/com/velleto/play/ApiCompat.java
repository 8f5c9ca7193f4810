/*
 * Thin static wrappers around Android APIs that exist only from API level 26 onward: audio focus
 * requests, picture-in-picture parameters, WebView renderer priority, notification channels and
 * builders, and foreground-service starts and pending intents. Each channel is created and fetched
 * under a fixed id, and the matching builder must use the same id for its notifications to land in
 * that channel. Downloads calls its helpers only behind an SDK_INT >= 26 check and uses the older
 * platform calls otherwise.
 */
package com.velleto.play;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.webkit.WebView;

public abstract class ApiCompat {

    /**
     * The request passed here has to be the same object that was used to request focus, or the
     * platform has nothing to abandon.
     */
    public static void abandonAudioFocus(AudioManager audioManager, AudioFocusRequest focusRequest) {
        audioManager.abandonAudioFocusRequest(focusRequest);
    }

    public static AudioFocusRequest.Builder newAudioFocusBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Copies every setting of an existing request, so a caller can change one field and rebuild.
     */
    public static AudioFocusRequest.Builder newAudioFocusBuilder(AudioFocusRequest base) {
        return new AudioFocusRequest.Builder(base);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void enterPictureInPicture(MainActivity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }

    public static void setRendererPriority(WebView webView) {
        // Keeps the bound renderer priority even while the WebView is not visible, because
        // waivedWhenNotVisible is false.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false);
    }

    public static Notification.Builder newDownloadsBuilder(Context context) {
        return new Notification.Builder(context, "downloads");
    }

    public static NotificationChannel newDownloadsChannel() {
        // Low importance posts without sound; the id matches newDownloadsBuilder and
        // getDownloadsChannel.
        return new NotificationChannel("downloads", "التحميلات", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getDownloadsChannel(NotificationManager nm) {
        return nm.getNotificationChannel("downloads");
    }

    public static PendingIntent getForegroundServicePendingIntent(Context context, Intent intent) {
        // Request code 7 is shared with the pre-26 PendingIntent.getService call in
        // Downloads.scheduleWake, so FLAG_UPDATE_CURRENT reuses one pending intent rather than
        // creating a second.
        return PendingIntent.getForegroundService(context, 7, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void startForegroundServiceFromActivity(MainActivity activity, Intent intent) {
        activity.startForegroundService(intent);
    }

    public static Notification.Builder newBgplayBuilder(Context context) {
        return new Notification.Builder(context, "bgplay");
    }

    public static NotificationChannel newBgplayChannel(String name) {
        return new NotificationChannel("bgplay", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getBgplayChannel(NotificationManager nm) {
        return nm.getNotificationChannel("bgplay");
    }

    public static Notification.Builder newRecordingsBuilder(Context context) {
        return new Notification.Builder(context, "recordings");
    }

    public static NotificationChannel newRecordingsChannel(String name) {
        return new NotificationChannel("recordings", name, NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getRecordingsChannel(NotificationManager nm) {
        return nm.getNotificationChannel("recordings");
    }

    public static Notification.Builder newRemoteBuilder(Context context) {
        return new Notification.Builder(context, "remote");
    }

    public static NotificationChannel newRemoteChannel() {
        return new NotificationChannel("remote", "التحكم من الموبايل", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getRemoteChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("remote");
    }

    public static PendingIntent getRecorderPendingIntent(Context context, Intent intent, int flags) {
        // Request code 9 keeps this pending intent separate from the code-7 downloads one; the
        // caller chooses the flags.
        return PendingIntent.getForegroundService(context, 9, intent, flags);
    }


}
