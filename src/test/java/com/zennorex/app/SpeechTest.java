/*
 * Tests continuous Arabic speech recognition through the bridge. srStart creates a
 * SpeechRecognizer, and results reach the page as window.__sr calls tagged p, f, e or d. The
 * activity recreates the recognizer after results, after soft errors, and when its watchdog sees
 * no callback for too long.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class SpeechTest extends Host {
    /**
     * A fake service that answers the RecognitionService interface, so the platform reports
     * recognition as available.
     */
    @Before public void recogniser() {
        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    String lastJs() { return shadowOf(activity.wv).getLastEvaluatedJavascript(); }
    /**
     * Advances the main looper's clock, which runs the delayed restarts and the watchdog.
     */
    static void wait(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    static ShadowSpeechRecognizer current() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    @Test public void continuousArabicRecognitionReachesThePage() {
        assertTrue(android().srAvail());
        android().srStart();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("ar-SA", current().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(current().getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        current().triggerOnPartialResults(results("سبحان"));
        idle();
        assertEquals("window.__sr&&window.__sr('p',\"سبحان\")", lastJs());
        current().triggerOnResults(results("سبحان الله"));
        idle();
        assertEquals("window.__sr&&window.__sr('f',\"سبحان الله\")", lastJs());
        // A new recognizer within 120 ms of final results shows that recognition restarts itself.
        wait(120);
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame("restarted after results", first, second);

        // A no-match error counts as soft and leads to a new recognizer within 250 ms.
        current().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        wait(250);
        SpeechRecognizer third = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame("restarted after a soft error", second, third);

        // Pretends the last callback came 8 s earlier, so the watchdog restarts recognition within
        // 2.5 s.
        activity.srCb -= 8000;
        wait(2500);
        assertNotSame("watchdog", third, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // ERROR_INSUFFICIENT_PERMISSIONS, code 9, is reported to the page as an error.
        current().triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        idle();
        assertEquals("window.__sr&&window.__sr('e',\"code 9\")", lastJs());
    }

    @Test public void stopEndsWithDone() {
        android().srStart();
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        android().srStop();
        // Within 2200 ms of srStop the page gets d with an empty text, and the recognizer is
        // destroyed.
        wait(2200);
        assertEquals("window.__sr&&window.__sr('d',\"\")", lastJs());
        assertTrue(shadowOf(r).isDestroyed());
        // 10 s later it is still the same recognizer, so nothing restarts after a stop.
        wait(10000);
        assertSame(r, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
