package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test public void placedWidgetShowsCurrentTextWithItsButtons() {
        Context c = RuntimeEnvironment.getApplication();
        Rot.setPool(c, "[\"أ\\n— ب\",\"ج\"]", 15, false);
        int id = shadowOf(AppWidgetManager.getInstance(c)).createWidget(WidgetProvider.class, R.layout.widget);
        View v = shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id);
        assertEquals("أ\n— ب", ((TextView) v.findViewById(R.id.wtext)).getText().toString());
        for (int b : new int[] {R.id.wnext, R.id.wopen, R.id.wtext, R.id.wtasbih})
            assertNotNull(v.findViewById(b).hasOnClickListeners() ? "" : null);
    }
}
