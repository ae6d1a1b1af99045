/*
 * Handles scheduled prayer broadcasts. A name shaped pre|prayer|minutes posts only a reminder
 * notification. Otherwise, while the stored adhan config is on (the default), it starts
 * AdhanService with the name and the voice and volume from that config. If the config is off, or
 * reading it or starting the service throws, it posts a plain high-importance notification
 * instead.
 */
package com.zennorex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        String name = i.getStringExtra("name");
        if (name != null && name.startsWith("pre|")) { // تنبيه مسبق — إشعار فقط
            try {
                // split takes a regex, so the bar is escaped. For example, pre|X|15 gives p[1] = X
                // and p[2] = 15; a name with fewer parts throws, and the reminder is dropped.
                String[] p = name.split("\\|"); // pre|الصلاة|الدقائق
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("pre", "تذكير قبل الأذان", NotificationManager.IMPORTANCE_DEFAULT));
                Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "pre") : new Notification.Builder(c);
                nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                  .setContentTitle("باقي " + p[2] + " دقيقة على صلاة " + p[1])
                  .setContentText("استعد للصلاة").setAutoCancel(true)
                  .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
                // Offsetting the broadcast's id by 4000 here and by 2000 below keeps the reminder
                // and prayer notifications for one id from replacing each other.
                nm.notify(i.getIntExtra("id", 0) + 4000, nb.build());
            } catch (Exception e) {}
            return;
        }
        try {
            JSONObject cfg = new JSONObject(c.getSharedPreferences("rj", Context.MODE_PRIVATE).getString("adhan", "{}"));
            if (cfg.optBoolean("on", true)) {
                // Only this exact name reads the fajr key; any other name reads voice. Either
                // falls back to adhan1.
                boolean fj = "الفجر".equals(name);
                Intent svc = new Intent(c, AdhanService.class);
                svc.putExtra("name", name);
                svc.putExtra("voice", cfg.optString(fj ? "fajr" : "voice", "adhan1"));
                svc.putExtra("vol", (float) cfg.optDouble("vol", 1.0));
                // A service started with startForegroundService must call startForeground
                // promptly, which AdhanService does before any other work.
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc); else c.startService(svc);
                return;
            }
        } catch (Exception e) {}
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("adhan", "مواقيت الصلاة", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder nb = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "adhan") : new Notification.Builder(c);
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        nb.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
          .setContentTitle("حان الآن موعد صلاة " + name)
          .setContentText("حيّ على الصلاة، حيّ على الفلاح")
          .setAutoCancel(true).setContentIntent(open);
        nm.notify(i.getIntExtra("id", 0) + 2000, nb.build());
    }
}
