/*
 * Robolectric tests of MainActivity. Each test launches the activity and drives it through the nat
 * object, broadcasts, key events or shadows. It then checks the events sent back to the page or
 * the activity's state. Together they cover the view layout at launch, remote key mapping, adhan
 * ducking and restoring, the phone layout, the input dialog, the three voice paths, QR scanning
 * with camera permission, the crash log, settings and device queries, and the open request carried
 * by an intent.
 */
package com.velleto.play;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The activity's own jobs: launch, keys, adhan, phone layout, input, voice, QR, crash log, settings, open. */
public class AppTest extends Harness {

    @Test
    public void launchShowsThePageOverFourSurfaces() throws Exception {
        launch(null);
        // The WebView loads index.html from the local origin, and the root holds four SurfaceViews
        // beside it.
        assertEquals("http://app.local/index.html", shadowOf(act.web).getLastLoadedUrl());
        int surfaces = 0;
        for (int i = 0; i < act.root.getChildCount(); i++) if (act.root.getChildAt(i) instanceof SurfaceView) surfaces++;
        assertEquals(4, surfaces);
        assertTrue(body(request("http://app.local/index.html")).contains("onNative"));
        // In a fresh launch, dl.json answers with an empty JSON array.
        assertEquals("[]", body(request("http://app.local/dl.json")));
        // Both the download queue and the recorder have a listener attached once the activity is
        // up.
        assertNotNull(act.dl.listener);
        assertNotNull(Recorder.get(act).listener);
        // Another host is not answered locally: the request yields null.
        assertNull(request("http://example.com/x.png"));
    }

