/*
 * Plays an alarm-stream audio clip as a foreground service and lets the user stop it by turning
 * the phone face down, shaking it, lowering the volume or pressing a headset button.
 * onStartCommand posts an ongoing notification, takes a timed partial wake lock, creates and
 * starts the MediaPlayer, then re-arms the gesture listeners. The gesture switches come from the
 * JSON stored under "adhan" in the "rj" preferences. When a non-test clip ends, either by itself
 * or through gestureStop, postIqama may post a countdown notification. Each stop path calls
 * stopSelf and leaves the cleanup of listeners, player and lock to onDestroy.
 */
package com.zennorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;

import org.json.JSONObject;

public class AdhanService extends Service {
    /**
     * Player for the current clip; a new start releases and replaces it, and onDestroy releases
     * it.
     */
    MediaPlayer mp;
    /**
     * Media session that receives headset buttons while armed; null whenever gestures are
     * disarmed.
     */
    MediaSession ms;
    PowerManager.WakeLock wakeLock;
    SensorManager sm;
    SensorEventListener sl;
    BroadcastReceiver vr;
    /**
     * shakeCount counts shake peaks within the current burst.
     */
    int lastVol = -1, shakeCount;
    /**
     * lastShakeTime is when the previous shake peak was seen; armTime is when gestures were armed
     * and starts the 2500 ms ignore window.
     */
    long lastShakeTime, armTime;
    /**
     * wasUp records that the phone has faced up since arming; stopped makes gestureStop act once
     * per start; shakeHigh stays true while the magnitude remains above the shake threshold.
     */
    boolean wasUp, stopped, shakeHigh;
    /**
     * Number of consecutive face-down readings seen after the phone faced up.
     */
    int downCount;
    /**
     * Copies of this start's test flag and prayer name, so gestureStop can decide whether to post
     * the iqama notice.
     */
    boolean gestureTest; String gestureName;

