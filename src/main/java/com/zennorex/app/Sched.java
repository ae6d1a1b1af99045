/*
 * Stores a JSON list of scheduled alarms and turns it into AlarmManager alarms that fire
 * AlarmReceiver. apply first cancels every slot, then schedules each future entry under request
 * code 1000 plus its index.
 */
package com.zennorex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;

/** المنبّهات المجدولة: تُحفظ قائمةً بصيغة JSON وتُضبط تنبيهاتٍ عند أوقاتها. */
public class Sched {
    static void save(Context c, String json) {
        c.getSharedPreferences("rj", Context.MODE_PRIVATE).edit().putString("sched", json).apply();
    }

    static void apply(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            JSONArray a = new JSONArray(c.getSharedPreferences("rj", Context.MODE_PRIVATE).getString("sched", "[]"));
            long now = System.currentTimeMillis();
            // FLAG_NO_CREATE returns null for slots with no alarm, so the sweep clears old alarms
            // without creating PendingIntents, dropping entries removed from the list.
            for (int i = 0; i < 170; i++) {
                PendingIntent pi = PendingIntent.getBroadcast(c, 1000 + i, new Intent(c, AlarmReceiver.class),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) { am.cancel(pi); pi.cancel(); }
            }
            // Each entry is [timeMillis, name]; past entries are skipped but keep their index, so
            // later entries keep their slot and id extra.
            for (int i = 0; i < a.length() && i < 170; i++) {
                JSONArray one = a.getJSONArray(i);
                long t = one.getLong(0);
                if (t <= now) continue;
                Intent it = new Intent(c, AlarmReceiver.class).putExtra("name", one.getString(1)).putExtra("id", i);
                PendingIntent pi = PendingIntent.getBroadcast(c, 1000 + i, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // Exact alarms are used when allowed; on API 31+ without that permission, or
                    // on SecurityException, an inexact idle-allowed alarm is set instead.
                    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                    else
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                } catch (SecurityException e) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                }
            }
        } catch (Exception e) {}
    }
}
