package com.velleto.play;

import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One player pane: an ExoPlayer drawn into a SurfaceView at a fraction rect of the root, plus the currently played
 * url/opts (kept so auto-retry can rebuild the pipeline) and an optional pre-buffered spare. It reports its state to
 * the page by emitting named events through {@link MainActivity#emit}; commands (play / setRect / setVolume /
 * release …) arrive as plain method calls from MainActivity.
 */
class PlayerSlot implements Player.Listener {

    // ---- config ----
    final int index;            // 0 = main pane
    final MainActivity act;
    final SurfaceView view;

    // ---- pipeline ----
    ExoPlayer player;
    DefaultTrackSelector selector; // live player's selector (rebuilt on each fresh build)
    int vw, vh;                    // natural frame size
    float par = 1f;                // pixel-aspect ratio: displayed width = vw * par

    // ---- built with ----
    String url, opts, ua;   // kept so the retry watchdog can rebuild from scratch
    boolean live;

    // ---- layout ----
    float rx, ry, rw, rh;   // fraction of the root view
    String fit = "fit";     // fit | zoom | stretch
    float volume = 1f;      // 0..1
    long startMs;           // resume position (ms) sent with play()

    /**
     * The live flag the current pipeline's buffers were built for; play() compares it to decide
     * whether to reuse the pipeline.
     */
    private boolean builtLive;

    int retries;

    /**
     * Set on the first READY of a pipeline and cleared on every fresh build or new source.
     */
    private boolean wasReady;
    private int stalls;
    private static final int STALL_MS_LIVE = 6000;

    private static final int STALL_MS_VOD = 12000;

    /** Latest state snapshot as a JSON string, set by {@link #snapshot()}. */
    volatile String stateJson = "{}";

    /** Latest tracks as a JSON string, set from onTracksChanged. */
    volatile String tracksJson = "{}";

    public PlayerSlot(MainActivity act, int index, SurfaceView view) {
        this.act = act;
        this.index = index;
        this.view = view;
        // Pane 0 starts audible; the other panes start muted.
        this.volume = index == 0 ? 1f : 0f; // other panes start muted until setVolume says otherwise
    }

    /** True once a pipeline exists. */
    public boolean active() { return player != null; }

    /** True while a pipeline plays an http(s) url. */
    public boolean usesNetwork() { return player != null && url != null && url.startsWith("http"); }
    public boolean isPlaying() { return player != null && player.isPlaying(); }
    public boolean wantsPlay() { return player != null && player.getPlayWhenReady(); }
    public float volume() { return volume; }

    // ============ lifecycle (called from MainActivity) ============

    /** play(url, opts, ua): build (or reuse) the pipeline for this url with these options. */
    public void play(String url, String opts, String ua) {
        // A pending retry would rebuild from the fields overwritten below, so it is cancelled
        // before the new url takes over.
        act.ui.removeCallbacks(retry);
        // The old user agent is captured before it is overwritten; the reuse check below compares
        // against it.
        String prevUA = this.ua;
        this.url = url; this.opts = opts; this.ua = ua;
        // Options default to VOD from the start; keys missing from opts keep these values.
        retries = 0; live = false; startMs = 0;
        // Refine live/resume/headers from the opts JSON the page sends.
        String hint = "";
        HashMap<String, String> headers = new HashMap<>();
        try {
            // Null or empty opts count as "{}". A parse failure keeps whatever was read before it,
            // and the catch below ignores it.
            JSONObject o = new JSONObject(opts == null || opts.isEmpty() ? "{}" : opts);
            live = o.optBoolean("live", false);
            startMs = o.optLong("start", 0);
            hint = o.optString("type", "");
            // A non-empty "ua" in opts overrides the ua argument.
            if (o.has("ua") && o.optString("ua").length() > 0) this.ua = o.optString("ua");
            if (o.has("volume")) this.volume = (float) o.optDouble("volume", volume);
            JSONObject hj = o.optJSONObject("headers");
            if (hj != null) { JSONArray k = hj.names(); if (k != null) for (int i = 0; i < k.length(); i++) headers.put(k.getString(i), hj.getString(k.getString(i))); }
        } catch (Exception ignored) {}
        // Promotion is tried only for live plays with no custom headers, because the spare was
        // built without headers and possibly with a different user agent. Any other play discards
        // the spare and builds or reuses normally.
        if (live && headers.isEmpty() && takeSpare(url)) { retries = 0; return; } // promoted the buffered channel
        dropSpare();
        // The pipeline is reused only when it was built for the same live/VOD buffer profile, no
        // custom headers are needed, and the user agent has not changed. Otherwise it is torn down
        // and rebuilt.
        if (player != null && builtLive == live && headers.isEmpty() && this.ua != null && this.ua.equals(prevUA)) {
            // Same kind of pipeline: only swap the volume and the source, no rebuild. wasReady is
            // reset so the new source's first buffering is not treated as a stall.
            wasReady = false;
            player.setVolume(volume);
            player.setMediaSource(source(url, this.ua, hint, headers), startMs > 0 ? startMs : C.TIME_UNSET);
            player.setPlayWhenReady(true);
            player.prepare();
            // The view is shown only with a non-empty rect, because it may have been hidden.
            view.setVisibility(rw > 0 && rh > 0 ? View.VISIBLE : View.GONE);
            act.emit("state", "i", index, "s", "loading");
        } else {
            release();
            start(hint, headers);
        }
    }

