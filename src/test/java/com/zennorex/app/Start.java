package com.zennorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/**
 * Starts the app under Robolectric (`mvn -q test -Dtest=Start`): launches MainActivity from the
 * manifest's launcher intent and does the WebView's part for the page it loads.
 */
public class Start extends Host {
    /** What the WebView hands to shouldInterceptRequest for a plain GET of the URL. */
    static WebResourceRequest get(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test public void start() {
        MainActivity a = launch();
        String url = shadowOf(a.wv).getLastLoadedUrl();
        WebResourceResponse r = shadowOf(a.wv).getWebViewClient().shouldInterceptRequest(a.wv, get(url, Collections.emptyMap()));
        String page = new Scanner(r.getData(), "UTF-8").useDelimiter("\\A").next();
        System.out.println(url + " -> " + r.getStatusCode() + " " + r.getMimeType()
                + ", title: " + page.replaceAll("(?s).*<title>(.*?)</title>.*", "$1"));
    }
}
