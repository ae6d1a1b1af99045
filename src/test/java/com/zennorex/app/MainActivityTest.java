package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class MainActivityTest extends Host {
    @Test public void loadsThePageFromAssetsAndSendsOtherHostsOut() {
        MainActivity a = launch();
        assertEquals("https://app.local/index.html", shadowOf(a.wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        // The root path and index.html both resolve to the same page, each carrying the
        // cross-origin opener and embedder policy headers.
        for (String url : new String[] {"https://app.local/index.html", "https://app.local/"}) {
            WebResourceResponse r = client.shouldInterceptRequest(a.wv, Start.get(url, Collections.emptyMap()));
            assertEquals("text/html", r.getMimeType());
            assertEquals("same-origin", r.getResponseHeaders().get("Cross-Origin-Opener-Policy"));
            assertEquals("credentialless", r.getResponseHeaders().get("Cross-Origin-Embedder-Policy"));
            // The \A delimiter makes next() return the whole stream; the check looks for a
            // function that the page defines.
            assertTrue(new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next().contains("function nav(name)"));
        }
        // A null response means the WebView fetches other hosts by itself.
        assertNull(client.shouldInterceptRequest(a.wv, Start.get("https://example.org/a.js", Collections.emptyMap())));
        // Navigation within app.local stays in the WebView; another host is refused there and
        // opened with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(a.wv, Start.get("https://app.local/index.html", null)));
        assertTrue(client.shouldOverrideUrlLoading(a.wv, Start.get("https://example.org/page", null)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
    }

    @Test public void backGoesToThePageFirstThenMovesTheTaskBack() {
        MainActivity a = launch();
        ShadowWebView wv = shadowOf(a.wv);
        // Back first asks the page through window.onBack; a true answer means the page handled it
        // and the task stays in front.
        a.onBackPressed();
        assertEquals("(window.onBack?window.onBack():false)", wv.getLastEvaluatedJavascript());
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // A false answer from the page moves the task to the back.
        a.onBackPressed();
        wv.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    @Test public void goExtraOpensItsSectionOnceLoadedOrAtOnceWhenOpen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launcher().putExtra("go", "tasbih")).setup();
        MainActivity a = c.get();
        ShadowWebView wv = shadowOf(a.wv);
        // The go extra waits for the page: nothing is evaluated until onPageFinished.
        assertNull(wv.getLastEvaluatedJavascript());
        assertFalse(shadowOf(a).getShowWhenLocked());
        wv.getWebViewClient().onPageFinished(a.wv, wv.getLastLoadedUrl());
        assertEquals("nav(\"tasbih\")", wv.getLastEvaluatedJavascript());
        // A marker script, so the next check shows that a second page finish does not send nav
        // again.
        a.wv.evaluateJavascript("0", null);
        wv.getWebViewClient().onPageFinished(a.wv, wv.getLastLoadedUrl());
        assertEquals("0", wv.getLastEvaluatedJavascript());

        // A new intent while the activity is open navigates at once. A go of iqama also lets the
        // activity show over the lock screen and turn the screen on, which the tasbih launch did
        // not.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("go", "iqama"));
        assertEquals("nav(\"iqama\")", wv.getLastEvaluatedJavascript());
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
    }
}
