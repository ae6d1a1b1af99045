/*
 * Places the home-screen widget under Robolectric with a two-entry text pool, then checks that it
 * shows the first entry, that its open, text and tasbih views start MainActivity with the expected
 * "go" extra, and that next switches to the second entry.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends Host {
    @Test public void placedWidgetShowsTheCurrentTextAndItsButtonsWork() {
        // The pool is a JSON array of two strings, and the first holds an escaped newline that the
        // widget must show as a real line break.
        Rot.setPool(app, "[\"أ\\n— ب\",\"ج\"]", 15, false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        View v = widgets.getViewFor(id);
        assertEquals("أ\n— ب", ((TextView) v.findViewById(R.id.wtext)).getText().toString());

        // Both the open button and the text itself must start MainActivity without a "go" extra.
        for (int open : new int[] {R.id.wopen, R.id.wtext}) {
            v.findViewById(open).performClick();
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(null, i.getStringExtra("go"));
        }
        v.findViewById(R.id.wtasbih).performClick();
        assertEquals("tasbih", shadowOf(app).getNextStartedActivity().getStringExtra("go"));

        v.findViewById(R.id.wnext).performClick();
        // The view is fetched again after idle() instead of reusing v, so the check sees the text
        // as it stands once pending work has run.
        idle();
        assertEquals("ج", ((TextView) widgets.getViewFor(id).findViewById(R.id.wtext)).getText().toString());
    }
}
