/*
 * Checks that a BOOT_COMPLETED broadcast rebuilds state from the rj preferences: the alarms, the
 * adhkar notification, and the overlay service when it was on.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class BootTest extends Host {
    void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    @Test public void bootRestoresAlarmsNotificationAndCard() {
        // One hour ahead, so the single schedule entry is in the future and gets alarm 1000; code
        // 5 is the rotation alarm.
        long t = System.currentTimeMillis() + 3600000;
        rj().edit().putString("sched", "[[" + t + ",\"الظهر\"]]").putString("pool", "[\"ذكر\\n— مصدر\"]")
                .putBoolean("duanotif", true).putBoolean("overlay", true).commit();
        boot();
        assertEquals("[5, 1000]", alarmsByCode().keySet().toString());
        assertEquals("مصدر", notification(3001).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals(OverlayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With overlay off the service is not restarted, but the notification still is.
        rj().edit().putBoolean("overlay", false).commit();
        boot();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(notification(3001));
    }
}
