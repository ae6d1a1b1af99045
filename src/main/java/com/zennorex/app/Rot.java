/*
 * Keeps a rotation of texts in the "rj" preferences and pushes the current one to home-screen
 * widgets and an ongoing notification. The pool is a JSON array string; "idx" and "cur" hold the
 * position and text, which next advances and cur reads back. ensure keeps one alarm chain alive,
 * since RotateReceiver advances and calls ensure again.
 */
package com.zennorex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;

/** محرّك دوران الأذكار: تجميع المصادر وقلبها بالتناوب. */
public class Rot {
    /**
     * One store shared app-wide; OverlayService and Sched use the same name.
     */
    static SharedPreferences sp(Context c) { return c.getSharedPreferences("rj", Context.MODE_PRIVATE); }

    static void setPool(Context c, String pool, int min, boolean shuffle) {
        // يُصفّر الدور فقط عند تغيّر المجموعة نفسها.
        String old = sp(c).getString("pool", "");
        if (!pool.equals(old)) sp(c).edit().remove("cur").remove("idx").apply();
        // A minute value below 1 falls back to 15; widgets are redrawn without advancing.
        sp(c).edit().putString("pool", pool).putInt("min", min < 1 ? 15 : min).apply();
        ensure(c); updateWidgets(c, false);
    }

    static String next(Context c) {
        // Bad JSON or a non-string entry lands in the catch and returns a different fixed text.
        try {
            JSONArray a = new JSONArray(sp(c).getString("pool", "[]"));
            if (a.length() == 0) return "سبحان الله وبحمده، سبحان الله العظيم";
            // idx defaults to -1, so the first call yields entry 0; with three entries, idx 2
            // becomes 3 and wraps to 0.
            int i = sp(c).getInt("idx", -1) + 1;
            if (i >= a.length()) i = 0;
            sp(c).edit().putInt("idx", i).apply();
            String txt = a.getString(i);
            sp(c).edit().putString("cur", txt).apply();
            return txt;
        } catch (Exception e) { return "أستغفر الله وأتوب إليه"; }
    }

    static String cur(Context c) {
        String v = sp(c).getString("cur", null);
        // With no stored text, falls through to next, which advances and saves one.
        return v != null ? v : next(c);
    }

    static void ensure(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(c, 5, new Intent(c, RotateReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long every = sp(c).getInt("min", 15) * 60000L;
        // Same request code and target give the same PendingIntent, so cancel then set leaves one
        // pending alarm; RTC does not wake the device.
        am.cancel(pi);
        am.setAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis() + every, pi);
    }

    /** إشعار دائم يعرض الذكر الحالي، ويُعاد نشره عند إزالته. */
    static void postNotif(Context c) {
        try {
        if (!sp(c).getBoolean("duanotif", false)) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel("dua", "الدعاء والذكر", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, "dua") : new Notification.Builder(c);
        String txt = cur(c);
        int cut = txt.lastIndexOf("\n— ");
        // For "Praise\n— Source" the title is "Source", skipping newline, dash and space;
        // otherwise a fixed label is used.
        String src = cut > 0 ? txt.substring(cut + 3) : "مسلمي";
        b.setSmallIcon(android.R.drawable.ic_menu_info_details)
         .setContentTitle(src).setContentText(txt.replace("\n", " "))
         .setStyle(new Notification.BigTextStyle().bigText(txt))
         .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
         .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class),
                 PendingIntent.FLAG_IMMUTABLE))
         .setDeleteIntent(PendingIntent.getBroadcast(c, 6, new Intent(c, RepostReceiver.class),
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A fixed id makes each post replace the previous notification.
        nm.notify(3001, b.build());
        } catch (Exception e) {}
    }

    static void setNotif(Context c, boolean on) {
        sp(c).edit().putBoolean("duanotif", on).apply();
        if (on) postNotif(c); else ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(3001);
    }

    static void updateWidgets(Context c, boolean doNext) {
        String txt = doNext ? next(c) : cur(c);
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, WidgetProvider.class));
        // Every widget gets the same text; the notification is then re-posted to match.
        for (int id : ids) mgr.updateAppWidget(id, WidgetProvider.views(c, txt));
        postNotif(c);
    }
}
