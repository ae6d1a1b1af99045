/*
 * Each alarm or widget tap advances the rotation, refreshes widgets and re-arms the alarm.
 */
package com.zennorex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RotateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) { Rot.updateWidgets(c, true); Rot.ensure(c); }
}
