/*
 * On any broadcast it receives, calls Sched.apply, Rot.ensure and Rot.postNotif in that order. It
 * then starts OverlayService as a foreground service when the overlay preference is true, ignoring
 * any failure to start it.
 */
package com.zennorex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Sched.apply(c);
        Rot.ensure(c);
        Rot.postNotif(c);
        if (c.getSharedPreferences("rj", Context.MODE_PRIVATE).getBoolean("overlay", false)) {
            try {
                Intent o = new Intent(c, OverlayService.class);
                if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(o); else c.startService(o);
            } catch (Exception e) {}
        }
    }
}
