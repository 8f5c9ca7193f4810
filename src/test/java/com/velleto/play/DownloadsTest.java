/*
 * Tests the download queue through the bridge, against the Harness's local HTTP servers and a fake
 * removable card whose free space is set through StatFs. Items are added as JSON. Progress is
 * watched through "dl" events or by matching the string from dlList. The tests cover duplicate
 * ids, pause and resume singly or in a batch, a pause during a retry wait, a time window opened by
 * an AlarmManager alarm, a size beyond int range checked against free space, and the library
 * listing of video folders.
 */
package com.velleto.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 7, 8 and 9: the download queue, its window and the library. */
public class DownloadsTest extends Harness {

    /**
     * Builds a movie item whose title is a fixed prefix plus the id. Colons become underscores in
     * the saved name: id "mv:7" is expected at "Movies/<folder>/<prefix>_ mv_7.mp4".
     */
    static String movie(String id, String url) {
        return "{\"id\":\"" + id + "\",\"kind\":\"movie\",\"title\":\"فيلم: " + id + "\",\"url\":\"" + url
                + "\",\"ext\":\"mp4\",\"folder\":\"أكشن\"}";
    }

    /**
     * The regex looks for one brace-free object holding this id followed later by this status. It
     * depends on "id" being serialized before "status" and on the object having no nested objects.
     */
    boolean status(String id, String st) {
        return nat.dlList().matches(".*\\{[^{}]*\"id\":\"" + id + "\"[^{}]*\"status\":\"" + st + "\".*");
    }

    @Test
    public void downloadsToTheCardAndRemoves() throws Exception {
        launch(null);
        // 1L << 34 bytes is 16 GiB free, so space is never the limit.
        File root = card(1L << 34);
        byte[] data = wav(2);
        assertEquals("added", nat.dlAdd(movie("mv:7", file("/m.mp4", data))));
        // A second add with the same id is refused as "exists", whatever its url; port 9 is never
        // fetched.
        assertEquals("exists", nat.dlAdd(movie("mv:7", "http://127.0.0.1:9/x")));
        // Waits up to 10 s for any "dl" event whose item reports done.
        assertTrue(await(() -> events("dl").stream().anyMatch(m -> "done".equals(m.optJSONObject("item").optString("status"))), 10000));
        File f = new File(root, "Movies/أكشن/فيلم_ mv_7.mp4");
        assertEquals(f.getAbsolutePath(), nat.dlPath("mv:7"));
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
        assertTrue(body(request("http://app.local/dl.json")).contains("\"mv:7\""));
        JSONObject st = new JSONObject(nat.dlStorage());
        assertTrue(st.getBoolean("ok"));
        assertTrue(st.getJSONObject("int").getBoolean("ok"));

        // Passing true deletes the file as well as the entry.
        nat.dlRemove("mv:7", true);
        assertFalse(f.exists());
        assertEquals("[]", nat.dlList());
    }

