/*
 * Tests the rotation of adhkar texts. setPool sets the list and the period, and alarm code 5
 * advances Rot's current text through the receiver and arms the next period. The ongoing adhkar
 * notification shows the source line and comes back when dismissed.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RotationTest extends Host {
    ShadowAlarmManager.ScheduledAlarm rotation() { return alarmsByCode().get(5); }

    /** The rotation alarm goes off: RotateReceiver shows the next text. */
    String tick() {
        alarms().fireAlarm(rotation());
        idle();
        return Rot.cur(app);
    }

    @Test public void eachTickShowsTheNextTextAndWraps() {
        android().setPool("[\"أ\",\"ب\",\"ج\"]", 20, false);
        assertEquals("أ", Rot.cur(app));
        long before = System.currentTimeMillis();
        assertEquals("ب", tick());
        // The next alarm is 20 minutes (1200000 ms) after the tick.
        long at = rotation().triggerAtTime;
        assertTrue(at >= before + 20 * 60000 && at <= System.currentTimeMillis() + 20 * 60000);
        assertEquals("ج", tick());
        assertEquals("أ", tick());
        assertEquals("ب", tick());

        // Setting the same pool with false keeps the position; a new pool with true starts at its
        // first text.
        android().setPool("[\"أ\",\"ب\",\"ج\"]", 20, false);
        assertEquals("ب", Rot.cur(app));
        android().setPool("[\"د\",\"هـ\"]", 20, true);
        assertEquals("د", Rot.cur(app));
        assertEquals("هـ", tick());
    }

    @Test public void adhkarNotificationIsTitledWithTheSourceAndComesBack() throws Exception {
        android().setPool("[\"سبحان الله\\n— رواه مسلم\"]", 15, false);
        android().setDuaNotif(true);
        Notification n = notification(3001);
        assertEquals("رواه مسلم", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Dismissing the notification fires its delete intent, which posts it again.
        app.getSystemService(NotificationManager.class).cancel(3001);
        n.deleteIntent.send();
        idle();
        assertEquals("رواه مسلم", notification(3001).extras.getString(Notification.EXTRA_TITLE));

        android().setDuaNotif(false);
        assertNull(notification(3001));
    }
}
