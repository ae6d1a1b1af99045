/*
 * Runs as a foreground service that shows an ongoing low-importance notification, titled from the
 * title extra or a default, which reopens MainActivity when tapped. While it runs it holds a
 * partial wake lock, released in onDestroy. A repeat start only refreshes the notification and
 * leaves the existing lock in place.
 */
package com.zennorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class KeepAliveService extends Service {
    PowerManager.WakeLock wakeLock;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("play", "تشغيل التلاوة", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "play") : new Notification.Builder(this);
        String t = intent != null && intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "تلاوة";
        nb.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(t)
          .setContentText("اضغط للعودة إلى التطبيق").setOngoing(true)
          .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // Reusing id 77 means repeat starts update one notification instead of adding more.
        startForeground(77, nb.build());
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raja:play");
            // The timeout is 6 × 60 × 60 × 1000 = 21600000 ms from the first start; later starts
            // skip this block and do not extend it.
            wakeLock.acquire(6 * 60 * 60 * 1000L); // حتى 6 ساعات
        }
        // Not sticky: the system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