    @Test
    public void pauseResumeAndBatch() throws Exception {
        launch(null);
        card(1L << 34);
        // 400,000 bytes sent in 20,000-byte chunks every 100 ms take about 2 s, so mv:1 is still
        // running when the batch pause arrives.
        byte[] data = new byte[400_000];
        String url = serve("/slow.mp4", x -> {
            x.sendResponseHeaders(200, data.length);
            try {
                for (int off = 0; off < data.length; off += 20_000) {
                    x.getResponseBody().write(data, off, 20_000);
                    x.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (Exception ignored) {}
            x.close();
        }) + "/slow.mp4";
        nat.dlAdd(movie("mv:1", url));
        nat.dlAdd(movie("mv:2", url));
        assertTrue(await(() -> status("mv:1", "running"), 5000));
        nat.dlBatch("pause", "[\"mv:1\",\"mv:2\"]", false);
        // Pause is expected in the list at once, with no wait.
        assertTrue(status("mv:1", "paused") && status("mv:2", "paused"));
        nat.dlResume("mv:1");
        assertTrue(await(() -> status("mv:1", "done"), 15000));
        // Resuming one item leaves the other paused.
        assertTrue(status("mv:2", "paused"));
        nat.dlBatch("remove", "[\"mv:2\"]", true);
        assertEquals(1, new JSONArray(nat.dlList()).length());
    }

    @Test
    public void pausedDuringRetryWaitStaysPaused() throws Exception {
        launch(null);
        card(1L << 34);
        int[] calls = {0};
        // Each 503 reply has no body, so the item goes to "retry" after the first request.
        String url = serve("/flaky.mp4", x -> { calls[0]++; reply(x, 503, new byte[0]); }) + "/flaky.mp4";
        nat.dlAdd(movie("mv:4", url));
        assertTrue(await(() -> status("mv:4", "retry"), 5000));
        nat.dlPause("mv:4");
        // 3.5 s gives a pending retry time to fire; if it did, calls would reach 2 and the status
        // would leave paused.
        Thread.sleep(3500);
        assertTrue(status("mv:4", "paused"));
        assertEquals(1, calls[0]);
    }

    @Test
    public void windowAlarmStartsTheQueue() throws Exception {
        launch(null);
        card(1L << 34);
        Calendar c = Calendar.getInstance();
        // Minutes since midnight: 23:30 gives 1410, so the window below runs from 90 to 150,
        // wrapping through modulo 1440.
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        nat.dlSetSched(true, (now + 120) % 1440, (now + 180) % 1440);
        assertFalse(new JSONObject(nat.dlSched()).getBoolean("inWindow"));
        nat.dlAdd(movie("mv:3", file("/m.mp4", wav(1))));
        // Time for the queue to act. Outside the window the item is expected to stay queued.
        Thread.sleep(300);
        assertTrue(status("mv:3", "queued"));

        ShadowAlarmManager am = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // from Android 12 on, a PendingIntent with neither flag throws, and the alarm is lost
        assertTrue(shadowOf(alarm.operation).isImmutable());
        // the window opens, as time passes
        act.getSharedPreferences("downloads", 0).edit().putInt("schedFrom", (now + 1439) % 1440).apply();
        // Firing the alarm's operation is expected to record a start of DownloadService, which is
        // then run by hand.
        am.fireAlarm(alarm);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, svc).create().startCommand(0, 1);
        assertTrue(await(() -> status("mv:3", "done"), 10000));
    }

    @Test
    public void bodyOver2GiBIsCheckedAgainstFreeSpace() throws Exception {
        launch(null);
        // Only 1 GiB is free.
        card(1L << 30);
        String url = serve("/huge.mkv", x -> {
            // The declared length is 3 GiB (3L << 30), beyond int range. The error comes from
            // comparing that length with free space, not from the body, which ends after 1000
            // bytes when the server stops.
            x.sendResponseHeaders(200, 3L << 30);
            x.getResponseBody().write(new byte[1000]);
            x.getHttpContext().getServer().stop(0);
        }) + "/huge.mkv";
        nat.dlAdd(movie("mv:9", url));
        assertTrue(await(() -> status("mv:9", "error"), 5000));
        assertTrue(nat.dlList().contains("\"err\":\"nospace\""));
    }

    @Test
    public void libraryListsFoldersWithVideos() throws Exception {
        launch(null);
        File root = card(1L << 34);
        // Series holds a video three levels down, Empty holds nothing, notes.txt is not a video
        // and Top.mp4 is. Only Series is listed as a folder and Top as a file, with its extension
        // dropped.
        new File(root, "Series/مسلسل/الموسم 1").mkdirs();
        Files.write(new File(root, "Series/مسلسل/الموسم 1/الحلقة 01.mkv").toPath(), new byte[10]);
        new File(root, "Empty").mkdirs();
        Files.write(new File(root, "notes.txt").toPath(), new byte[1]);
        Files.write(new File(root, "Top.mp4").toPath(), new byte[1]);
        JSONObject top = new JSONObject(nat.libList(""));
        assertEquals(1, top.getJSONArray("dirs").length());
        assertEquals("Series", top.getJSONArray("dirs").getJSONObject(0).getString("name"));
        assertEquals("Top", top.getJSONArray("files").getJSONObject(0).getString("name"));
        JSONObject season = new JSONObject(nat.libList("Series/مسلسل/الموسم 1"));
        assertEquals("الحلقة 01", season.getJSONArray("files").getJSONObject(0).getString("name"));
        // A path climbing above the root is expected to come back as the root, with rel "".
        assertEquals("", new JSONObject(nat.libList("../..")).getString("rel"));
    }
}
