/*
 * Drives AdhanService under Robolectric as the app and the system would. Each test starts it
 * through run, with an intent built by prayer or with the one the page's bridge sent. It then
 * inspects the service's MediaPlayer (s.mp), its foreground notification 3001 and the iqama
 * notification 3002. Stop gestures are simulated by feeding accelerometer events, a volume-change
 * broadcast or a headset key to the running service, after moving its armTime back so that the
 * grace period has passed.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AdhanTest extends Host {
    /**
     * One shared accelerometer. It is registered with the sensor manager before each test and
     * named as the source of every event that accel sends.
     */
    final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before public void device() {
        // The phone's decoder knows every voice; the phone has an accelerometer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        sensors().addSensor(accelerometer);
    }

    /** Runs AdhanService for the intent that the app sent to start it. */
    AdhanService run(Intent started) {
        // Fails early if the intent names another component, so a wrong target is reported here
        // rather than as a failure inside the service.
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the stop command
        // delivered later in the tests uses start id 2.
        return Robolectric.buildService(AdhanService.class, started).create().startCommand(0, 1).get();
    }

    AdhanService prayer(String name) {
        // Voice adhan2 at half volume; the tests compare the player's data source and left volume
        // against these two extras.
        return run(new Intent(app, AdhanService.class).putExtra("name", name).putExtra("voice", "adhan2").putExtra("vol", 0.5f));
    }

    /**
     * Builds the android.resource URI for a raw resource id, which must equal the data source the
     * service set on its player.
     */
    static DataSource voice(int res) { return DataSource.toDataSource("android.resource://com.zennorex.app/" + res); }

    @Test public void playsTheVoiceWithAStopAction() throws Exception {
        // A 10-minute iqama is set even here, to show that stopping through the notification
        // action posts no iqama.
        android().setIqama(10);
        AdhanService s = prayer("الظهر");
        assertEquals(voice(R.raw.adhan2), shadowOf(s.mp).getDataSource());
        assertEquals(0.5f, shadowOf(s.mp).getLeftVolume(), 0);
        assertTrue(s.mp.isPlaying());
        Notification n = shadowOf(s).getLastForegroundNotification();
        // 3001 is the adhan's foreground notification; 3002 is the iqama notification that follows
        // it.
        assertEquals(3001, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("حان الآن موعد صلاة الظهر", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The first action is the stop button. Its PendingIntent starts the service again, and
        // that intent is then delivered by hand with start id 2.
        n.actions[0].actionIntent.send();
        Intent stop = shadowOf(app).getNextStartedService();
        s.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Robolectric does not destroy a service that stops itself, so onDestroy is called
        // directly before checking that no iqama was posted.
        s.onDestroy();
        assertNull(notification(3002));

        // A voice name with no matching resource, and no vol extra, falls back to adhan1.
        AdhanService unknown = run(new Intent(app, AdhanService.class).putExtra("name", "العصر").putExtra("voice", "nope"));
        assertEquals(voice(R.raw.adhan1), shadowOf(unknown.mp).getDataSource());
    }

    @Test public void iqamaFollowsTheEndOfTheAdhan() throws Exception {
        android().setIqama(10);
        AdhanService s = prayer("المغرب");
        // Brackets the completion: with a 10-minute iqama, until must be 600000 ms after some
        // moment between before and the assertion.
        long before = System.currentTimeMillis();
        // Simulates the adhan reaching its end, which is what posts the iqama.
        shadowOf(s.mp).invokeCompletionListener();
        Notification n = notification(3002);
        assertEquals("الإقامة بعد 10 دقيقة", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the iqama notification opens the app with go=iqama, which MainActivity turns
        // into navigation.
        assertEquals("iqama", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("go"));
        JSONObject info = new JSONObject(android().iqamaInfo());
        assertEquals("المغرب", info.getString("name"));
        assertTrue(info.getLong("until") >= before + 600000 && info.getLong("until") <= System.currentTimeMillis() + 600000);

        // The earlier 3002 is cleared first, so its absence after the next completion shows that
        // an iqama of 0 posts nothing.
        cancelAll();
        android().setIqama(0);
        shadowOf(prayer("العشاء").mp).invokeCompletionListener();
        assertNull(notification(3002));
    }

    @Test public void testAdhanPlaysWithTheTestTitleAndNoIqama() {
        android().setIqama(10);
        // testAdhan starts the service itself; the test takes that intent from the app's started
        // services and runs it.
        android().testAdhan("adhan4", 0.3f);
        AdhanService s = run(shadowOf(app).getNextStartedService());
        assertEquals(voice(R.raw.adhan4), shadowOf(s.mp).getDataSource());
        assertEquals(0.3f, shadowOf(s.mp).getLeftVolume(), 1e-6);
        assertEquals("تجربة الأذان", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Even with a 10-minute iqama configured, a test playback posts no iqama when it ends.
        shadowOf(s.mp).invokeCompletionListener();
        assertNull(notification(3002));
        // stopAdhan asks the system to stop the service instead of sending it a stop command.
        android().stopAdhan();
        assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    void cancelAll() { ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); }

    ShadowSensorManager sensors() { return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)); }

    void accel(float x, float y, float z) {
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }
    /**
     * Flip: one face-up reading (z +9.8) followed by four face-down readings (z -9.8), as when the
     * phone is turned over and held.
     */
    void flip() { accel(0, 0, 9.8f); for (int i = 0; i < 4; i++) accel(0, 0, -9.8f); }
    /**
     * Shake: three pairs of a 25 m/s² sideways spike and a resting reading.
     */
    void shake() { for (int i = 0; i < 3; i++) { accel(25, 0, 0); accel(0, 0, 9.8f); } }
    void volumeDown() {
        // The platform's volume-change broadcast for the alarm stream, with the volume going from
        // 5 to 3; idle lets the registered receiver run on the main looper.
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_ALARM)
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3).putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 5));
        idle();
    }
    /** The system hands a headset key to the session's callback stub, as media services do. */
    void headsetKey(AdhanService s) {
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Calls onMediaButton on the session's binder stub as package android with uid 1000, the
        // system uid; idle then delivers the callback posted to the main looper.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(s.ms, "mCbStub"), "onMediaButton",
                ClassParameter.from(String.class, "android"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000),
                ClassParameter.from(Intent.class, key), ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        idle();
    }

    /** Each gesture, 2.5 s after the adhan began, stops it once and posts the iqama once. */
    @Test public void gesturesStopTheAdhanOnce() {
        android().setIqama(10);
        // g runs from 0 to 3 (flip, shake, volume down, headset key), each against a fresh
        // service.
        for (int g = 0; g < 4; g++) {
            cancelAll();
            AdhanService s = prayer("العصر");
            // Sensor gestures made inside the grace period must leave the adhan playing.
            if (g < 2) { flip(); shake(); }
            assertTrue("grace period", s.mp.isPlaying());
            // Moves the arm time 3 s into the past instead of waiting out the 2.5 s grace period.
            s.armTime -= 3000;
            gesture(g, s);
            assertFalse("gesture " + g, s.mp.isPlaying());
            assertTrue(shadowOf(s).isStoppedBySelf());
            assertNotNull(notification(3002));
            cancelAll();
            // Repeating the gesture after the stop must not post a second iqama.
            gesture(g, s);
            assertNull(notification(3002));
            // Destroyed by hand before the next round starts another service.
            s.onDestroy();
        }
    }

    void gesture(int g, AdhanService s) {
        if (g == 0) flip(); else if (g == 1) shake(); else if (g == 2) volumeDown(); else headsetKey(s);
    }

    @Test public void aGestureSwitchedOffDoesNotStopIt() {
        // Switches all four stop gestures off through the adhan settings JSON.
        android().setAdhan("{\"stopFlip\":false,\"stopShake\":false,\"stopVol\":false,\"stopHead\":false}");
        AdhanService s = prayer("العصر");
        s.armTime -= 3000;
        // Only the first three gestures are sent. With headset stop off the service creates no
        // media session, as the null ms shows, so headsetKey would have nothing to call.
        for (int g = 0; g < 3; g++) gesture(g, s);
        assertNull(s.ms);
        assertTrue(s.mp.isPlaying());
    }
}
