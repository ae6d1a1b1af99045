/*
 * Renders the home-screen widget from the current rotation text and keeps the rotation alarm
 * running while widgets exist.
 */
package com.zennorex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    static RemoteViews views(Context c, String txt) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget);
        v.setTextViewText(R.id.wtext, txt);
        // The next button broadcasts to RotateReceiver, which advances the text and re-arms the
        // alarm.
        v.setOnClickPendingIntent(R.id.wnext, PendingIntent.getBroadcast(c, 11,
                new Intent(c, RotateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent open = new Intent(c, MainActivity.class);
        v.setOnClickPendingIntent(R.id.wopen, PendingIntent.getActivity(c, 12, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Text and open button share request code 12 and the same intent, so both resolve to one
        // PendingIntent.
        v.setOnClickPendingIntent(R.id.wtext, PendingIntent.getActivity(c, 12, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        Intent ts = new Intent(c, MainActivity.class).putExtra("go", "tasbih");
        // Its own request code is needed because extras alone do not make a distinct
        // PendingIntent; it carries go=tasbih to MainActivity.
        v.setOnClickPendingIntent(R.id.wtasbih, PendingIntent.getActivity(c, 13, ts, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return v;
    }

    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        // Uses cur so a system update redraws without advancing the rotation.
        String txt = Rot.cur(c);
        for (int id : ids) mgr.updateAppWidget(id, views(c, txt));
        Rot.ensure(c);
    }
    /**
     * The first placed widget starts the alarm chain.
     */
    @Override public void onEnabled(Context c) { Rot.ensure(c); }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle opts) {
        mgr.updateAppWidget(id, views(c, Rot.cur(c)));
    }
}
