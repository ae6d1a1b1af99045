/*
 * Tests downloads against a local JDK HttpServer, the WebViewClient that serves downloaded files
 * back to the page with range support, and the keep-alive foreground service. Downloads finish
 * asynchronously, so waitFor polls the bridge's progress state until it leaves run.
 */
package com.zennorex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.PowerManager;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

public class DownloadTest extends Host {
    /**
     * 5000 bytes holding i mod 256 through the byte cast, so a shifted or truncated range shows up
     * as different content.
     */
    final byte[] audio = new byte[5000];
    { for (int i = 0; i < audio.length; i++) audio[i] = (byte) i; }

    String waitFor(String name) throws InterruptedException {
        // Polls every 50 ms for at most 100 rounds, about 5 s, then returns whatever state is
        // reported; in these tests that is done or error.
        for (int i = 0; i < 100 && "run".equals(android().progress(name)); i++) Thread.sleep(50);
        return android().progress(name);
    }

    @Test public void downloadsIntoFilesDlAndRefusesNamesOutsideIt() throws Exception {
        // Port 0 lets the system choose a free port. Only /a.mp3 has a handler, so any other path
        // gets the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", x -> { x.sendResponseHeaders(200, audio.length); x.getResponseBody().write(audio); x.close(); });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            android().download(base + "/a.mp3", "a.mp3");
            assertEquals("done", waitFor("a.mp3"));
            File f = new File(app.getFilesDir(), "dl/a.mp3");
            assertArrayEquals(audio, java.nio.file.Files.readAllBytes(f.toPath()));
            // The temporary .part file is gone once the download succeeds.
            assertFalse(new File(app.getFilesDir(), "dl/a.mp3.part").exists());
            assertTrue(android().hasFile("a.mp3"));

            // A 404 from the server ends in the error state.
            android().download(base + "/missing.mp3", "b.mp3");
            assertEquals("error", waitFor("b.mp3"));
            // A name that climbs out of files/dl is refused: the state is error, and no file
            // appears directly under files.
            android().download(base + "/a.mp3", "../x");
            assertEquals("error", waitFor("../x"));
            assertFalse(new File(app.getFilesDir(), "x").exists());
            assertFalse(android().hasFile("../x"));
        } finally {
            server.stop(0);
        }
    }

    /** The WebView's request for the downloaded file, with the player's headers. */
    WebResourceResponse get(Map<String, String> headers) {
        return shadowOf(activity.wv).getWebViewClient().shouldInterceptRequest(activity.wv, Start.get("https://app.local/dl/a.mp3", headers));
    }

    @Test public void servesADownloadWholeOrByRange() throws Exception {
        // Only launches the activity so that activity.wv exists; the file is written straight into
        // files/dl rather than downloaded.
        android();
        new File(app.getFilesDir(), "dl").mkdirs();
        java.nio.file.Files.write(new File(app.getFilesDir(), "dl/a.mp3").toPath(), audio);

        WebResourceResponse r = get(Collections.emptyMap());
        assertEquals(200, r.getStatusCode());
        assertEquals("audio/mpeg", r.getMimeType());
        assertEquals("5000", r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(audio, r.getData().readAllBytes());

        // Range ends are inclusive: 100-199 is 100 bytes, answered with 206 and a Content-Range
        // against the 5000-byte total.
        r = get(Collections.singletonMap("Range", "bytes=100-199"));
        assertEquals(206, r.getStatusCode());
        assertEquals("bytes 100-199/5000", r.getResponseHeaders().get("Content-Range"));
        assertEquals("100", r.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(audio, 100, 200), r.getData().readAllBytes());

        // An open-ended range runs to the last byte: 4000- becomes 4000-4999, which is 1000 bytes.
        r = get(Collections.singletonMap("Range", "bytes=4000-"));
        assertEquals("bytes 4000-4999/5000", r.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(audio, 4000, 5000), r.getData().readAllBytes());
    }

    @Test public void keepAliveRunsInTheForegroundWithAWakeLock() {
        // keepAlive(true, title) starts KeepAliveService, whose foreground notification 77 carries
        // the title.
        android().keepAlive(true, "سورة الكهف");
        ServiceController<KeepAliveService> c = Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService());
        KeepAliveService s = c.create().startCommand(0, 1).get();
        assertEquals(77, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("سورة الكهف", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        android().keepAlive(false, "");
        assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric does not destroy the service on stopService, so destroy is driven by hand
        // before checking that the wake lock was released.
        c.destroy();
        assertFalse(lock.isHeld());
    }
}
