/*
 * Re-posts the ongoing rotation notification when the user dismisses it.
 */
package com.zennorex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RepostReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) { Rot.postNotif(c); }
}
