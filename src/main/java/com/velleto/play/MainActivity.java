/*
 * Hosts a full-screen transparent WebView page over four native video surfaces and links the two
 * in both directions. The page calls the "Native" bridge, and native code answers by posting
 * evaluateJavascript calls of window.onNative with a JSON object whose "t" field names the event.
 * A 500 ms ticker samples every player slot to hold the screen on and to hold downloads back while
 * anything streams. Lifecycle callbacks choose between full teardown, keeping slot 0 as background
 * audio, or entering picture-in-picture. Broadcasts duck or pause players during an adhan and
 * inject remote keys, and a second WebView in a dialog runs a camera QR scan.
 */
package com.velleto.play;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Madar Play shell:
 *  - full-screen WebView shows the UI (app.local/index.html)
 *  - native players = one SurfaceView per slot, placed below the WebView
 *  - web -> native via Native.* ; native -> web via evaluateJavascript("onNative(...)")
 */
public class MainActivity extends Activity {

    /**
     * Log tag used for the page's console messages.
     */
    static final String TAG = "MPLAY";
    static final String ORIGIN = "http://app.local/";    // intercepted origin served by ApiCache
    static final String SCAN_ORIGIN = "https://scan.app.local/";    // separate origin for the QR scanner page
    /**
     * Request code matched in onRequestPermissionsResult to reopen the scanner; any other code is
     * forwarded to NiceUi.
     */
    static final int REQ_CAM = 7311;
    private static final int REQ_VOICE = 77;
    /**
     * Static handle set in onCreate and cleared in onDestroy only while it still points at this
     * instance, so destroying an older activity does not wipe a newer one's reference.
     */
    static MainActivity inst;
    /**
     * Main-thread handler. Bridge methods run off the main thread, so every view, window or player
     * change they make is posted here, and emit posts its script here as well.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    WebView web;
    FrameLayout root;
    ApiCache cache;

    Downloads dl;

    /**
     * Index is the slot id the page passes to the bridge; adhanVol and adhanPaused are parallel
     * arrays of the same length.
     */
    final PlayerSlot[] slots = new PlayerSlot[4];
    /**
     * Volatile because the bridge thread writes it while the request-intercept thread and the
     * player calls read it; slots, downloads, recordings and the asset cache all receive it.
     */
    volatile String userAgent = "IPTVSmartersPlayer";
    /**
     * True once "longok" has been sent for the current OK press, so the release does not also send
     * "ok".
     */
    private boolean okLong = false;
    private boolean stopped = false;            // went to background?
    /**
     * Holds a JSON string such as {"open":"x"}; an empty string means nothing is pending.
     */
    private volatile String pendingOpen = "";   // "open" request handed in by an intent