    /**
     * Common end point for all gestures; several listeners or repeated sensor events may call it,
     * but the stopped flag makes every call after the first return at once.
     */
    void gestureStop() {
        if (stopped) return; stopped = true;
        try { if (mp != null && mp.isPlaying()) mp.stop(); } catch (Exception e) {}
        if (!gestureTest) postIqama(gestureName); // الإيقاف الطبيعي يبدأ الإقامة
        stopSelf();
    }
    /**
     * Reads each stop-gesture switch from the stored JSON, defaulting to on when the key is
     * absent, and registers only the listeners that are on. Malformed JSON or any other failure
     * ends arming silently; playback goes on without the gestures not yet registered.
     */
    void armGestures() {
        try {
            JSONObject cfg = new JSONObject(getSharedPreferences("rj", MODE_PRIVATE).getString("adhan", "{}"));
            armTime = System.currentTimeMillis();
            // Resetting the counters gives each start a fresh detection window, so a run left over
            // from an earlier clip cannot stop this one early.
            wasUp = false; downCount = 0; shakeCount = 0; shakeHigh = false;
            boolean sFlip = cfg.optBoolean("stopFlip", true), sShake = cfg.optBoolean("stopShake", true);
            boolean sVol = cfg.optBoolean("stopVol", true), sHead = cfg.optBoolean("stopHead", true);
            if (sFlip || sShake) { // مستشعر التسارع
                sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                // One accelerometer listener serves both flip and shake; with no accelerometer,
                // neither gesture is armed.
                Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (acc != null) {
                    sl = new SensorEventListener() {
                        @Override public void onSensorChanged(SensorEvent e) {
                            long now = System.currentTimeMillis();
                            if (now - armTime < 2500) return; // تجاهل أول ثانيتين ونصف
                            float x = e.values[0], y = e.values[1], z = e.values[2];
                            if (sFlip) { // قلب الهاتف للوجه للأسفل: z قرب -9.8 بعد كونه موجباً
                                if (z > 4f) wasUp = true;
                                // Four readings in a row below -7 stop playback. Any reading not
                                // below -7 resets the run, so readings -8, -8, -3, -8 leave
                                // downCount at 1. wasUp is never cleared, so one face-up reading
                                // after arming is enough.
                                if (wasUp && z < -7f) { if (++downCount >= 4) gestureStop(); } else downCount = 0;
                            }
                            if (sShake) {
                                // At rest the magnitude is about 9.8 m/s². Three peaks over 21,
                                // each within 1500 ms of the previous one, stop playback. A longer
                                // gap restarts the count at 1. A peak counts once, when the
                                // magnitude first rises over 21.
                                double mag = Math.sqrt(x * x + y * y + z * z);
                                if (mag > 21 && !shakeHigh) { // ~2.1 جاذبية
                                    // Example: peaks at 3000, 4000 and 5200 ms stop playback at
                                    // the third. Peaks at 3000 and 4600 ms leave the count at 1
                                    // because the gap of 1600 ms exceeds 1500.
                                    if (now - lastShakeTime > 1500) shakeCount = 0;
                                    lastShakeTime = now; shakeCount++;
                                    if (shakeCount >= 3) gestureStop();
                                }
                                // The magnitude must fall to 21 or below before another peak can
                                // count.
                                shakeHigh = mag > 21;
                            }
                        }
                        @Override public void onAccuracyChanged(Sensor s, int a) {}
                    };
                    // disarmGestures unregisters this listener, which is why onStartCommand calls
                    // it before armGestures replaces sl.
                    sm.registerListener(sl, acc, SensorManager.SENSOR_DELAY_GAME);
                }
            }
            if (sVol) { // خفض الصوت يوقف الأذان
                lastVol = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM);
                vr = new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) {
                        try {
                            int stype = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                            // Ring, notification and other streams are ignored, and so is an
                            // intent without the stream extra, which gives -1.
                            if (stype != AudioManager.STREAM_ALARM && stype != AudioManager.STREAM_MUSIC) return;
                            int v = i.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                            int pv = i.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1);
                            // أي مستوى أقل من السابق = خفض
                            if (v >= 0 && pv >= 0 && v < pv) gestureStop();
                        } catch (Exception ex) {}
                    }
                };
                registerReceiver(vr, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
            }
            if (sHead) { // زر سماعة الرأس
                // The active flag and PLAYING state set below make this session a target for media
                // buttons while the clip plays.
                ms = new MediaSession(this, "adhan");
                ms.setCallback(new MediaSession.Callback() {
                    @Override public boolean onMediaButtonEvent(Intent i) {
                        try {
                            KeyEvent k = i.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                            // Only key-down counts, so a press that sends both down and up events
                            // triggers once.
                            if (k == null || k.getAction() != KeyEvent.ACTION_DOWN) return true; // الحدث يُستهلك دائماً
                            int code = k.getKeyCode();
                            // Any of these six keys stops playback; other keys are consumed
                            // without effect.
                            if (code == KeyEvent.KEYCODE_HEADSETHOOK || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                    || code == KeyEvent.KEYCODE_MEDIA_STOP || code == KeyEvent.KEYCODE_MEDIA_PAUSE
                                    || code == KeyEvent.KEYCODE_MEDIA_NEXT || code == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                                gestureStop();
                        } catch (Exception e) {}
                        return true;
                    }
                });
                ms.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // Reports the session as playing and able to play, pause and stop, so the system
                // treats it as the current player.
                ms.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1.0f).build());
                ms.setActive(true);
            }
        } catch (Throwable t) {}
    }
    /**
     * Each release step has its own try so one failure does not skip the rest; nulling the fields
     * makes a second call do nothing.
     */
    void disarmGestures() {
        try { if (sm != null && sl != null) sm.unregisterListener(sl); } catch (Throwable t) {}
        try { if (vr != null) unregisterReceiver(vr); } catch (Throwable t) {}
        try { if (ms != null) { ms.setActive(false); ms.release(); } } catch (Throwable t) {}
        sl = null; vr = null; ms = null;
    }

    /**
     * Looks up a raw resource id by name at run time. An unknown name (id 0) falls back to adhan1,
     * and 0 is returned if that is missing too.
     */
    static int res(Context c, String name) {
        int id = c.getResources().getIdentifier(name, "raw", c.getPackageName());
        if (id == 0) id = c.getResources().getIdentifier("adhan1", "raw", c.getPackageName());
        return id;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop button sends this action; it ends the service without posting
        // the iqama notice.
        if (intent != null && "stop".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        String prayer = intent == null ? "" : intent.getStringExtra("name");
        // With no intent the clip is adhan1 at full volume with an empty name. An intent without a
        // voice extra gives null, which is mapped to adhan1 before res is called.
        String voice = intent == null ? "adhan1" : intent.getStringExtra("voice");
        float vol = intent == null ? 1f : intent.getFloatExtra("vol", 1f);
        boolean testMode = intent != null && intent.getBooleanExtra("test", false);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel("adhan2", "الأذان", NotificationManager.IMPORTANCE_LOW);
            // The low-importance channel has no sound, so the notification adds no sound of its
            // own over the clip.
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
        Intent si = new Intent(this, AdhanService.class); si.setAction("stop");
        // Request code 7 with FLAG_UPDATE_CURRENT keeps a single stop PendingIntent aimed back at
        // this service.
        PendingIntent stop = PendingIntent.getService(this, 7, si, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "adhan2") : new Notification.Builder(this);
        nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
          .setContentTitle(testMode ? "تجربة الأذان" : "حان الآن موعد صلاة " + prayer)
          .setContentText("حيّ على الصلاة، حيّ على الفلاح")
          .setContentIntent(open).setOngoing(true)
          .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build());
        // Going foreground before any audio work meets the requirement for a service launched with
        // startForegroundService. If it fails, the service ends silently.
        try { startForeground(3001, nb.build()); } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }
        try {
            // A repeat start releases the earlier lock before replacing it.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raja:adhan");
            // The lock times out after 6 × 60 × 1000 = 360000 ms even if it is never released.
            wakeLock.acquire(6 * 60 * 1000L);
            // Releasing the previous player first means a repeat start replaces the clip instead
            // of overlapping it.
            if (mp != null) mp.release();
            // Alarm usage plays the clip on the alarm stream, the same stream the volume gesture
            // watches.
            mp = MediaPlayer.create(this, res(this, voice == null ? "adhan1" : voice),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
            if (mp == null) { stopSelf(); return START_NOT_STICKY; }
            // vol is a 0 to 1 factor applied on top of the stream's own level.
            mp.setVolume(vol, vol);
            // The lambda captures this start's testMode and prayer, so a test clip never posts the
            // iqama notice.
            mp.setOnCompletionListener(x -> { if (!testMode) postIqama(prayer); stopSelf(); });
            mp.start();
            gestureTest = testMode; gestureName = prayer; stopped = false;
            // Gesture state is set after start so gestureStop sees this start's values. Disarming
            // first unregisters any listeners from an earlier start before their fields are
            // replaced.
            disarmGestures(); armGestures();
        } catch (Exception e) { stopSelf(); }
        // Not sticky, so after the process is killed the system does not recreate the service to
        // replay a clip.
        return START_NOT_STICKY;
    }
    void postIqama(String prayer) { // إشعار الإقامة فور انتهاء الأذان
        try {
            SharedPreferences sp = getSharedPreferences("rj", MODE_PRIVATE);
            int min = sp.getInt("iqama", 0);
            // A zero, negative or unset delay, or a null name, means no iqama notice.
            if (min <= 0 || prayer == null) return;
            long until = System.currentTimeMillis() + min * 60000L;
            // For a 10 minute delay, until is now plus 600000 ms. It is saved with the name so the
            // app can show the same countdown.
            sp.edit().putString("iq_name", prayer).putLong("iq_until", until).apply();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("iqama", "الإقامة", NotificationManager.IMPORTANCE_HIGH));
            Intent fi = new Intent(this, MainActivity.class);
            // NEW_TASK is required when starting an activity from a service; CLEAR_TOP with
            // SINGLE_TOP reuses a running MainActivity instead of stacking another.
            fi.putExtra("go", "iqama"); fi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent fo = PendingIntent.getActivity(this, 9, fi, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "iqama") : new Notification.Builder(this);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle("الإقامة بعد " + min + " دقيقة")
                .setContentText("صلاة " + prayer + ": اضغط لشاشة الإقامة")
                .setAutoCancel(true).setContentIntent(fo).setFullScreenIntent(fo, true)
                .setTimeoutAfter(min * 60000L);
            // Id 3002 differs from the foreground id 3001, so stopForeground(true) in onDestroy
            // leaves this notice in place.
            nm.notify(3002, b.build());
        } catch (Exception e) {}
    }
    @Override
    public void onDestroy() {
        // Listeners are removed first so no gesture can reach the player while it is being
        // released; the ongoing notification goes last.
        disarmGestures();
        try { if (mp != null) { mp.release(); mp = null; } } catch (Exception e) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) {}
        stopForeground(true);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
