package com.zennorex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the host's part for the tests: launches the app and reaches what the page and the system call. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;

    MainActivity launch(Intent extras) {
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        return activity = Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** The object that MainActivity registered on its WebView as the page's `Android`. */
    MainActivity.Bridge android() {
        if (activity == null) launch(new Intent());
        return (MainActivity.Bridge) shadowOf(activity.wv).getJavascriptInterface("Android");
    }

    SharedPreferences rj() { return app.getSharedPreferences("rj", Context.MODE_PRIVATE); }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