    @Test
    public void remoteKeysReachThePage() throws Exception {
        launch(null);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
        key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
        // A held ENTER (a down with repeat 0, a down with repeat 1, then an up) yields one longok
        // and no ok.
        act.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
        act.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1));
        act.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0));
        key(KeyEvent.KEYCODE_BACK, 0);
        // BACK maps to back and SEARCH to voice.
        key(KeyEvent.KEYCODE_SEARCH, 0);
        // A KEY broadcast carrying a key code is handled like a pressed key, so CHANNEL_UP becomes
        // chup.
        act.sendBroadcast(new Intent("com.velleto.play.KEY").putExtra("code", KeyEvent.KEYCODE_CHANNEL_UP));
        idle();
        ArrayList<String> keys = new ArrayList<>();
        for (JSONObject m : events("key")) keys.add(m.getString("k"));
        // Compared as a list, so both the mapping and the dispatch order are checked.
        assertEquals(Arrays.asList("playpause", "ok", "longok", "back", "voice", "chup"), keys);
    }

    /**
     * One press: a down with the given repeat count, followed by an up.
     */
    private void key(int code, int repeat) {
        act.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
        act.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
    }

    @Test
    public void adhanDucksLivePausesVodAndRestores() throws Exception {
        launch(null);
        // Slot 0 plays live at its default volume, slot 1 plays a 30-length wav at volume 1, and
        // slot 2 plays live muted.
        String live = live("/live.ts");
        nat.play(0, live, "{\"live\":true}");
        nat.play(1, file("/a.wav", wav(30)), "{\"volume\":1}");
        nat.play(2, live, "{\"live\":true,\"volume\":0}");
        idle();
        // The start broadcast begins the adhan while all three slots play.
        act.sendBroadcast(new Intent("com.velleto.play.ADHAN").putExtra("state", "start"));
        idle();
        // a channel started during the adhan
        nat.play(3, live, "{\"live\":true,\"volume\":0.6}");
        idle();
        assertTrue(nat.adhanActive());
        assertEquals("start", event("adhan", 0).getString("s"));
        // The live slot is ducked to 0.1, and the non-live slot is paused rather than ducked.
        assertEquals(0.1f, act.slots[0].volume(), 0.001);
        assertFalse(act.slots[1].wantsPlay());

        // Dismissing from the page ends the adhan and sends an end event.
        nat.adhanDismiss();
        idle();
        assertFalse(nat.adhanActive());
        assertEquals("end", event("adhan", 0).getString("s"));
        // On restore, slot 0 is back at 1 and slot 1 wants to play again. Muted slot 2 stays at 0,
        // and slot 3 gets the 0.6 it asked for.
        assertEquals(1f, act.slots[0].volume(), 0.001);
        assertTrue(act.slots[1].wantsPlay());
        assertEquals(0f, act.slots[2].volume(), 0.001);
        assertEquals(0.6f, act.slots[3].volume(), 0.001);
        // Ending also broadcasts ADHAN_STOP with its target package set, so only that package
        // receives it.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.velleto.tvhome.ADHAN_STOP".equals(i.getAction())).findFirst().get();
        assertEquals("com.velleto.tvhome", stop.getPackage());
    }

    @Test
    public void phoneLayoutReportsInsetsAndRotates() throws Exception {
        launch(null);
        // Phone mode lets the user rotate freely and reports the insets to the page.
        nat.setPhone(true);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, act.getRequestedOrientation());
        JSONObject in = event("insets", 1000);
        assertNotNull(in);
        assertEquals(0, in.getInt("top"));
        // Asking for landscape locks to sensor landscape and sets phoneVideo.
        nat.orient("landscape");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.getRequestedOrientation());
        assertTrue(act.phoneVideo);
    }

    @Test
    public void inputDialogAnswersWithAnInputEvent() throws Exception {
        launch(null);
        // The dialog opens with the given initial value in its EditText.
        nat.input("user", "اسم المستخدم", "ab", false, false);
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText et = find(d.getWindow().getDecorView(), EditText.class, null);
        assertEquals("ab", et.getText().toString());
        et.setText("abc");
        // Clicking the confirm button sends an input event with the id and the edited text, then
        // dismisses the dialog.
        find(d.getWindow().getDecorView(), TextView.class, "تم").performClick();
        idle();
        JSONObject m = event("input", 0);
        assertEquals("user", m.getString("id"));
        assertEquals("abc", m.getString("v"));
        assertFalse(d.isShowing());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void voiceInlineThenDialogThenSystemScreen() throws Exception {
        launch(null);
        // no recognizer yet: voice falls back to the system speech screen
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new android.content.pm.ResolveInfo() {{
                    activityInfo = new ActivityInfo(); activityInfo.packageName = "g"; activityInfo.name = "g.Speech"; }});
        nat.voice();
        idle();
        Intent screen = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, screen.getAction());
        // The RESULT_OK reply's EXTRA_RESULTS string comes back as the voice event's text.
        shadowOf(act).receiveResult(screen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("أفلام"))));
        idle();
        assertEquals("أفلام", event("voice", 0).getString("text"));

        // a recognizer and the microphone: inline dictation with partial results
        ComponentName svc = new ComponentName("g", "g.Recognizer");
        // With a RecognitionService registered and RECORD_AUDIO granted, voiceInline() uses the
        // in-app SpeechRecognizer.
        shadowOf(act.getPackageManager()).addServiceIfNotPresent(svc);
        shadowOf(act.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        nat.voiceInline();
        idle();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(words("مسل"));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(words("مسلسلات"));
        idle();
        // Partial results reach the page as voice events flagged partial before the final one.
        assertTrue(events("voice").stream().anyMatch(m -> m.optBoolean("partial") && "مسل".equals(m.optString("text"))));
        JSONObject done = event("voice", 0);
        assertEquals("مسلسلات", done.getString("text"));
        // The final event is marked inline.
        assertTrue(done.getBoolean("inline"));

        // the listening dialog, in English, stopped from the page
        nat.setLang("en");
        nat.voice();
        idle();
        nat.setLang("ar");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent ask = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("en-US", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // voiceStop() from the page closes the listening dialog.
        nat.voiceStop();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Bundle words(String w) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(w)));
        return b;
    }

    @Test
    public void qrScannerAsksForTheCameraAndHandsBackTheCode() throws Exception {
        launch(null);
        nat.scanQr();
        idle();
        // A denied camera result answers the page at once with an empty qr text.
        act.onRequestPermissionsResult(7311, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("", event("qr", 0).getString("text"));

        // With the camera granted, a dialog opens a WebView on scan.html from the scan origin, and
        // the local handler serves that page.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        nat.scanQr();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        WebView scan = find(d.getWindow().getDecorView(), WebView.class, null);
        assertEquals("https://scan.app.local/scan.html", shadowOf(scan).getLastLoadedUrl());
        assertTrue(body(request(scan, "https://scan.app.local/scan.html")).contains("Scan.found"));
        // The scan WebView exposes an object named Scan. Calling found on it, as the page would,
        // hands the code back as a qr event and closes the dialog.
        MainActivity.ScanOut out = (MainActivity.ScanOut) shadowOf(scan).getJavascriptInterface("Scan");
        out.found("http://host:8080/get.php?username=u&password=p");
        idle();
        assertEquals("http://host:8080/get.php?username=u&password=p", event("qr", 0).getString("text"));
        assertFalse(d.isShowing());
    }

    @Test
    public void crashLogKeepsPageErrorsAndCrashes() throws Exception {
        launch(null);
        nat.crashClear();
        // Page errors are stored under PAGE, and a 5000-character message is cut to no more than
        // 3000 characters.
        nat.logError("boom at line 3");
        char[] big = new char[5000];
        Arrays.fill(big, 'x');
        nat.logError(new String(big));
        assertEquals(2, nat.crashCount());
        assertTrue(nat.crashLog().contains("PAGE\nboom at line 3"));
        assertFalse(nat.crashLog().contains(new String(big, 0, 3001)));

        // An uncaught exception on a plain thread goes through the default handler and adds a
        // third entry, under CRASH.
        Thread t = new Thread(() -> { throw new IllegalStateException("worker died"); });
        t.start();
        t.join();
        assertEquals(3, nat.crashCount());
        assertTrue(nat.crashLog().contains("CRASH"));
        assertTrue(nat.crashLog().contains("worker died"));
        // Clearing empties both the count and the text.
        nat.crashClear();
        assertEquals(0, nat.crashCount());
        assertEquals("", nat.crashLog());
    }

    @Test
    public void settingsAndDevice() throws Exception {
        launch(null);
        // The User-Agent is trimmed and stored as "ua" in the "remote" preferences.
        nat.setUserAgent(" MyUA ");
        assertEquals("MyUA", act.userAgent);
        assertEquals("MyUA", act.getSharedPreferences("remote", 0).getString("ua", ""));
        nat.setAcc("{\"host\":\"http://h\",\"user\":\"u\",\"pass\":\"p\"}");
        assertTrue(act.getSharedPreferences("remote", 0).getString("acc", "").contains("http://h"));
        // setLang switches NiceUi.en on for "en" and off for "ar".
        nat.setLang("en");
        assertTrue(NiceUi.en);
        nat.setLang("ar");
        assertFalse(NiceUi.en);
        assertEquals("1.0", new JSONObject(nat.info()).getString("version"));
        // A touchscreen alone gives phone, and adding leanback gives tv, so leanback decides
        // first.
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        assertEquals("phone", nat.deviceType());
        shadowOf(act.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals("tv", nat.deviceType());
        assertTrue(nat.netUp());
        nat.toast("مرحبا");
        idle();
        assertEquals("مرحبا", ShadowToast.getTextOfLatestToast());

        // clearCache deletes the files in cache/api and also clears the WebView's own cache.
        File api = new File(act.getCacheDir(), "api");
        api.mkdirs();
        assertTrue(new File(api, "x").createNewFile());
        nat.clearCache();
        idle();
        assertFalse(new File(api, "x").exists());
        assertTrue(shadowOf(act.web).wasClearCacheCalled());
        // exit() finishes the activity.
        nat.exit();
        idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void openRequestFromTheIntent() throws Exception {
        // The launching intent's open and q extras come back as JSON from takeOpen(). That value
        // is consumed, so the next call returns "".
        launch(new Intent(Intent.ACTION_MAIN).putExtra("open", "search").putExtra("q", "news"));
        JSONObject o = new JSONObject(nat.takeOpen());
        assertEquals("search", o.getString("open"));
        assertEquals("news", o.getString("q"));
        assertEquals("", nat.takeOpen());

        // A new intent to the running activity also sends an open event to the page, and
        // takeOpen() returns its payload.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("open", "downloads"));
        idle();
        assertNotNull(event("open", 0));
        assertEquals("downloads", new JSONObject(nat.takeOpen()).getString("open"));
    }
}
