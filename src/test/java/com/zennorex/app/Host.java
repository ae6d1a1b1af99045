package com.zennorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.TreeMap;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Does the host's part for the tests: launches the app and reaches what the page and the system call. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    Intent launcher() { return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); }

    MainActivity launch() { return activity = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get(); }

    /** The object that MainActivity registered on its WebView as the page's `Android`. */
    MainActivity.Bridge android() {
        if (activity == null) launch();
        return (MainActivity.Bridge) shadowOf(activity.wv).getJavascriptInterface("Android");
    }

    SharedPreferences rj() { return app.getSharedPreferences("rj", Context.MODE_PRIVATE); }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    /** The alarms that are set, by request code. */
    TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm> alarmsByCode() {
        TreeMap<Integer, ShadowAlarmManager.ScheduledAlarm> m = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) m.put(shadowOf(a.operation).getRequestCode(), a);
        return m;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
