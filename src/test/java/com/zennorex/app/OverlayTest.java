/*
 * Tests the floating adhkar card. startOverlay needs the draw-over-apps permission, stores
 * overlay=true and starts OverlayService, which adds one window showing the current pool text
 * split into a title and a source line. The card's controls are clicked directly, and the main
 * looper's clock is advanced to drive auto-hide and the periodic refresh.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class OverlayTest extends Host {
    @Test public void withoutPermissionItOpensTheSettingsScreen() {
        // Without the permission, startOverlay returns false, opens the app's overlay-permission
        // screen and starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(android().startOverlay());
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
        assertEquals(Uri.parse("package:com.zennorex.app"), i.getData());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void cardShowsTheTextAndAnswersItsControls() {
        ShadowSettings.setCanDrawOverlays(true);
        // Two texts with a 30-minute period; only the first has a source line after the newline.
        android().setPool("[\"سبحان الله\\n— مسلم\",\"الحمد لله\"]", 30, false);
        // With a first value of 0 the card sits at the top, as checked below; 10 matches the 10 s
        // of idle time that hides it.
        android().setOverlayCfg(0, 10);
        assertTrue(android().startOverlay());
        assertTrue(rj().getBoolean("overlay", false));
        ServiceController<OverlayService> c = Robolectric.buildService(OverlayService.class, shadowOf(app).getNextStartedService());
        OverlayService s = c.create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(WindowManager.class));
        int windows = wm.getViews().size();
        assertTrue(wm.getViews().contains(s.box));
        assertEquals(Gravity.TOP, ((WindowManager.LayoutParams) s.box.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // A second start command must not add another window.
        c.startCommand(0, 2);
        assertEquals("one card", windows, wm.getViews().size());
        assertEquals("سبحان الله", s.titleView.getText().toString());
        assertEquals("— مسلم", s.sourceView.getText().toString());

        // Tapping the title moves to the next text, and because that text has no source, the
        // source line is hidden.
        s.titleView.performClick();
        assertEquals("الحمد لله", s.titleView.getText().toString());
        assertEquals(View.GONE, s.sourceView.getVisibility());
        // 10 s of idle time hides the card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("auto-hide", View.GONE, s.box.getVisibility());
        // The rest of the 30 minutes brings the card back with the next text, which wraps to the
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30).minusSeconds(10));
        assertEquals("refresh", View.VISIBLE, s.box.getVisibility());
        assertEquals("سبحان الله", s.titleView.getText().toString());
        s.box.getChildAt(2).performClick();
        assertEquals("close", View.GONE, s.box.getVisibility());

        // Changing only the second value does not restart the service; changing the first stops it
        // and starts it again.
        android().setOverlayCfg(0, 5);
        assertNull(shadowOf(app).getNextStoppedService());
        android().setOverlayCfg(2, 5);
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Child 3 turns the overlay off: the preference becomes false and the service stops
        // itself.
        s.box.getChildAt(3).performClick();
        assertFalse(rj().getBoolean("overlay", true));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
