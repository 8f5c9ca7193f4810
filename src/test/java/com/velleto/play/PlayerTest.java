/*
 * Tests the four player slots through the bridge on real ExoPlayer instances, playing WAV silence
 * from local servers. State and other events are read back from the page events, while player
 * fields are checked on act.slots directly. The tests cover commands such as pause, toggle,
 * volume, seek, fit and stop. They also cover a fixed number of retries before an error, custom
 * headers kept on retry, a preloaded channel taken over on zap, and time-shift playback of a
 * capture file that keeps growing.
 */
package com.velleto.play;

import static org.junit.Assert.*;

import android.view.View;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 4, 5 and 6: the four slots on real media3 ExoPlayer, fast zap and time-shift. */
public class PlayerTest extends Harness {

    /**
     * True if any state event for slot i ever carried s, not only the latest one.
     */
    boolean state(int i, String s) {
        for (JSONObject m : events("state")) if (m.optInt("i") == i && s.equals(m.optString("s"))) return true;
        return false;
    }

    @Test
    public void playsAndObeysCommands() throws Exception {
        launch(null);
        String url = file("/a.wav", wav(4));
        nat.rect(0, 0, 0, 1, 1);
        nat.play(0, url, "{}");
        assertTrue(await(() -> state(0, "ready"), 10000));
        assertTrue(await(() -> events("playing").stream().anyMatch(m -> m.optBoolean("v")), 5000));
        assertEquals(View.VISIBLE, act.slots[0].view.getVisibility());
        assertNotNull(event("tracks", 2000));
        JSONObject tr = new JSONObject(nat.tracks(0));
        assertTrue(tr.getJSONArray("audio").getJSONObject(0).getBoolean("sel"));
        // Keeps the looper running 600 ms so the duration is known before state is read.
        await(() -> false, 600);
        JSONObject st = new JSONObject(nat.state(0));
        // A 4 s WAV should report 4000 ms, within 50.
        assertEquals(4000, st.getLong("dur"), 50);
        assertTrue(st.getBoolean("want"));

        nat.pause(0);
        idle();
        assertFalse(act.slots[0].wantsPlay());
        // Toggle turns the paused slot back to wanting play.
        nat.toggle(0);
        nat.volume(0, 0.5f);
        nat.seek(0, 2000);
        idle();
        assertTrue(act.slots[0].wantsPlay());
        assertEquals(0.5f, act.slots[0].player.getVolume(), 0.001);
        assertEquals(2000, act.slots[0].player.getCurrentPosition(), 200);
        // A jump of 60 s from 2000 ms is expected to stop near 3000 ms, short of the 4000 ms
        // duration.
        nat.seekBy(0, 60000);
        idle();
        assertEquals(3000, act.slots[0].player.getCurrentPosition(), 200);
        nat.fit(0, "zoom");
        idle();
        assertEquals("zoom", act.slots[0].fit);
        nat.stopAll();
        idle();
        assertFalse(act.slots[0].active());
        // A stopped slot reports an empty object.
        assertEquals("{}", nat.state(0));
    }

    @Test
    public void retriesThenReportsError() throws Exception {
        launch(null);
        // Port 9 refuses, so every attempt fails.
        nat.play(1, "http://127.0.0.1:9/none.ts", "{}");
        assertTrue(await(() -> !events("error").isEmpty(), 30000));
        long retries = events("state").stream().filter(m -> "retry".equals(m.optString("s"))).count();
        // Exactly four retry states are expected before the single error for slot 1.
        assertEquals(4, retries);
        assertEquals(1, event("error", 0).getInt("i"));
    }

    @Test
    public void retryKeepsTheCustomHeaders() throws Exception {
        launch(null);
        int[] calls = {0};
        byte[] w = wav(4);
        // the first answer is no media, so the slot rebuilds; the rest need the page's header
        String url = serve("/h.wav", x -> {
            // The first request gets 200 with a body that is not media. Later ones get the WAV
            // only with the X-Key header, and 403 without it.
            boolean first = calls[0]++ == 0, key = "k".equals(x.getRequestHeaders().getFirst("X-Key"));
            reply(x, first || key ? 200 : 403, first ? "no media".getBytes() : w);
        }) + "/h.wav";
        // Headers travel in the options JSON. Reaching ready shows the rebuilt source still sends
        // them.
        nat.play(0, url, "{\"headers\":{\"X-Key\":\"k\"}}");
        assertTrue(await(() -> state(0, "ready"), 10000));
    }

    @Test
    public void preloadedChannelIsPromoted() throws Exception {
        launch(null);
        String a = live("/a.ts"), b = live("/b.ts");
        nat.play(0, a, "{\"live\":true}");
        assertTrue(await(() -> state(0, "ready"), 10000));
        nat.preload(0, b);
        // Gives the preloaded player 300 ms to connect and buffer.
        await(() -> false, 300);
        nat.play(0, b, "{\"live\":true}");
        JSONObject zap = event("zap", 3000);
        assertNotNull(zap);
        // fast 1 marks that the preloaded player was used.
        assertEquals(1, zap.getInt("fast"));

        nat.preload(0, a);
        // After unpreload the next play is an ordinary start, so no second zap event appears.
        nat.unpreload(0);
        nat.play(0, a, "{\"live\":true}");
        await(() -> false, 300);
        assertEquals(1, events("zap").size());
    }

    /** Starts a capture of a live channel and waits for its first bytes; returns the path. */
    String capture(String live) throws Exception {
        launch(null);
        card(1L << 34);
        String path = nat.tsStart(live);
        assertTrue(path.endsWith("live.ts"));
        // 8000 bytes is half a second of the 16,000-byte-a-second stream.
        assertTrue(await(() -> nat.tsBytes() > 8000, 5000));
        return path;
    }

    @Test
    public void timeShiftPlaysTheGrowingFileAndEnds() throws Exception {
        String path = capture(live("/live.ts"));
        // The "shift:" prefix plays a local capture file.
        nat.play(0, "shift:" + path, "{}");
        assertTrue(await(() -> state(0, "ready"), 10000));
        // the source waits at the end of the growing file, then ends once the capture stops
        assertTrue(act.slots[0].player.isLoading());
        nat.tsStop();
        // After tsStop the source reaches the file's end and stops loading.
        assertTrue(await(() -> !act.slots[0].player.isLoading(), 5000));
    }

    @Test
    public void restartedCaptureIsNotDeletedByTheStop() throws Exception {
        String live = live("/live.ts"), first = capture(live);
        // a channel change: startShift stops the old capture and writes the same path again
        assertEquals(first, nat.tsStart(live));
        // Two seconds for the old capture's stop to finish. The file on the reused path must
        // survive it and keep growing.
        Thread.sleep(2000);
        assertTrue(new File(first).exists());
        assertTrue(nat.tsBytes() > 0);
    }
}