    /** Pre-buffer a likely-next LIVE channel into the spare pipeline (muted, decoding) for instant zap; a
     * subsequent play() to that url promotes it via takeSpare() instead of building cold. No-op when idle. */
    public void preload(String url, String userAgent) {
        dropSpare();
        // Preloading needs an active pipeline. It is a no-op when the pane is idle or the url is
        // null or empty.
        if (player == null || url == null || url.isEmpty()) return;
        try {
            spareUrl = url;
            // Passing false routes the new selector into spareSel, so the active pane's track
            // selection keeps working until promotion.
            spare = build(true, false);       // live build; spareSel kept separate — the active selector untouched
            spare.setVolume(0f);
            spare.setMediaSource(source(url, userAgent != null ? userAgent : ua, "", new HashMap<>()));
            spare.setPlayWhenReady(true);
            spare.prepare();
        } catch (Exception e) { dropSpare(); }
    }

    private ExoPlayer spare;
    private DefaultTrackSelector spareSel;
    private String spareUrl;


    private ExoPlayer build(boolean live, boolean useMainAudio) {
        // Fall back to another decoder when one fails to initialise; synchronous codec queueing; no extension renderers.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(act);
        rf.setEnableDecoderFallback(true);
        rf.forceDisableMediaCodecAsynchronousQueueing();
        rf.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        // Smaller buffers for live streams so playback starts sooner.
        int minMs = live ? 10_000 : 30_000, maxMs = live ? 40_000 : 120_000;
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minMs, maxMs, live ? 600 : 800, live ? 3500 : 3000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        DefaultTrackSelector ts = new DefaultTrackSelector(act);
        // Prefer Arabic audio and subtitles.
        ts.setParameters(ts.getParameters().buildUpon()
                .setPreferredAudioLanguages("ar")
                .setPreferredTextLanguages("ar").setTunnelingEnabled(false));
        // Side effect: the caller decides whether this build replaces the active selector or the
        // spare's.
        if (useMainAudio) selector = ts; else spareSel = ts;
        ExoPlayer p = new ExoPlayer.Builder(act, rf).setLoadControl(lc).setTrackSelector(ts).build();
        // Only the first pane's main player handles audio focus.
        p.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
                /*handleAudioFocus=*/ useMainAudio && index == 0);
        return p;
    }


    /** Promote {@link #spare} into the live player when it's already buffering exactly this live url — swap it in,
     * attach the surface and listener. Returns false (dropping the spare) if it isn't a match or not usable. */
    private boolean takeSpare(String url) {
        if (spare == null || !url.equals(spareUrl) || spare.getPlayerError() != null) { dropSpare(); return false; }
        ExoPlayer old = player;
        // Ownership moves here: the spare and its selector become the live ones, and the spare
        // fields are emptied so dropSpare() cannot release the promoted player.
        player = spare; spare = null; spareUrl = null; selector = spareSel; spareSel = null;
        // The listener is removed before release so the old pipeline emits no late events for this
        // pane.
        if (old != null) { old.removeListener(this); old.release(); }
        builtLive = live = true;
        // The spare was built without audio focus. On promotion it takes focus again, but only for
        // pane 0.
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), index == 0);
        player.setVolume(volume);
        player.addListener(this);
        player.setVideoSurfaceView(view);
        // The spare's listener was attached only now, so earlier size events were missed. The size
        // is read from the current format instead, and zero marks "unknown" until
        // onVideoSizeChanged.
        Format vf = player.getVideoFormat();
        if (vf != null && vf.width > 0) {
            vw = vf.width; vh = vf.height;
            par = vf.pixelWidthHeightRatio > 0 ? vf.pixelWidthHeightRatio : 1f;
        } else {
            vw = vh = 0;
        }
        view.setVisibility(rw > 0 && rh > 0 ? View.VISIBLE : View.GONE);
        layout();
        // The current state is replayed to the page because it changed while nobody was listening.
        // This may also arm the stall watchdog.
        onPlaybackStateChanged(player.getPlaybackState());
        act.emit("playing", "i", index, "v", player.isPlaying());
        if (vw > 0) act.emit("video", "i", index, "w", vw, "h", vh);
        act.emit("zap", "i", index, "fast", 1);
        return true;
    }

    public void dropSpare() {
        if (spare != null) { try { spare.release(); } catch (Exception ignored) {} }
        spare = null; spareUrl = null;
    }


    private MediaSource source(String url, String userAgent, String hint, Map<String, String> headers) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(live ? 9_000 : 20_000);
        // Custom headers are set on the HTTP factory used by every branch below.
        if (!headers.isEmpty()) http.setDefaultRequestProperties(headers);
        // shift: — a local file that is still being written; read it through GrowingFileSource.
        if (url.startsWith("shift:")) {
            final String path = url.substring("shift:".length());
            DataSource.Factory growing = () -> new GrowingFileSource(path);
            DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
                    .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
            return new ProgressiveMediaSource.Factory(growing, ef)
                    .createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(path))));
        }
        // Absolute paths are local files; anything else is parsed as a URI.
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        MediaItem mediaItem = MediaItem.fromUri(uri);
        String lower = url.toLowerCase();
        // The check ignores case, so "HTTP" and "https" URLs both take the network branches.
        if (!lower.startsWith("http")) {
            // Non-http sources: progressive playback through DefaultDataSource (files, content URIs, …).
            DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
                    .setConstantBitrateSeekingEnabled(true);
            // DefaultDataSource handles local and content URIs and delegates remote schemes to the
            // HTTP factory.
            DataSource.Factory dsFac = new DefaultDataSource.Factory(act, http);
            return new ProgressiveMediaSource.Factory(dsFac, ef)
                    .createMediaSource(mediaItem);
        }
        // HLS: explicit hint from the page, or URL pattern.
        boolean hls = "hls".equals(hint) || lower.contains(".m3u8") || lower.contains("/hls/");
        if (hls) {
            // Chunkless preparation lets playback prepare from the playlist without first
            // downloading a segment, when the playlist declares enough format information.
            return new HlsMediaSource.Factory(http).setAllowChunklessPreparation(true).createMediaSource(mediaItem);
        }
        // Any other http stream: progressive, straight from the HTTP data source.
        DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
        return new ProgressiveMediaSource.Factory(http, ef)
                .createMediaSource(mediaItem);
    }

    private void start(String hint, Map<String, String> headers) {
        // wasReady is reset so the fresh pipeline's first buffering is not treated as a stall.
        builtLive = live; wasReady = false;
        player = build(live, true);
        player.setVolume(volume);
        player.setVideoSurfaceView(view);
        player.addListener(this);
        // A start of 0 becomes TIME_UNSET, which means the default position: the live edge for
        // live streams, the beginning for VOD.
        player.setMediaSource(source(url, ua, hint, headers), startMs > 0 ? startMs : C.TIME_UNSET);
        player.setPlayWhenReady(true);
        player.prepare();
        view.setVisibility(rw > 0 && rh > 0 ? View.VISIBLE : View.GONE);
        layout();
        act.emit("state", "i", index, "s", "loading");
    }

    public void release() {
        // Both watchdogs are cancelled first so neither can fire against a released player.
        act.ui.removeCallbacks(retry);
        act.ui.removeCallbacks(stall);
        dropSpare();
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
        // The size is cleared so a later layout() does not apply the previous video's aspect.
        vh = vw = 0;
        view.setVisibility(View.GONE);
        stateJson = "{}";
        tracksJson = "{}";
    }

    // ============ commands ============

    /** Seek relative to the current position, kept at least 1s before the end when the duration is known. */
    public void seekBy(long deltaMs) {
        if (player == null) return;
        long dur = player.getDuration();
        long target = player.getCurrentPosition() + deltaMs;
        // Example: with dur 60000, pos 58000 and delta +5000, the target is capped at 59000. With
        // dur under 1000 the cap goes negative and max(0, …) below clamps it to 0.
        if (dur != C.TIME_UNSET && target > dur - 1000) target = dur - 1000;
        player.seekTo(player.getCurrentMediaItemIndex(), Math.max(0, target));
    }

    public void seekTo(long ms) {
        if (player != null) player.seekTo(player.getCurrentMediaItemIndex(), Math.max(0, ms));
    }

    /** Select track {@code track} of group {@code group} for "text" or audio; a negative track disables that type. */
    public void selectTrack(String kind, int group, int track) {
        if (player == null || selector == null) return;
        // Any kind other than "text" selects audio.
        int type = "text".equals(kind) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_AUDIO;
        try {
            if (track < 0) {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(type, true).build());
                return;
            }
            // The group index is the position in getCurrentTracks().getGroups(), the same "g"
            // written by onTracksChanged. An out-of-range index throws and is swallowed.
            Tracks.Group grp = player.getCurrentTracks().getGroups().get(group);
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(grp.getMediaTrackGroup(), track)).build());
        } catch (Exception ignored) {}
    }

    public void setFit(String fit) {
        this.fit = fit == null ? "fit" : fit;
        layout();
    }

    public void setPlaying(boolean play) {
        if (player != null) player.setPlayWhenReady(play);
    }

    public void setRect(float rx, float ry, float rw, float rh) {
        this.rx = rx; this.ry = ry; this.rw = rw; this.rh = rh;
        // The pane is visible only with a pipeline and a non-empty rect.
        view.setVisibility(rw > 0 && rh > 0 && player != null ? View.VISIBLE : View.GONE);
        layout();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) player.setVolume(volume);
    }

    /** Refresh {@link #stateJson} from the player. */
    public void snapshot() {
        if (player == null) return;
        try {
            JSONObject j = new JSONObject();
            long dur = player.getDuration();
            j.put("pos", player.getCurrentPosition());
            // An unknown duration is reported as -1.
            j.put("dur", dur == C.TIME_UNSET ? -1L : dur);
            j.put("buf", player.getBufferedPosition());
            j.put("playing", player.isPlaying());
            j.put("want", player.getPlayWhenReady());
            // This is the raw Player.STATE_* integer, not the string emitted with "state" events.
            j.put("state", player.getPlaybackState());
            j.put("live", live);
            j.put("w", vw);
            j.put("h", vh);
            stateJson = j.toString();
        } catch (Exception ignored) {}
    }

    public void toggle() {
        if (player != null) player.setPlayWhenReady(!player.getPlayWhenReady());
    }

    // ---- retry watchdog: on error/ended, rebuild from scratch with backoff ----
    private final Runnable retry = new Runnable() {
        @Override public void run() {
            if (url == null) return;
            // Capture position before we tear down (release() nulls player).
            long keepPos = (!live && player != null) ? player.getCurrentPosition() : 0;
            // These inputs are saved and restored around release() so start() rebuilds exactly the
            // same url, options and retry count.
            String u = url, o = opts, agent = ua; int r = retries; boolean lv = live;
            release();
            url = u; opts = o; ua = agent; retries = r; live = lv;
            // Extract hint and custom headers from opts for the rebuild.
            String hint = "";
            HashMap<String, String> headers = new HashMap<>();
            try {
                JSONObject j = new JSONObject(o == null || o.isEmpty() ? "{}" : o);
                hint = j.optString("type", "");
                JSONObject hj = j.optJSONObject("headers");
                if (hj != null) { JSONArray k = hj.names(); if (k != null) for (int i = 0; i < k.length(); i++) headers.put(k.getString(i), hj.getString(k.getString(i))); }
            } catch (Exception ignored) {}
            // Resume at last known position for VOD.
            if (!live && keepPos > 0) startMs = keepPos;
            start(hint, headers);
        }
    };

    // ---- stall watchdog: still buffering a while after having been ready → rebuild via the retry runnable ----
    private final Runnable stall = new Runnable() {
        @Override public void run() {
            if (player == null || url == null) return;
            if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                stalls++;
                // "n" 0 marks a stall rebuild, as opposed to error retries, which are numbered
                // from 1. This path does not increase retries.
                act.emit("state", "i", index, "s", "retry", "n", 0);
                act.ui.removeCallbacks(retry); act.ui.post(retry);
            }
        }
    };

    // ============ Player.Listener — emit state/tracks/cues/errors to the page ============

    @Override public void onPlaybackStateChanged(int st) {
        String s = st == Player.STATE_BUFFERING ? "buffering" : st == Player.STATE_READY ? "ready"
                 : st == Player.STATE_ENDED ? "ended" : "idle";
        // READY ends a failure streak and enables the stall watchdog for this pipeline.
        if (st == Player.STATE_READY) { retries = 0; wasReady = true; }
        // A live stream that ends is retried like an error.
        if (st == Player.STATE_ENDED && live) { scheduleRetry(); return; }
        // Stall watchdog: armed only when buffering after having been ready; any other state cancels it.
        act.ui.removeCallbacks(stall);
        // The watchdog is armed only after the first READY, so initial buffering after a (re)build
        // can never trigger it. It fires after 6 s of live or 12 s of VOD buffering.
        if (st == Player.STATE_BUFFERING && wasReady) act.ui.postDelayed(stall, live ? STALL_MS_LIVE : STALL_MS_VOD);
        act.emit("state", "i", index, "s", s);
    }
    @Override public void onIsPlayingChanged(boolean playing) { act.emit("playing", "i", index, "v", playing); }
    @Override public void onVideoSizeChanged(VideoSize size) {
        vw = size.width; vh = size.height;
        par = size.pixelWidthHeightRatio > 0 ? size.pixelWidthHeightRatio : 1f;
        layout();
        // In picture-in-picture, pane 0's size change updates the PiP window.
        if (index == 0 && act.inPip) act.updatePip();
        act.emit("video", "i", index, "w", vw, "h", vh);
    }
    @Override public void onPlayerError(PlaybackException e) {
        // Fell behind the live window: jump back to the default position and re-prepare, no rebuild.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && player != null) {
            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET); player.prepare(); return;
        }
        // Errors are retried up to 10 times for live and 4 for VOD before being reported. The
        // count resets on READY and on every play(), so it only caps consecutive failures.
        if (retries < (live ? 10 : 4)) {
            // "n" is the 1-based number of the attempt being scheduled.
            act.emit("state", "i", index, "s", "retry", "n", retries + 1);
            scheduleRetry();
            return;
        }
        act.emit("error", "i", index, "code", e.errorCode, "name", e.getErrorCodeName(), "msg", String.valueOf(e.getMessage()));
    }
    private void scheduleRetry() {
        retries++;
        act.ui.removeCallbacks(retry);
        // Backoff per attempt: 1 → 250 ms, 2 → 1200, 3 → 1800, 4 → 2400, 5 → 3000, 6 → 3600, and
        // from 7 on it is capped at 4000 ms.
        act.ui.postDelayed(retry, retries == 1 ? 250 : Math.min(4000, 600L * retries)); // first retry almost immediate
    }

    /** Subtitle/caption text → page, one line per cue. */
    @Override public void onCues(CueGroup cues) {
        // Cues are joined one per line. An empty group emits "", so the page can clear the text.
        StringBuilder sb = new StringBuilder();
        for (Cue c : cues.cues) {
            if (c.text == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(c.text.toString());
        }
        act.emit("cues", "i", index, "text", sb.toString());
    }

    /** Available + active audio/text tracks → page. */
    @Override public void onTracksChanged(Tracks tr) {
        try {
            JSONArray audio = new JSONArray();
            JSONArray text = new JSONArray();
            boolean textOn = false;
            // "g" counts every group, including video ones skipped below, so it stays a valid
            // index for selectTrack.
            for (int g = 0; g < tr.getGroups().size(); g++) {
                Tracks.Group grp = tr.getGroups().get(g);
                int type = grp.getType();
                if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;
                for (int t = 0; t < grp.length; t++) {
                    // Unsupported tracks are skipped, so "t" values can have gaps.
                    if (!grp.isTrackSupported(t)) continue;
                    Format f = grp.getTrackFormat(t);
                    JSONObject j = new JSONObject();
                    j.put("g", g); j.put("t", t);
                    j.put("lang", f.language != null ? f.language : "");
                    j.put("label", f.label != null ? f.label : "");
                    // Text tracks have no channel count and report Format.NO_VALUE here.
                    j.put("ch", f.channelCount);
                    // selected = the player's effective choice, not just an explicit override.
                    j.put("sel", grp.isTrackSelected(t));
                    if (type == C.TRACK_TYPE_AUDIO) {
                        audio.put(j);
                    } else {
                        text.put(j);
                        if (grp.isTrackSelected(t)) textOn = true;
                    }
                }
            }
            JSONObject out = new JSONObject();
            out.put("audio", audio);
            out.put("text", text);
            out.put("textOn", textOn);
            tracksJson = out.toString();
            // The event carries only the pane index; the page reads the tracks from tracksJson.
            act.emit("tracks", "i", index);
        } catch (Exception ignored) {}
    }

    @Override public void onVolumeChanged(float v) {}

    // ============ layout (fraction rect × root size → pixels) ============

    /** (Re)lay out this pane from its fraction rect and the root size, applying the fit mode. */
    public void layout() {
        int W = act.root.getWidth(), H = act.root.getHeight();
        // Before the root has been laid out, its size is 0, so the display size is used instead.
        if (W <= 0 || H <= 0) { W = act.getResources().getDisplayMetrics().widthPixels; H = act.getResources().getDisplayMetrics().heightPixels; }
        // In picture-in-picture the main pane fills the whole window.
        boolean overlay = index == 0 && act.inPip;
        int left = overlay ? 0 : Math.round(rx * W), top = overlay ? 0 : Math.round(ry * H);
        // Width and height are at least 2 px even for tiny fractions.
        int w = overlay ? W : Math.max(2, Math.round(rw * W)), h = overlay ? H : Math.max(2, Math.round(rh * H));
        if (!"stretch".equals(fit) && vw > 0 && vh > 0) {
            // Example: 720×576 at par 16/15 gives ar 768/576 ≈ 1.333. In a 1920×1080 pane (1.778),
            // "fit" draws it 1440×1080 at left +240. "zoom" draws it 1920×1440 at top −180,
            // extending past the pane.
            float ar = (vw * par) / vh, container = (float) w / h;
            boolean videoWider = ar > container;
            // "fit" matches the video's longer side to the pane; "zoom" inverts the choice to fill
            // the pane.
            if (videoWider != "zoom".equals(fit)) {
                // Full width, height from the video aspect, centred vertically.
                int fitted = Math.round(w / ar);
                top += (h - fitted) / 2; h = fitted;
            } else {
                // Full height, width from the video aspect, centred horizontally.
                int fitted = Math.round(h * ar);
                left += (w - fitted) / 2; w = fitted;
            }
        } // stretch → fill (w×h unchanged)
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.width = w;
        lp.height = h;
        lp.leftMargin = left;
        lp.topMargin = top;
        // The margins only position the view when gravity is TOP|LEFT.
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        view.setLayoutParams(lp);
    }
}
