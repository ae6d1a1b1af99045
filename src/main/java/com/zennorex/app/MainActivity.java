/*
 * Hosts a single WebView that loads its pages from the made-up origin app.local, serving them from
 * the app's assets or from downloaded files under files/dl, and exposes a JavaScript object named
 * Android through which the page drives native features. Requests to app.local are answered by
 * serve; any other link is handed to an external app. A continuous speech recognition session is
 * kept alive by restart timers and a watchdog on one main-thread handler, with a generation
 * counter so callbacks from a discarded recognizer are ignored. Results go back to the page
 * through window.__sr, and the intent extra go is forwarded to the page's nav function.
 */
package com.zennorex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Base URL for the start page; its host must match the app.local checks in the WebViewClient,
     * which is what routes requests to serve.
     */
    static final String HOST = "https://app.local/";
    /**
     * Download status per target name, written by download threads and read by progress from the
     * JavaScript thread, hence a concurrent map; values are run, done or error, and an unknown
     * name reads as an empty string.
     */
    static java.util.concurrent.ConcurrentHashMap<String,String> prog = new java.util.concurrent.ConcurrentHashMap<String,String>();
    /**
     * srOn is true while a session is wanted, srStopping while a requested stop waits for final
     * results, srGen is bumped whenever a recognizer is discarded, srFast counts errors arriving
     * under 700 ms apart, srLast is the last error time and srCb the last recognizer callback
     * time, read by the watchdog.
     */
    WebView wv; SpeechRecognizer srec; boolean srOn=false, srStopping=false; int srFast=0; int srGen=0; long srLast=0, srCb=0;
    /**
     * Restarts, the watchdog and finishing steps are all posted here, so srCleanup can drop every
     * pending one with a single removeCallbacksAndMessages.
     */
    android.os.Handler srH = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Watchdog that reruns every 2500 ms while a session is on; if the recognizer has sent no
     * callback for over 7 seconds and no stop is pending, it is destroyed and a fresh one started.
     * It stops rescheduling itself once srOn is false.
     */
    final Runnable srDog = new Runnable() { @Override public void run() {
      if (!srOn) return;
      if (!srStopping && System.currentTimeMillis()-srCb > 7000) { srKill(); srBegin(); }
      srH.postDelayed(this, 2500);
    }};

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(android.graphics.Color.parseColor("#0b3a2b"));
        getWindow().setNavigationBarColor(android.graphics.Color.parseColor("#0b3a2b"));
        wv = new WebView(this); setContentView(wv);
        WebSettings s = wv.getSettings();
        // JavaScript and DOM storage serve the page, autoplay needs no tap, and local file access
        // stays off; content arrives through serve instead.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setAllowFileAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        wv.setBackgroundColor(android.graphics.Color.parseColor("#06251c"));
        // Public methods of Bridge marked JavascriptInterface become callable from the page as
        // Android.name.
        wv.addJavascriptInterface(new Bridge(), "Android");
        wv.setWebViewClient(new WebViewClient() {
            // Only app.local requests are answered locally; returning null for other hosts, or
            // when serve throws on a missing asset, a bad Range header or an invalid name, leaves
            // the request to the WebView.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"app.local".equals(u.getHost())) return null;
                try { return serve(u.getPath(), req.getRequestHeaders()); }
                catch (Exception e) { return null; }
            }
            // Returning false keeps app.local navigation inside the WebView; any other URL goes to
            // ACTION_VIEW and the WebView never loads it, even when no app handles it.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                if ("app.local".equals(req.getUrl().getHost())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } catch (Exception ignored) {}
                return true;
            }
            // The go extra is acted on only after the page has loaded, so nav exists; removing it
            // stops later reloads from navigating again.
            @Override public void onPageFinished(WebView v, String u) {
                String go = getIntent().getStringExtra("go");
                if (go != null) { v.evaluateJavascript("nav(" + JSONObject.quote(go) + ")", null); getIntent().removeExtra("go"); }
            }
        });
        wv.setWebChromeClient(new WebChromeClient() {
            // Every origin's geolocation request is granted, and the false argument means the
            // grant isn't remembered.
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) { cb.invoke(origin, true, false); }
            // يُمنح إذن المورد فقط إذا كان إذن الميكروفون ممنوحًا
            @Override public void onPermissionRequest(final PermissionRequest req) {
                // Decided on the UI thread; when microphone permission is held, all requested
                // resources are granted together, not just audio.
                runOnUiThread(() -> {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        req.grant(req.getResources());
                    else req.deny();
                });
            }
        });
        // Called before loading so the window already shows over the lock screen when opened for
        // iqama.
        lockShow(getIntent());
        wv.loadUrl(HOST + "index.html");
        Rot.ensure(this);
    }

    /**
     * Chooses the type by extension; anything unlisted, including paths without an extension, is
     * sent as application/octet-stream.
     */
    String mime(String p) {
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".json")) return "application/json";
        if (p.endsWith(".ttf")) return "font/ttf";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
    /**
     * Resolves a name inside files/dl and throws when its canonical path leaves that directory,
     * e.g. ../x resolves to files/x; the separator in the prefix also rejects a sibling such as
     * files/dlx.
     */
    private File dlFile(String name) throws java.io.IOException {
        File base = new File(getFilesDir(), "dl");
        File f = new File(base, name);
        if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
            throw new java.io.IOException("invalid name: " + name);
        return f;
    }
    // يدعم HTTP Range لكي يقدر المشغّل الداخلي مسح/تقديم الصوت
    WebResourceResponse serve(String path, Map<String,String> rh) throws Exception {
        // The root maps to index.html so HOST alone loads the start page.
        if (path.equals("/")) path = "/index.html";
        if (path.startsWith("/dl/")) {
            File f = dlFile(path.substring(4));
            if (!f.exists()) return null;
            long len = f.length();
            String rg = rh.get("Range");
            Map<String,String> h = new HashMap<>();
            h.put("Accept-Ranges", "bytes");
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            // Only a single bytes=start-end range is handled. Example: length 1000 and bytes=200-
            // give end 999, Content-Range bytes 200-999/1000 and Content-Length 800; an end past
            // the file is clamped to length-1. A form with no start, like bytes=-500, or with
            // several ranges makes parseLong throw; the file is closed and the request ends as null.
            if (rg != null && rg.startsWith("bytes=")) {
                String[] p = rg.substring(6).split("-");
                long st, en;
                try {
                    st = Long.parseLong(p[0]);
                    en = (p.length > 1 && p[1].length() > 0) ? Long.parseLong(p[1]) : len - 1;
                } catch (RuntimeException e) { in.close(); throw e; }
                if (en >= len) en = len - 1;
                in.skip(st);
                h.put("Content-Range", "bytes " + st + "-" + en + "/" + len);
                long clen = en - st + 1;
                h.put("Content-Length", clen + "");
                // The wrapper stops reading after clen bytes from the skipped start, so the body
                // matches Content-Length.
                return new WebResourceResponse("audio/mpeg", null, 206, "Partial Content", h, new LimitedStream(in, clen));
            }
            h.put("Content-Length", len + "");
            // Without a usable Range header the whole file is sent with 200 and its full length.
            return new WebResourceResponse("audio/mpeg", null, 200, "OK", h, in);
        }
        // The asset path is the URL path without its leading slash; the WebView reads and closes
        // the stream.
        InputStream in = getAssets().open(path.substring(1));
        Map<String,String> hh = new HashMap<>();
        // These headers make the page cross-origin isolated while still allowing cross-origin
        // resources fetched without credentials.
        hh.put("Cross-Origin-Opener-Policy", "same-origin");
        hh.put("Cross-Origin-Embedder-Policy", "credentialless");
        return new WebResourceResponse(mime(path), "utf-8", 200, "OK", hh, in);
    }
    // يمرّر جزءًا محدودًا من طول من تيار آخر
    static class LimitedStream extends InputStream {
        /**
         * left is the number of bytes still allowed; both read methods return -1 once it reaches
         * zero, even if the wrapped stream has more.
         */
        InputStream in; long left;
        LimitedStream(InputStream i, long l) { in = i; left = l; }
        @Override public int read() throws java.io.IOException { if (left <= 0) return -1; left--; return in.read(); }
        @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
            // Each request is capped at left, so a read never crosses the limit; e.g. left 100 and
            // len 8192 read at most 100 bytes. A -1 from the wrapped stream passes through without
            // changing left.
            if (left <= 0) return -1; int r = in.read(b, off, (int) Math.min(len, left)); if (r > 0) left -= r; return r;
        }
        /**
         * Closing the wrapper closes the file stream opened in serve.
         */
        @Override public void close() throws java.io.IOException { in.close(); }
    }

    // شاشة القفل: عند الإقامة تظهر فوق شاشة القفل
    void lockShow(Intent i) {
        // Only an intent whose go extra is exactly iqama changes the window; API 27 and later use
        // the activity methods, older versions the matching window flags.
        if (i == null || !"iqama".equals(i.getStringExtra("go"))) return;
        try {
            if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true); }
            else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } catch (Exception ignored) {}
    }

    /**
     * The new intent replaces getIntent so onPageFinished sees current extras; go is sent to nav
     * at once since the page already exists, and removing it keeps a later onPageFinished from
     * navigating twice.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i); lockShow(i); setIntent(i);
        String go = i.getStringExtra("go");
        if (go != null) { wv.evaluateJavascript("nav(" + JSONObject.quote(go) + ")", null); i.removeExtra("go"); }
    }
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        // The page handles Back first through window.onBack; only when that is missing or returns
        // anything but true is the task moved to the background instead of finishing the activity.
        wv.evaluateJavascript("(window.onBack?window.onBack():false)", v -> { if (!"true".equals(v)) moveTaskToBack(true); });
    }
    @Override protected void onResume() { super.onResume(); wv.onResume(); }
    /**
     * Leaving the foreground ends any speech session and reports d, so recognition does not
     * outlive the visible activity.
     */
    @Override protected void onPause() { super.onPause(); if (srOn || srec != null) { srCleanup(); srJs("d", ""); } }

    // يُعيد لصفحة الويب نتائج SpeechRecognizer المدمج بالجوال
    void srJs(final String kind, final String text) {
        // Kinds are p for partial text, f for final, e for error and d for done; JSON quoting
        // keeps quotes or newlines from breaking the script, and the call does nothing when
        // window.__sr is undefined. Safe to call from any thread because evaluation is posted to
        // the UI thread.
        final String js = "window.__sr&&window.__sr('" + kind + "'," + JSONObject.quote(text == null ? "" : text) + ")";
        runOnUiThread(() -> { try { wv.evaluateJavascript(js, null); } catch (Throwable ignored) {} });
    }
    void srKill() {
        // The field is cleared and srGen bumped before teardown, so callbacks already queued from
        // the old instance fail old() and are ignored; each teardown step is guarded separately so
        // one failure doesn't skip the rest.
        final SpeechRecognizer old = srec;
        srec = null;
        srGen++;
        if (old != null) {
            try { old.setRecognitionListener(null); } catch (Throwable ignored) {}
            try { old.cancel(); } catch (Throwable ignored) {}
            try { old.destroy(); } catch (Throwable ignored) {}
        }
    }
    /**
     * Runs one listening pass, creating a recognizer if none exists. The listener captures the
     * generation current at creation and old() compares it with srGen, so after srKill or once
     * srOn is false late results and errors are dropped. After each final result the pass restarts
     * in 120 ms unless stopping, so listening continues until srStop or a fatal error.
     */
    void srBegin() {
        if (!srOn) return;
        final int gen = srGen;
        try {
            if (srec == null) {
                srec = SpeechRecognizer.createSpeechRecognizer(this);
                srec.setRecognitionListener(new RecognitionListener() {
                    boolean old() { return gen != srGen || !srOn; }
                    String first(Bundle b) {
                        java.util.ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        return (r != null && !r.isEmpty()) ? r.get(0) : "";
                    }
                    // Every callback refreshes srCb so the watchdog sees the recognizer as alive.
                    @Override public void onReadyForSpeech(Bundle p) { srCb = System.currentTimeMillis(); }
                    @Override public void onBeginningOfSpeech() { srCb = System.currentTimeMillis(); }
                    @Override public void onRmsChanged(float v) { srCb = System.currentTimeMillis(); }
                    @Override public void onBufferReceived(byte[] d) {}
                    @Override public void onEndOfSpeech() { srCb = System.currentTimeMillis(); }
                    @Override public void onEvent(int i, Bundle b) {}
                    @Override public void onPartialResults(Bundle b) {
                        if (old()) return;
                        srCb = System.currentTimeMillis();
                        String s = first(b); if (s.length() > 0) srJs("p", s);
                    }
                    @Override public void onResults(Bundle b) {
                        if (old()) return;
                        srCb = System.currentTimeMillis();
                        String s = first(b); if (s.length() > 0) srJs("f", s);
                        if (srStopping) srFinishLater(); else srRestart(120);
                    }
                    @Override public void onError(int err) {
                        if (old()) return;
                        srCb = System.currentTimeMillis();
                        if (srStopping) { srFinishLater(); return; }
                        long now = System.currentTimeMillis();
                        // Counts consecutive errors less than 700 ms apart, resetting to 0 on a
                        // slower one; errors at t, t+300 and t+600 give 0, 1 and 2, so the seventh
                        // quick error in a row reaches 6.
                        srFast = now - srLast < 700 ? srFast + 1 : 0; srLast = now;
                        // The listed codes or that run of quick errors end the session, with
                        // cleanup posted rather than run inside the callback; any other code
                        // restarts after 600 ms for a busy recognizer and 250 ms otherwise.
                        if (srFast >= 6 || err == SpeechRecognizer.ERROR_NETWORK || err == SpeechRecognizer.ERROR_AUDIO
                                || err == SpeechRecognizer.ERROR_SERVER || err == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                                || err == SpeechRecognizer.ERROR_TOO_MANY_REQUESTS || err == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                                || err == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE || err == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                                || err == SpeechRecognizer.ERROR_SERVER_DISCONNECTED) {
                            srH.post(() -> { srCleanup(); srJs("e", "code " + err); });
                            return;
                        }
                        srRestart(err == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? 600 : 250);
                    }
                });
            }
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-SA");
            it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            it.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            // Stamped before startListening so the watchdog's 7-second window counts from this
            // attempt, not an older callback.
            srCb = System.currentTimeMillis();
            srec.startListening(it);
        } catch (Throwable e) { srJs("e", "ex " + e); srCleanup(); }
    }
    void srRestart(long d) {
        final int gen = srGen;
        // Skipped if another kill changed srGen meanwhile, or the session is off or stopping;
        // srWatch re-arms the watchdog for the new recognizer.
        srH.postDelayed(() -> { if (srOn && !srStopping && gen == srGen) { srKill(); srBegin(); srWatch(); } }, d);
    }
    /**
     * Removing before posting keeps only one watchdog chain pending.
     */
    void srWatch() { srH.removeCallbacks(srDog); srH.postDelayed(srDog, 2500); }
    /**
     * Flags are cleared and pending handler work dropped before the kill, so no queued restart can
     * revive the session.
     */
    void srCleanup() { srOn = false; srStopping = false; srH.removeCallbacksAndMessages(null); srKill(); }
    /**
     * Posted so it runs after the current listener callback returns; the check makes it act once
     * per session, since the 2200 ms stop timer and a result or error during stopping can both
     * call it.
     */
    void srFinishLater() { srH.post(() -> { if (srOn || srec != null) { srCleanup(); srJs("d", ""); } }); }

    /**
     * Runs on a WebView background thread, so view and recognizer work is posted to the UI thread;
     * several settings live in the rj shared preferences.
     */
    class Bridge {
        @JavascriptInterface public boolean srAvail() {
            try { return SpeechRecognizer.isRecognitionAvailable(MainActivity.this); } catch (Throwable e) { return false; }
        }
        @JavascriptInterface public void srStart() {
            // Any previous session is torn down first, so a second srStart restarts cleanly with
            // counters reset and the watchdog armed.
            runOnUiThread(() -> { srCleanup(); srOn = true; srStopping = false; srFast = 0; srBegin(); srWatch(); });
        }
        /**
         * Asks the recognizer for its final result; the session ends at the next result or error
         * or, at the latest, after 2200 ms. With no session on, d is sent at once so the page
         * still gets a done signal.
         */
        @JavascriptInterface public void srStop() {
            runOnUiThread(() -> {
                if (!srOn) { srJs("d", ""); return; }
                srStopping = true;
                try { if (srec != null) srec.stopListening(); } catch (Throwable ignored) {}
                srH.postDelayed(() -> srFinishLater(), 2200);
            });
        }
        @JavascriptInterface public void schedule(String json) {
            // Failures while saving or applying are swallowed, so the page gets no indication.
            try { Sched.save(MainActivity.this, json); Sched.apply(MainActivity.this); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void setIqama(int minutes) {
            getSharedPreferences("rj", MODE_PRIVATE).edit().putInt("iqama", minutes).apply();
        }
        @JavascriptInterface public String iqamaInfo() {
            SharedPreferences sp = getSharedPreferences("rj", MODE_PRIVATE);
            // JSON built by hand from iq_name and iq_until, with the name quoted; defaults are
            // used when nothing was stored.
            return "{\"name\":" + JSONObject.quote(sp.getString("iq_name", "")) + ",\"until\":" + sp.getLong("iq_until", 0) + "}";
        }
        @JavascriptInterface public void setDuaNotif(boolean on) { Rot.setNotif(MainActivity.this, on); }
        @JavascriptInterface public void setPool(String pool, int min, boolean shuffle) { Rot.setPool(MainActivity.this, pool, min, shuffle); }
        @JavascriptInterface public boolean startOverlay() {
            // Without overlay permission it opens this package's settings page and returns false,
            // leaving the page to retry; otherwise the flag is stored and the service started, as
            // a foreground service from API 26.
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()))); return false;
            }
            getSharedPreferences("rj", MODE_PRIVATE).edit().putBoolean("overlay", true).apply();
            Intent o = new Intent(MainActivity.this, OverlayService.class);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(o); else startService(o);
            return true;
        }
        @JavascriptInterface public void stopOverlay() {
            // The flag is cleared so the stored state matches the stopped service.
            getSharedPreferences("rj", MODE_PRIVATE).edit().putBoolean("overlay", false).apply();
            stopService(new Intent(MainActivity.this, OverlayService.class));
        }
        @JavascriptInterface public void vibrate(int ms) {
            android.os.Vibrator v = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Uses the single-argument vibrate with a duration in milliseconds.
            if (v != null) v.vibrate(ms);
        }
        @JavascriptInterface public void share(String t) {
            Intent i = new Intent(Intent.ACTION_SEND); i.setType("text/plain"); i.putExtra(Intent.EXTRA_TEXT, t);
            startActivity(Intent.createChooser(i, "مشاركة"));
        }
        @JavascriptInterface public void copy(String t) {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("t", t));
        }
        /**
         * Returns true when nothing needs asking: permission held, an unknown k, or notifications
         * below API 33. Otherwise the system request is started on the UI thread and false
         * returned before the user answers. For loc, coarse and fine are requested together, keyed
         * on coarse alone.
         */
        @JavascriptInterface public boolean askPerm(String k) {
            java.util.ArrayList<String> need = new java.util.ArrayList<String>();
            if ("loc".equals(k)) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    need.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            if ("mic".equals(k) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.RECORD_AUDIO);
            if ("notif".equals(k) && Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                need.add(Manifest.permission.POST_NOTIFICATIONS);
            if (need.isEmpty()) return true;
            runOnUiThread(() -> requestPermissions(need.toArray(new String[0]), 1));
            return false;
        }
        @JavascriptInterface public void openBattery() {
            // Falls back to this app's details page when the battery optimization screen can't be
            // opened.
            try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e) { try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()))); } catch (Exception ignored) {} }
        }
        @JavascriptInterface public void setAdhan(String v) {
            getSharedPreferences("rj", MODE_PRIVATE).edit().putString("adhan", v).apply();
        }
        @JavascriptInterface public void testAdhan(String voice, float vol) {
            Intent i = new Intent(MainActivity.this, AdhanService.class);
            // The test flag, voice and volume travel to AdhanService as extras.
            i.putExtra("voice", voice); i.putExtra("vol", vol); i.putExtra("test", true);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        }
        @JavascriptInterface public void stopAdhan() {
            stopService(new Intent(MainActivity.this, AdhanService.class));
        }
        @JavascriptInterface public boolean exactOk() {
            // Below API 31 exact alarms need no special access.
            if (Build.VERSION.SDK_INT < 31) return true;
            return ((AlarmManager) getSystemService(ALARM_SERVICE)).canScheduleExactAlarms();
        }
        @JavascriptInterface public void askExact() {
            try { if (Build.VERSION.SDK_INT >= 31)
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
        }
        @JavascriptInterface public void setOverlayCfg(int pos, int auto) {
            // opos is read before the edit, so ch reflects a real position change; the service
            // restarts only then and only when the overlay flag is on, while a change in auto
            // alone is just stored.
            boolean ch = getSharedPreferences("rj", MODE_PRIVATE).getInt("opos", 0) != pos;
            getSharedPreferences("rj", MODE_PRIVATE).edit().putInt("opos", pos).putInt("oauto", auto).apply();
            if (ch && getSharedPreferences("rj", MODE_PRIVATE).getBoolean("overlay", false)) {
                stopService(new Intent(MainActivity.this, OverlayService.class));
                startService(new Intent(MainActivity.this, OverlayService.class));
            }
        }
        @JavascriptInterface public boolean pinWidget() {
            try {
                if (Build.VERSION.SDK_INT < 26) return false;
                AppWidgetManager am = AppWidgetManager.getInstance(MainActivity.this);
                if (!am.isRequestPinAppWidgetSupported()) return false;
                // True means the launcher accepted the request; false below API 26, when pinning
                // is unsupported, or on any exception.
                return am.requestPinAppWidget(
                    new android.content.ComponentName(MainActivity.this, WidgetProvider.class), null, null);
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public void keepAlive(boolean on, String msg) {
            Intent s = new Intent(MainActivity.this, KeepAliveService.class);
            // The message reaches KeepAliveService as the title extra; on starts the service, off
            // stops it.
            s.putExtra("title", msg);
            if (on) { if (Build.VERSION.SDK_INT >= 26) startForegroundService(s); else startService(s); }
            else stopService(s);
        }
        @JavascriptInterface public boolean hasFile(String n) {
            // A file counts as present only above 1000 bytes; a missing file has length 0 and an
            // invalid name gives false.
            try { return dlFile(n).length() > 1000; } catch (java.io.IOException e) { return false; }
        }
        @JavascriptInterface public String progress(String p) {
            String v = prog.get(p);
            return v == null ? "" : v;
        }
        /**
         * Downloads on a new thread into name.part and renames it to name afterwards, so serve and
         * hasFile don't see a partly written file under the final name. Status in prog goes run,
         * then done or error, polled by the page through progress.
         */
        @JavascriptInterface public void download(final String url, final String p) {
            prog.put(p, "run");
            new Thread(() -> {
                try {
                    File d = new File(getFilesDir(), "dl");
                    // The directory must exist before writing; an invalid name throws in dlFile
                    // and is reported as error.
                    d.mkdirs();
                    File f = dlFile(p);
                    File tmp = dlFile(p + ".part");
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    // 15 seconds to connect and 30 seconds of silence between reads before the
                    // download fails as error.
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    try (java.io.InputStream in = c.getInputStream();
                         java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                        // The copy stops when read returns -1, and try-with-resources closes both
                        // streams before the rename.
                        byte[] buf = new byte[32768];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                    tmp.renameTo(f);
                    prog.put(p, "done");
                } catch (Exception e) {
                    prog.put(p, "error");
                }
            }).start();
        }
    }
}