    // every 500ms: sample all players, keep the screen on while anything plays
    private final Runnable ticker = new Runnable() {
        // Runs on the main thread and reposts itself, so it keeps sampling until onDestroy removes
        // it.
        public void run() {
            boolean any = false, net = false;
            for (PlayerSlot s : slots) {
                // Each slot is snapshotted before isPlaying and usesNetwork are asked, so both
                // answers come from the same sample.
                s.snapshot();
                if (s.isPlaying()) any = true;
                if (s.usesNetwork()) net = true;
            }
            // downloads yield their bandwidth while we stream
            if (dl != null) dl.setHold(net);
            Window w = getWindow();
            if (any) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // First posted at the end of onCreate.
            ui.postDelayed(this, 500);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Crash.install(this);
        inst = this;
        // Read before the page loads, so the page can pull the request with takeOpen once it
        // starts.
        takeIntent(getIntent());
        // Window features must be requested before setContentView adds any content, which is why
        // this comes before the views are built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        cache = new ApiCache(this);

        // background downloader: its listener is in place before the WebView boots
        dl = Downloads.get(this);
        // Every change from the downloader reaches the page as {"t":"dl","item":...}. A failure to
        // build the message drops that single update.
        dl.listener = new Downloads.Listener() {
            public void onChange(JSONObject it) {
                try { JSONObject m = new JSONObject();
                    m.put("t", "dl"); m.put("item", it); emit(m); } catch (Exception ignored) {}
            }
        };
        // recorder reports the same way the downloads do
        Recorder rec = Recorder.get(this);
        // Uses the same listener type as the downloader, but tags its events "rec".
        rec.listener = new Downloads.Listener() {
            public void onChange(JSONObject it) {
                try { JSONObject m = new JSONObject();
                    m.put("t", "rec"); m.put("item", it); emit(m); } catch (Exception ignored) {}
            }
        };
        rec.arm();

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);

        // reflow the native videos whenever the window is resized
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Compares the new width and height with the old ones, so a pure move does not reflow
            // the players; a rotation from 1920x1080 to 1080x1920 does.
            if (r - l != orr - ol || b - t != ob - ot) relayoutPlayers();
        });

        // N native tile SurfaceViews BELOW the WebView
        for (int i = 0; i < slots.length; i++) {
            // Each surface starts hidden at 2x2 px. It is added before the WebView, and a
            // FrameLayout draws later children on top, so the page stays above every video.
            SurfaceView sv = new SurfaceView(this);
            sv.setVisibility(View.GONE); // page calls rect+play when needed
            root.addView(sv, new FrameLayout.LayoutParams(2, 2));
            slots[i] = new PlayerSlot(this, i, sv);
        }

        web = new WebView(this);
        // transparent, so the surfaces below show through
        web.setBackgroundColor(0x00000000);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets page media start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(false);            // page controls its own width
        s.setTextZoom(100);                     // OS font scale must not shrink the UI
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        int sdk = Build.VERSION.SDK_INT;
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (sdk >= 23) s.setOffscreenPreRaster(true);
        // The false argument keeps the important priority even while the WebView is not visible.
        if (sdk >= 26)
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
                String url = rq.getUrl().toString();
                if (!url.startsWith(ORIGIN)) return null; // let real network calls through
                if (url.startsWith(ORIGIN + "dl.json") && dl != null) {
                    try {
                        return new WebResourceResponse("application/json", "utf-8",
                                new ByteArrayInputStream(dl.listJson().getBytes("UTF-8")));
                    } catch (Exception e) { return null; }
                }
                // Every other app-origin URL is resolved by ApiCache using the current user agent.
                return cache.handle(url, userAgent);
            }
            // Returning true cancels the navigation. A link to any other host therefore leaves the
            // page where it is.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest rq) {
                // keep navigation inside the app origin
                return !rq.getUrl().toString().startsWith(ORIGIN);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                // Logs each console line with its source and line number; returning true stops the
                // default console output.
                Log.w(TAG, m.message() + " @" + m.sourceId() + ":" + m.lineNumber());
                return true;
            }
        });
        // Page scripts reach the Bridge methods marked @JavascriptInterface as window.Native.
        web.addJavascriptInterface(new Bridge(), "Native");
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Loaded only after the bridge is registered, so Native exists from the page's first
        // script.
        web.loadUrl(ORIGIN + "index.html");
        // Sender sets the "state" extra. "start" turns ducking on, and any other value or a
        // missing extra turns it off.
        IntentFilter af = new IntentFilter("com.velleto.play.ADHAN");
        // Registration failures are ignored; onDestroy wraps the matching unregister calls in try
        // as well.
        try { registerReceiver(adhanRx, af); }
        catch (Exception ignored) {}

        IntentFilter kf = new IntentFilter("com.velleto.play.KEY");
        try { registerReceiver(keyRx, kf); }
        catch (Exception ignored) {}
        web.requestFocus();
        // Starts the ticker loop.
        ui.postDelayed(ticker, 500);
    }

    /**
     * Volume a live slot had before ducking, or -1 when there is nothing to restore.
     */
    private final float[] adhanVol = new float[4];

    /**
     * Always runs on the main thread, from the receiver post, the timeout, or adhanDismiss. A
     * repeated "on" changes nothing, while a repeated "off" emits "end" again so the page can
     * clear its state.
     */
    private void onAdhan(boolean on) {
        // Cancels any pending timeout first. It is posted again only when the state actually
        // switches on.
        ui.removeCallbacks(adhanTimeout);
        if (on == adhanOn) {
            if (!on) emit("adhan", "s", "end");
            return;
        }
        adhanOn = on;
        // safety net: if the end broadcast never arrives, undo the duck after five minutes
        if (on) ui.postDelayed(adhanTimeout, 300_000);
        // Set when at least one slot was active; a start with no active slot is not reported to
        // the page.
        boolean acted = false;
        for (int i = 0; i < slots.length; i++) {
            PlayerSlot m = slots[i];
            if (on) {
                adhanPaused[i] = false;
                adhanVol[i] = -1f; // not ducked: a slot started later keeps its own volume
                if (!m.active()) continue;
                acted = true;
                if (m.live) {
                    // Example: a live slot at 0.8 stores 0.8 and drops to 0.1, while one already
                    // at 0.05 stores 0.05 and stays there.
                    adhanVol[i] = m.volume();
                    m.setVolume(Math.min(m.volume(), 0.1f));
                } else if (m.wantsPlay()) {
                    // VOD is paused outright rather than dimmed
                    m.setPlaying(false);
                    adhanPaused[i] = true;
                } else {
                    adhanVol[i] = -1f; // already idle: leave it that way
                }
            } else if (m.active()) {
                acted = true;
                if (m.live) {
                    // Restores the saved volume only if one was stored (v >= 0).
                    float v = adhanVol[i]; if (v >= 0f) m.setVolume(v);
                } else if (adhanPaused[i]) {
                    // it was playing when the adhan came in: pick up where it was
                    m.setPlaying(true);
                }
                adhanPaused[i] = false;
            }
        }
        // "start" is sent only if some slot was touched, and "end" is always sent.
        if (acted || !on) emit("adhan", "s", on ? "start" : "end");
    }

    /** Ends the duck here and asks the home app to stop its adhan. */
    private void adhanDismiss() {
        onAdhan(false);
        try {
            // setPackage limits the broadcast to HOME_PKG. Send failures are ignored, and the
            // local duck has already ended by then.
            Intent b = new Intent(HOME_ADHAN_STOP);
            b.setPackage(HOME_PKG);
            sendBroadcast(b);
        } catch (Exception ignored) {}
    }

    private static final String HOME_PKG = "com.velleto.tvhome";
    private static final String HOME_ADHAN_STOP = "com.velleto.tvhome.ADHAN_STOP";

    private boolean adhanOn = false;
    private final boolean[] adhanPaused = new boolean[4];
    /**
     * Fallback posted for 300,000 ms when ducking starts.
     */
    private final Runnable adhanTimeout = new Runnable() {
        public void run() {
            onAdhan(false);
        }
    };

    private final BroadcastReceiver adhanRx = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            final boolean on = "start".equals(i.getStringExtra("state"));
            // Posted to the ui handler so the slot changes run on the same thread as every other
            // slot change.
            ui.post(() -> onAdhan(on));
        }
    };

    /** A remote button already given as an Android key code; re-dispatched
     *  into our own window as a down/up pair so the normal key handling applies. */
    private final BroadcastReceiver keyRx = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            final int code = i.getIntExtra("code", 0);
            // A missing extra defaults to 0, so codes of 0 or below are dropped.
            if (code <= 0) return;
            ui.post(() -> {
                // Both events share the down time and have repeat count 0, so media keys fire once
                // and OK produces "ok" on the up 40 ms later.
                long now = SystemClock.uptimeMillis();
                dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
                dispatchKeyEvent(new KeyEvent(now, now + 40, KeyEvent.ACTION_UP, code, 0));
            });
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Coming back after onStop kept slot 0 playing: the notification service is stopped and
        // the page is told with keep=1 that slot 0 was never released.
        if (keptAudio) {            // came back while background audio was kept
            keptAudio = false;
            try { stopService(new Intent(this, BgPlayService.class)); } catch (Exception ignored) {}
            stopped = false;
            if (web != null) web.onResume();
            emit("app", "s", "resume", "keep", 1);
            return;
        }
        // stopped starts false, so the very first start sends no resume event.
        if (stopped) {
            stopped = false;
            if (web != null) web.onResume();
            emit("app", "s", "resume");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read by the delayed onPause below and reset by onStart.
        stopped = true;
        // phone layout: keep slot 0 playing in the background for radio or
        // when the background mode is "audio"
        if (phoneUi && !isFinishing() && (radioPlaying || "audio".equals(bgMode()))) {
            PlayerSlot p0 = slots[0];
            if (p0 != null && p0.wantsPlay()) {
                // keep only slot 0, release every other one
                keptAudio = true;
                // Starts at 1 so slot 0 keeps playing.
                for (int i = 1; i < slots.length; i++) slots[i].release();
                try {
                    Intent svc = new Intent(this, BgPlayService.class).putExtra("title", bgTitle);
                    // From API 26 a service started from the background must go through
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= 26)
                        startForegroundService(svc);
                    else
                        startService(svc);
                } catch (Exception e) { Log.w("PLAY", "bg", e); }
                emit("app", "s", "stop", "keep", 1);
                return;
            }
        }
        // no keep -> full teardown
        for (PlayerSlot s : slots) s.release();
        Recorder.get(this).stopShift();
        if (dl != null) dl.setHold(false);
        emit("app", "s", "stop");
        // let the events above reach the page first, and skip the pause if a
        // resume arrived meanwhile
        ui.postDelayed(() -> { if (stopped && web != null) web.onPause(); }, 400);
    }

    @Override
    public void onResume() {
        super.onResume();
        View dv = getWindow().getDecorView();
        // The phone layout uses phoneFullScreen; otherwise the immersive TV flags are applied.
        // Either way they are set again on every resume.
        if (phoneUi) phoneFullScreen();
        else dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (web != null) {
            web.requestFocus();
        }
    }

    /** Background audio was kept when the activity stopped. */
    boolean keptAudio = false;
    boolean inPip = false;

    /** Set by the page while a radio channel is playing. */
    volatile boolean radioPlaying = false;
    /** Title for the background playback notification. */
    String bgTitle = "Madar Play";

    /** Background mode chosen on the page: "pip" by default. */
    public String bgMode() {
        // Stored in the "ui" preferences under "bg" by setBgMode; "pip" is returned when nothing
        // is stored.
        return getSharedPreferences("ui", MODE_PRIVATE).getString("bg", "pip");
    }

    public boolean canPip() {
        // Needs API 26 and the device's picture-in-picture feature.
        return Build.VERSION.SDK_INT >= 26
                && getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Back, Escape and gamepad B all count as back.
     */
    private static boolean isBack(int kc) {
        return kc==KeyEvent.KEYCODE_BACK||kc==KeyEvent.KEYCODE_ESCAPE
                ||kc==KeyEvent.KEYCODE_BUTTON_B;
    }

    /** Remote keys the page gets as a word instead of a key code. */
    private static String mediaKey(int kc) {
        // Returns null for any other key, which lets dispatchKeyEvent go on to its later checks.
        switch (kc) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "playpause";
            case KeyEvent.KEYCODE_MENU: return "menu";
            case KeyEvent.KEYCODE_GUIDE: return "guide";
            case KeyEvent.KEYCODE_LAST_CHANNEL: return "last";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "pause";
            case KeyEvent.KEYCODE_MEDIA_STOP: return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT: return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return "prev";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rew";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "ff";
            case KeyEvent.KEYCODE_INFO: return "info";
            case KeyEvent.KEYCODE_CHANNEL_UP: return "chup";
            case KeyEvent.KEYCODE_CHANNEL_DOWN: return "chdown";
            case KeyEvent.KEYCODE_PROG_RED: return "red";
            case KeyEvent.KEYCODE_PROG_GREEN: return "green";
            case KeyEvent.KEYCODE_PROG_YELLOW: return "yellow";
            case KeyEvent.KEYCODE_PROG_BLUE: return "blue";
            default: return null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode();
        int action = e.getAction();

        // media keys: reported once per press, on the down edge
        String mk = mediaKey(kc);
        if (mk != null) {
            // The down edge with repeat count 0 gives one event per press, however long the key is
            // held.
            if (action == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
                emit("key", "k", mk);
            return true;
        }
        if (isBack(kc)) { // reported on release only
            // A canceled release (for example, interrupted by the system) sends nothing.
            if (action == KeyEvent.ACTION_UP && !e.isCanceled()) emit("key", "k", "back");
            return true;
        }
        if (kc == KeyEvent.KEYCODE_VOICE_ASSIST
                || kc == KeyEvent.KEYCODE_SEARCH
                || kc == KeyEvent.KEYCODE_ASSIST) {
            if (action == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) emit("key", "k", "voice");
            return true;
        }
        // OK: a repeat while held is reported once as "longok", otherwise "ok" on release
        if (kc == KeyEvent.KEYCODE_DPAD_CENTER || kc == KeyEvent.KEYCODE_ENTER || kc == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (action == KeyEvent.ACTION_DOWN) {
                if (e.getRepeatCount() == 0) okLong = false;
                else if (!okLong) { okLong = true; emit("key", "k", "longok"); }
                return true;
            }
            if (action == KeyEvent.ACTION_UP) { if (!okLong && !e.isCanceled()) emit("key", "k", "ok"); okLong = false; }
            return true;
        }
        // Arrows, digits and other keys reach the WebView through the default dispatch.
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onKeyDown(int kc, KeyEvent e) {
        // Back keys are consumed here too, so the default key handling never finishes the
        // activity; the page decides what back does.
        if (isBack(kc)) return true;
        return super.onKeyDown(kc, e);
    }

    @Override
    public boolean onKeyUp(int kc, KeyEvent e) {
        if (isBack(kc)) return true;
        return super.onKeyUp(kc, e);
    }

    @Override
    public void onBackPressed() {
        emit("key", "k", "back");
    }

    /** Sends {t: type, key: value, ...} to the page. */
    public void emit(String type, Object... kv) {
        try {
            JSONObject m = new JSONObject();
            m.put("t", type);
            for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
            emit(m);
        } catch (Exception ignored) {}
    }

    public void emit(JSONObject m) {
        // The && guard drops the message without error until the page defines window.onNative;
        // JSON text is a valid JavaScript object literal.
        final String js = "window.onNative&&window.onNative(" + m.toString() + ")";
        // Can be called from any thread, since the script always runs on the main thread. web is
        // read at run time, so after onDestroy clears it the post does nothing.
        ui.post(() -> {
            WebView w = web;
            if (w != null) w.evaluateJavascript(js, null);
        });
    }

    /**
     * Written by setPhone from the bridge thread, hence volatile.
     */
    volatile boolean phoneUi = false;
    /** Set by the page while the phone layout shows video in landscape. */
    volatile boolean phoneVideo = false;

    /** Full screen for the phone layout; reports the display cutout's safe
     *  insets (in dp) to the page as an "insets" event. */
    public void phoneFullScreen() {
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int sdk = Build.VERSION.SDK_INT;
        // From API 28, short-edges mode lets the window extend into the cutout area.
        if (sdk >= 28) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        View dv = w.getDecorView();
        dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        if (sdk >= 28) {
            // Posted so the insets are read after the new flags take effect. Pixels are divided by
            // density: a 96 px top inset at density 3.0 becomes 32 dp. Without a cutout, all four
            // values are 0.
            dv.post(() -> {
                try {
                    WindowInsets in = dv.getRootWindowInsets();
                    DisplayCutout c = in == null ? null
                            : in.getDisplayCutout();
                    float dp = getResources().getDisplayMetrics().density;
                    int top = 0, bottom = 0, left = 0, right = 0;
                    if (c != null) {
                        top = Math.round(c.getSafeInsetTop() / dp);
                        bottom = Math.round(c.getSafeInsetBottom() / dp);
                        left = Math.round(c.getSafeInsetLeft() / dp);
                        right = Math.round(c.getSafeInsetRight() / dp);
                    }
                    emit("insets", "top", top, "b", bottom, "l", left, "r", right);
                } catch (Exception ignored) {}
            });
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture only happens for phone-layout landscape video with the "pip" mode, on
        // a device that supports it, and only while slot 0 is active.
        if (phoneUi && phoneVideo && "pip".equals(bgMode()) && canPip()) {
            PlayerSlot p0 = slots[0];
            if (p0 != null && p0.active()) {
                try {
                    enterPictureInPictureMode(pipParams());
                } catch (Exception e) { Log.w("PLAY", "pip", e); }
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration cfg) {
        super.onPictureInPictureModeChanged(inPip, cfg);
        // The players are laid out again because the window size changes on entering and leaving
        // PiP; the page gets on=1 or 0.
        this.inPip = inPip;
        relayoutPlayers();
        emit("pip", "on", inPip ? 1 : 0);
    }

    /** PiP window shaped like slot 0's video, clamped to the allowed ratios. */
    public PictureInPictureParams pipParams() {
        PlayerSlot p0 = slots[0];
        // Uses the stored width times the pixel aspect ratio, and 16:9 when the size is unknown.
        // Example: 720x576 with par 1.422 gives 1024:576, about 1.78.
        int w = (p0 != null && p0.vw > 0) ? Math.round(p0.vw * p0.par) : 16;
        int h = (p0 != null && p0.vh > 0) ? p0.vh : 9;
        float ratio = (float) w / h;
        // Ratios above 2.3 become 23:10 and those below 0.45 become 9:20, keeping the request
        // inside the range the system accepts.
        if (ratio > 2.3f) { w = 23; h = 10; }
        else if (ratio < 0.45f) { w = 9; h = 20; }
        return new PictureInPictureParams.Builder().setAspectRatio(new Rational(w, h)).build();
    }

    public void updatePip() {
        // Pushes new params only while in PiP, so the window follows slot 0's current shape.
        if (Build.VERSION.SDK_INT >= 26 && inPip) {
            try { setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
        }
    }

    public void relayoutPlayers() {
        // Posted so it can be called from the layout listener and PiP callbacks alike; inactive
        // slots are skipped.
        ui.post(() -> {
            for (PlayerSlot s : slots) {
                if (s != null && s.active()) s.layout();
            }
        });
    }

    @Override
    public void onActivityResult(int rc, int result, Intent data) {
        super.onActivityResult(rc, result, data);
        // Activity results are handled entirely by NiceUi.
        NiceUi.onResult(rc, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] p, int[] g) {
        super.onRequestPermissionsResult(rc, p, g);
        if (rc == REQ_CAM) {
            // A denied or empty result sends an empty "qr" text to the page.
            if (g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) openScanner();
            else emit("qr", "text", "");
            return;
        }
        NiceUi.onPermission(this, rc, g);
    }

    // ---- in-page QR scanner ------------------------------------------------
    // A second WebView in a full-screen dialog loads scan.html, which reports
    // back through the "Scan" interface.
    private Dialog scanBox;

    private void openScanner() {
        // Only one scanner at a time; scanBox is non-null while its dialog exists.
        if (scanBox != null) return;
        // From API 23 the camera needs a runtime grant; without it the request goes out and this
        // call ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_CAM);
            return; // reopened from onRequestPermissionsResult once granted
        }
        final WebView scanView = new WebView(this); // separate from the main 'web'
        WebSettings s = scanView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // reach the camera without a tap
        scanView.setBackgroundColor(0xFF000000);
        scanView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest rq) {
                String u = rq.getUrl().toString();
                // Only the scanner origin is served from ApiCache; every other URL loads normally.
                return u.startsWith(SCAN_ORIGIN) ? cache.handle(u, userAgent) : null;
            }
        });
        // the page asks for the camera through getUserMedia; grant video capture
        scanView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Whatever the page asks for, only video capture is granted, on the main thread;
                // if granting throws, the request is denied.
                ui.post(() -> { try { req.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE }); } catch (Exception e) { try { req.deny(); } catch (Exception z) {} } });
            }
        });
        scanView.addJavascriptInterface(new ScanOut(), "Scan");
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setContentView(scanView);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            // Runs for closeScanner and for a back press alike, so either way the next scanQr
            // builds a fresh dialog.
            public void onDismiss(DialogInterface x) {
                scanBox = null;
                // free the scanner WebView shortly after the dialog is gone
                ui.postDelayed(() -> { try { scanView.loadUrl("about:blank");
                    scanView.destroy(); } catch (Exception ignored) {} }, 200);
            }
        });
        scanBox = d;
        // If show fails, the field is cleared so a later attempt can try again, and the page is
        // never loaded.
        try { d.show(); } catch (Exception e) { scanBox = null; return; }
        scanView.loadUrl(SCAN_ORIGIN + "scan.html"); // AFTER show + interface
    }

    private void closeScanner() {
        // The field is cleared before dismiss, so a repeat call returns at this guard.
        if (scanBox == null) return;
        Dialog d = scanBox;
        scanBox = null;
        try { d.dismiss(); } catch (Exception ignored) {}
    }

    /**
     * Exposed to the scanner page as "Scan"; both methods post to the ui handler because they are
     * called off the main thread.
     */
    public class ScanOut {
        private ScanOut() {}

        @JavascriptInterface
        public void found(String text) {
            // Close FIRST so no further scan can fire, then hand back the result.
            ui.post(() -> { closeScanner(); emit("qr", "text", text); });
        }
        @JavascriptInterface
        public void close() { ui.post(() -> closeScanner()); }
    }

    private void takeIntent(Intent i) {
        // Turns the "open" extra and an optional "q" into JSON; open="search" with q="news" gives
        // {"open":"search","q":"news"}. A missing or empty "open" leaves any earlier pending
        // request in place.
        if (i == null) return;
        String o = i.getStringExtra("open");
        if (o != null && o.length() != 0) {
            try {
                JSONObject m = new JSONObject();
                m.put("open", o);
                if (i.getStringExtra("q") != null) m.put("q", i.getStringExtra("q"));
                pendingOpen = m.toString();
            } catch (Exception ignored) {}
            i.removeExtra("open"); // one delivery is enough
        }
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // The "open" event carries no data; the page pulls the request with takeOpen.
        takeIntent(i);
        // warm app: tell the page right away so it can act without a restart
        if (pendingOpen.length() > 0) emit("open");
    }

    @Override
    public void onDestroy() {
        // The background service goes first, then the listeners, receivers and ticker, and only
        // then the players and the WebView, so no tick or broadcast reaches a released slot.
        try { // the background service is stopped along with the activity
            stopService(new Intent(this, BgPlayService.class)); } catch (Exception ignored) {}
        // The listeners are cleared so later download and recording changes are no longer sent
        // through this instance's emit.
        if (inst == this) { inst = null; dl.listener = null; Recorder.get(this).listener = null; }
        try { unregisterReceiver(adhanRx); } catch (Exception ignored) {}
        try { unregisterReceiver(keyRx); } catch (Exception ignored) {}
        ui.removeCallbacks(ticker);
        for (PlayerSlot s : slots) s.release();
        // Clearing web makes any emit still queued do nothing.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /** Native text input box; the result comes back to the page as an "input" event. */
    public void showInput(final String id, final String title, final String cur,
                          final boolean masked, final boolean numeric) {
        // input box colours
        NiceUi.acc = 0xFF2F7BFF;
        // Colours are fixed ARGB values set on NiceUi before each box is shown.
        NiceUi.panel = 0xF50A1630;
        NiceUi.txt = 0xFFFFFFFF;
        NiceUi.onAcc = 0xFFFFFFFF;
        // A title that contains either of two fixed words or "http" is treated as a URL field.
        boolean url = title != null && (title.contains("\u0627\u0644\u0633\u064a\u0631\u0641\u0631")
                || title.contains("\u0631\u0627\u0628\u0637") || title.contains("http"));
        // Mode: masked gives 1, numeric 2, URL-like 3 and anything else 0; masked wins when both
        // flags are set.
        NiceUi.input(this, title, cur,
                masked ? 1 : numeric ? 2 : url ? 3 : 0, "\u062a\u0645",
                new NiceUi.Done() {
                    // The id is echoed so the page knows which field the text belongs to.
                    public void text(String v) { emit("input", "id", id, "v", v); }
                }, new Runnable() {
                    // dismissing the box hands focus back to the page
                    public void run() { if (web != null) web.requestFocus(); }
                }, false);
    }

    PlayerSlot slot(int i) {
        // An out-of-range id returns null, so bridge calls with a bad id do nothing.
        return (i < 0 || i >= slots.length) ? null : slots[i];
    }

    public void startVoice() {
        // Dialog dictation; the final text reaches the page as a "voice" event.
        NiceUi.voice(this, new NiceUi.Done() {
            public void text(String v) { emit("voice", "text", v); }
        }, null);
    }

    /** Dictation with live partial results; falls back to startVoice(). */
    public void startVoiceInline() {
        // Partial text, the final text (flagged inline) and state changes each reach the page as
        // "voice" events; if listening could not start, the dialog version is used instead.
        boolean started = NiceUi.listenInline(this, new NiceUi.Live() {
            public void done(String v) { emit("voice", "text", v, "inline", Boolean.TRUE); }
            public void partial(String v) { emit("voice", "text", v, "partial", Boolean.TRUE); }
            public void state(String st) { emit("voice", "state", st); }
        });
        if (!started) startVoice();
    }

    public void stopBackground() {
        // Clearing keptAudio makes the next onStart follow the plain resume path; the page is
        // paused after "bgstop" is queued.
        ui.post(() -> {
            keptAudio = false;
            for (PlayerSlot s : slots) s.release();
            if (dl != null) dl.setHold(false);
            emit("bgstop");
            if (web != null) web.onPause();
        });
    }

    // ---- bridge called by JS in the page -----------------------------------
    public class Bridge {
        @JavascriptInterface
        public String dlList() {
            return dl.listJson();
        }

        @JavascriptInterface
        public int crashCount() {
            return Crash.count();
        }

        @JavascriptInterface
        public void dlSetSched(boolean enabled, int from, int to) {
            dl.setSched(enabled, from, to);
        }

        @JavascriptInterface
        public String libList(String cat) {
            return dl.libList(cat).toString();
        }

        @JavascriptInterface
        public void dlBatch(String group, String json, boolean zm) {
            try {
                // Malformed JSON is dropped without a reply.
                dl.batch(group, new JSONArray(json), zm);
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public String dlAdd(String json) {
            try {
                // Fills in the current user agent unless the item already has one; unparsable
                // input returns "bad".
                JSONObject o = new JSONObject(json);
                if (!o.has("ua")) o.put("ua", userAgent);
                return dl.add(o);
            } catch (Exception e) {
                return "bad";
            }
        }

        @JavascriptInterface
        public String dlPath(String cat) {
            return dl.localPath(cat);
        }

        @JavascriptInterface
        public void dlPause(String id) {
            dl.pause(id);
        }

        @JavascriptInterface
        public void dlResume(String id) {
            dl.resume(id);
        }

        @JavascriptInterface
        public void dlRemove(String id, boolean and_file) {
            dl.remove(id, and_file);
        }

        @JavascriptInterface
        public String dlSched() {
            return dl.schedJson();
        }

        @JavascriptInterface
        public String dlStorage() {
            return dl.storageAll().toString();
        }

        /** Looks for TVs on the local network (port 8765) off the main thread. */
        @JavascriptInterface
        public void findTvs() {
            // A new thread keeps the blocking network scan off the bridge thread; the result comes
            // back as a "tvs" event with this device's address.
            new Thread(() -> emit("tvs", "list", Lan.find(8765), "me", Lan.myIp())).start();
        }

        // Off the main thread, answered by id.
        @JavascriptInterface
        public void lanPost(String id, String url, String body) {
            // The id is echoed with the reply text so the page can match it to its request.
            new Thread(() -> emit("lan", "id", id, "text", Lan.post(url, body))).start();
        }

        @JavascriptInterface
        public void scanQr() {
            ui.post(() -> openScanner());
        }

        @JavascriptInterface
        public void toast(String s) {
            ui.post(() -> Toast.makeText(MainActivity.this, s, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void clearCache() {
            // The asset cache is cleared on the bridge thread, and the WebView's own cache is
            // cleared on the main thread.
            cache.clear();
            ui.post(() -> {
                if (web != null) web.clearCache(true);
            });
        }

        /** Errors reported by the page go to the crash log, capped at 3000 chars. */
        @JavascriptInterface
        public void logError(String s) {
            // A null message is stored as an empty string.
            if (s == null) s = ""; else if (s.length() > 3000) s = s.substring(0, 3000);
            Crash.write("PAGE", s);
        }

        @JavascriptInterface
        public String crashLog() {
            return Crash.read();
        }

        @JavascriptInterface
        public void crashClear() {
            Crash.clear();
        }

        // ---- timeshift recorder --------------------------------------------

        @JavascriptInterface
        public double tsBytes() {
            return Recorder.shiftBytes();
        }

        @JavascriptInterface
        public void tsStop() {
            // Ends the same timeshift recording that onStop ends on teardown.
            Recorder.get(MainActivity.this).stopShift();
        }

        @JavascriptInterface
        public String recAdd(String json) {
            try {
                JSONObject o = new JSONObject(json);
                // The same user-agent default as dlAdd, for recordings.
                if (!o.has("ua")) o.put("ua", userAgent);
                return Recorder.get(MainActivity.this).add(o);
            } catch (Exception e) {
                return "bad";
            }
        }

        @JavascriptInterface
        public String recList() {
            return Recorder.get(MainActivity.this).listJson();
        }

        @JavascriptInterface
        public void recRemove(String id, boolean and_file) {
            Recorder.get(MainActivity.this).remove(id, and_file);
        }

        @JavascriptInterface
        public void recCancel(String id) {
            Recorder.get(MainActivity.this).cancel(id);
        }

        @JavascriptInterface
        public String tsStart(String url) {
            // Returns the recorder's result string for the stream URL.
            return Recorder.get(MainActivity.this).startShift(url, userAgent);
        }

        @JavascriptInterface
        public boolean netUp() {
            // Reports online when the service is missing or the query throws, and offline only
            // when there is no active network or it is not connected.
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (cm == null) return true;
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.isConnected();
            } catch (Throwable e) { return true; }
        }

        @JavascriptInterface
        public void exit() {
            ui.post(() -> {
                // Releases every player before finishing, on the main thread.
                for (PlayerSlot s : slots) s.release();
                finish();
            });
        }

        /** App version, device model and Android version for reports. */
        @JavascriptInterface
        public String info() {
            // Any failure, such as a missing package entry, returns "{}".
            try {
                JSONObject o = new JSONObject();
                o.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                o.put("model", Build.MODEL);
                o.put("android", Build.VERSION.RELEASE);
                o.put("sdk", Build.VERSION.SDK_INT);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }

        /** "tv" for a TV UI mode or a leanback / touchless device, else "phone". */
        @JavascriptInterface
        public String deviceType() {
            // Checked in order: a television UI mode means "tv", a touchscreen without leanback
            // means "phone", every other device means "tv", and an exception falls back to
            // "phone".
            try {
                UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
                if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) return "tv";
                PackageManager pm = getPackageManager();
                if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                        && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) return "phone";
                return "tv";
            } catch (Exception ignored) {}
            return "phone";
        }

        @JavascriptInterface
        public boolean adhanActive() {
            return adhanOn;
        }

        @JavascriptInterface
        public void adhanDismiss() {
            // Runs the activity's dismiss on the main thread, which ends the duck and sends the
            // stop broadcast.
            ui.post(() -> MainActivity.this.adhanDismiss());
        }

        @JavascriptInterface
        public void fit(int id, String mode) {
            ui.post(() -> {
                PlayerSlot s = slot(id);
                if (s != null) s.setFit(mode);
            });
        }

        @JavascriptInterface
        public void bgTitle(String title) {
            // An empty or null title restores the default notification title.
            bgTitle = (title == null || title.length() == 0) ? "Madar Play" : title;
        }

        @JavascriptInterface
        public void orient(String m) {
            // "landscape" locks to sensor landscape, sets phoneVideo so leaving the app can enter
            // PiP, and keeps the screen on; any other value frees the orientation and clears
            // those.
            ui.post(() -> {
                boolean land = "landscape".equals(m);
                phoneVideo = land;
                setRequestedOrientation(land ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                Window w = getWindow(); w.getDecorView();
                if (land) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                phoneFullScreen();
            });
        }

        @JavascriptInterface
        public boolean pipOk() {
            return canPip();
        }

        @JavascriptInterface
        public void setBgMode(String mode) {
            // Read back by bgMode in onStop and onUserLeaveHint.
            getSharedPreferences("ui", MODE_PRIVATE).edit().putString("bg", mode).apply();
        }

        @JavascriptInterface
        public void setLang(String l) {
            // NiceUi switches to English only for "en"; the choice is also stored under "lang".
            NiceUi.en = "en".equals(l);
            getSharedPreferences("ui", MODE_PRIVATE).edit().putString("lang", l).apply();
        }

        @JavascriptInterface
        public void input(String id, String title, String value, boolean password, boolean number) {
            ui.post(() -> showInput(id, title, value, password, number));
        }

        // Spoken search; the text lands in the page as a 'voice' event.
        @JavascriptInterface
        public void voice() {
            ui.post(() -> MainActivity.this.startVoice());
        }

        @JavascriptInterface
        public void voiceStop() {
            ui.post(() -> NiceUi.stopListening());
        }

        @JavascriptInterface
        public void voiceInline() {
            ui.post(() -> MainActivity.this.startVoiceInline());
        }

        @JavascriptInterface
        public void setUserAgent(String ua) {
            // Blank values are ignored; the trimmed agent is used from the next request on and
            // saved through RemoteService.
            if (ua != null && ua.trim().length() > 0) {
                userAgent = ua.trim();
                RemoteService.saveUa(MainActivity.this, userAgent);
            }
        }

        @JavascriptInterface
        public void setAcc(String json) {
            RemoteService.saveAccount(MainActivity.this, json);
        }

        @JavascriptInterface
        public void setPhone(boolean on) {
            // phoneUi is set at once so onStop and onResume see it; phone mode frees the
            // orientation and resizes for the keyboard, while TV mode locks to landscape with no
            // resize.
            phoneUi = on;
            ui.post(() -> {
                setRequestedOrientation(on
                        ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                getWindow().setSoftInputMode(on
                        ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                        : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                if (on) phoneFullScreen();
            });
        }

        @JavascriptInterface
        public void radioOn(boolean on) { radioPlaying = on; }

        @JavascriptInterface
        public String syncGet() {
            return SyncStore.read(MainActivity.this).toString();
        }

        @JavascriptInterface
        public String syncMerge(String json) {
            // Unparsable input leaves the store unchanged and returns its current contents.
            try {
                return SyncStore.merge(MainActivity.this, new JSONObject(json)).toString();
            } catch (Exception e) {
                return syncGet();
            }
        }

        /** Hands the pending "open" request to the page once. */
        @JavascriptInterface
        public String takeOpen() {
            // Read-and-clear: a second call returns "" until another intent arrives.
            String o = pendingOpen;
            pendingOpen = "";
            return o;
        }

        @JavascriptInterface
        public String tracks(int id) {
            PlayerSlot s = slot(id);
            // Returns the slot's published track list, or "{}" for an invalid id.
            return s == null ? "{}" : s.tracksJson;
        }

        @JavascriptInterface
        public void play(final int id, final String url, final String opts) {
            ui.post(() -> {
                PlayerSlot s = slot(id);
                // Every play call carries the current user agent.
                if (s != null) s.play(url, opts, userAgent);
            });
        }

        @JavascriptInterface
        public void preload(final int id, final String url) {
            ui.post(() -> {
                PlayerSlot s = slot(id);
                if (s != null) s.preload(url, userAgent);
            });
        }

        @JavascriptInterface
        public void pause(final int id) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.setPlaying(false); });
        }

        @JavascriptInterface
        public void resume(final int id) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.setPlaying(true); });
        }

        @JavascriptInterface
        public void toggle(final int id) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.toggle(); });
        }

        @JavascriptInterface
        public void rect(final int id, final float x, final float y, final float w, final float h) {
            // Coordinates go to the slot unchanged; the page uses this to place and size a video
            // under its layout.
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.setRect(x, y, w, h); });
        }

        @JavascriptInterface
        public void seek(final int id, final double ms) {
            // JavaScript numbers arrive as doubles; the cast drops any fraction, so 1500.7 becomes
            // 1500 ms.
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.seekTo((long) ms); });
        }

        @JavascriptInterface
        public void seekBy(final int id, final double ms) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.seekBy((long) ms); });
        }

        @JavascriptInterface
        public void selectTrack(final int id, final String type, final int group, final int track) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.selectTrack(type, group, track); });
        }

        @JavascriptInterface
        public void stop(final int id) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.release(); });
        }

        @JavascriptInterface
        public void stopAll() {
            ui.post(() -> { for (PlayerSlot s : slots) s.release(); });
        }

        @JavascriptInterface
        public void unpreload(final int id) {
            // Drops the slot's preloaded spare player.
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.dropSpare(); });
        }

        @JavascriptInterface
        public void volume(final int id, final float v) {
            ui.post(() -> { PlayerSlot s = slot(id); if (s != null) s.setVolume(v); });
        }

        @JavascriptInterface
        public String state(int id) {
            PlayerSlot s = slot(id);
            // Returns the slot's published state, or "{}" for an invalid id.
            return s == null ? "{}" : s.stateJson;
        }
    }
}
