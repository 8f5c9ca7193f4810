package com.velleto.play;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start: Robolectric is this app's Android host here. Launches MainActivity as the launcher
 * does and prints the page its own WebViewClient serves and the events the activity sent it.
 * Run: mvn -q test -Dtest=Launch
 */
public class Launch extends Harness {
    @Test
    public void start() throws Exception {
        launch(null);
        String url = shadowOf(act.web).getLastLoadedUrl();
        WebResourceResponse r = request(url);
        System.out.println("loaded " + url + " -> " + r.getStatusCode() + " " + r.getMimeType());
        System.out.println(body(r));
        System.out.println("icon R.drawable.ic_launcher: " + act.getResources().getDrawable(R.drawable.ic_launcher, null));
        System.out.println("font assets/f_ui.ttf: " + act.getAssets().open("f_ui.ttf").available() + " bytes");
        await(() -> false, 1200);
        for (JSONObject m : Page.events) System.out.println("event " + m);
    }
}
