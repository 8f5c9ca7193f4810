/*
 * Tests background audio and picture in picture on a phone. Bridge calls set up the activity, and
 * the activity controller drives its lifecycle. Robolectric only records service starts, so each
 * recorded intent is fed by hand into a service built with buildService. The first test runs from
 * stopping the activity, through the foreground notification, to its Stop action ending slot 0 and
 * the service. The second test has a landscape video enter picture in picture when the user
 * leaves, and the activity then report the mode to the page.
 */
package com.velleto.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 11: background audio on a phone, with its notification's Stop, and picture in picture. */
public class BackgroundTest extends Harness {

    @Test
    public void leavingKeepsSlotZeroUntilStop() throws Exception {
        launch(null);
        nat.setPhone(true);
        nat.setBgMode("audio");
        nat.bgTitle("إذاعة القرآن");
        nat.play(0, live("/radio.ts"), "{\"live\":true}");
        nat.play(1, live("/tv.ts"), "{\"live\":true}");
        idle();
        // Going through onPause and onStop while in audio mode is expected to start the background
        // service and not end playback.
        controller.pause().stop();
        // The recorded start is taken here and then run by hand below, because Robolectric does
        // not run it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BgPlayService.class.getName(), start.getComponent().getClassName());
        assertTrue(act.slots[0].active());
        assertFalse(act.slots[1].active());
        // The activity reports that it kept one slot; the test waits up to 500 ms for that "app"
        // event.
        assertEquals(1, event("app", 500).getInt("keep"));

        // The service runs its first command with flags 0 and start id 1, which posts the
        // foreground notification checked next.
        ServiceController<BgPlayService> svc = Robolectric.buildService(BgPlayService.class, start).create().startCommand(0, 1);
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("إذاعة القرآن", n.extras.getString(Notification.EXTRA_TITLE));
        // The first action is expected to be Stop; firing its PendingIntent records one more
        // service start, which the next lines deliver.
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Start id 2 marks this as a later command than the first.
        svc.withIntent(stop).startCommand(0, 2);
        idle();
        assertFalse(act.slots[0].active());
        assertNotNull(event("bgstop", 0));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    @Test
    public void phoneVideoGoesPictureInPicture() throws Exception {
        launch(null);
        // The feature must be declared before pipOk, or the bridge reports that picture in picture
        // is not available.
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(nat.pipOk());
        nat.setPhone(true);
        nat.orient("landscape");
        nat.play(0, live("/tv.ts"), "{\"live\":true}");
        idle();
        // onUserLeaveHint runs here; a landscape video on a phone is expected to switch the
        // activity into picture in picture.
        controller.userLeaving();
        assertTrue(act.isInPictureInPictureMode());
        // The mode-change callback is called directly so the activity sends the page its "pip"
        // event.
        act.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertEquals(1, event("pip", 0).getInt("on"));
    }
}
