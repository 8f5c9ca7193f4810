/*
 * Tests scheduled recordings through `nat`. One test adds a recording that starts now and fires
 * the next scheduled alarm. It passes the resulting "tick" intent to RecordService and waits until
 * the item goes from recording to done with a non-empty file on the card. The other checks how
 * recAdd treats past, repeated and overlapping entries, and how cancel and remove change the list.
 * Both read state back through recList via item.
 */
package com.velleto.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 10: scheduled recordings, started by the alarm's tick. */
public class RecorderTest extends Harness {

    /**
     * Every recording here gets the same channel name, so all files land under one folder; start
     * and end are epoch milliseconds.
     */
    static String rec(String url, String title, long start, long end) {
        return "{\"url\":\"" + url + "\",\"ch\":\"قناة 1\",\"title\":\"" + title + "\",\"start\":" + start + ",\"end\":" + end + "}";
    }

    /**
     * Scans recList's array for the id and returns null when no entry carries it, which
     * scheduleRules relies on after removal.
     */
    JSONObject item(String id) throws Exception {
        JSONArray a = new JSONArray(nat.recList());
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).getString("id"))) return a.getJSONObject(i);
        return null;
    }

    @Test
    public void alarmTickRecordsTheStream() throws Exception {
        launch(null);
        // 1L << 34 is 17179869184 bytes, 16 GiB; the returned root is where an item's rel path
        // resolves.
        File root = card(1L << 34);
        long now = System.currentTimeMillis();
        // A 2.5 second window from now, short enough to end inside await's 10 second limit.
        String id = nat.recAdd(rec(live("/ch.ts"), "نشرة", now, now + 2500));
        ShadowAlarmManager am = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        am.fireAlarm(am.peekNextScheduledAlarm());
        Intent tick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("tick", tick.getAction());
        // Handling the tick marks the item as recording and starts the service again with action
        // "run", as the next two asserts check.
        Robolectric.buildService(RecordService.class, tick).create().startCommand(0, 1);
        assertEquals("recording", item(id).getString("status"));
        assertEquals("run", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(await(() -> { try { return "done".equals(item(id).getString("status")); } catch (Exception e) { return false; } }, 10000));
        String rel = item(id).getString("rel");
        assertTrue(rel.startsWith("Recordings/قناة 1/") && rel.endsWith(" - نشرة.ts"));
        assertTrue(new File(root, rel).length() > 0);
        assertFalse(events("rec").isEmpty());
    }

    @Test
    public void scheduleRules() throws Exception {
        launch(null);
        card(1L << 34);
        long now = System.currentTimeMillis(), hour = 3600_000;
        // An end time already in the past yields "past" instead of an id.
        assertEquals("past", nat.recAdd(rec("http://h/1.ts", "x", now - 2 * hour, now - hour)));
        String a = nat.recAdd(rec("http://h/1.ts", "أ", now + hour, now + 2 * hour));
        // Same url and title with only a different end gives back a's id rather than a new entry.
        assertEquals(a, nat.recAdd(rec("http://h/1.ts", "أ", now + hour, now + hour + 60_000)));
        Thread.sleep(2);
        String b = nat.recAdd(rec("http://h/2.ts", "ب", now + hour + 60_000, now + 3 * hour));
        // b's window overlaps a's, so b's clash field holds a's title.
        assertEquals("أ", item(b).getString("clash"));
        nat.recCancel(a);
        assertEquals("cancelled", item(a).getString("status"));
        // Removing with true drops b from the list entirely, leaving only the cancelled a.
        nat.recRemove(b, true);
        assertNull(item(b));
        assertEquals(1, new JSONArray(nat.recList()).length());
    }
}
