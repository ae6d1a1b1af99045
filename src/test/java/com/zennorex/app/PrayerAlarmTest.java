/*
 * Tests how the page's prayer schedule becomes alarms. schedule stores the JSON under sched and
 * sets one alarm per future entry, with request code 1000 plus the entry's index. A fired alarm
 * starts AdhanService with the configured voice, posts a prayer notification when the adhan is
 * off, or posts a reminder for a pre entry.
 */
package com.zennorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PrayerAlarmTest extends Host {
    /**
     * Captured once so that the entry times and the expected trigger times agree.
     */
    final long now = System.currentTimeMillis();

    /** The prayer alarms (request codes 1000+) by request code. */
    Map<Integer, ShadowAlarmManager.ScheduledAlarm> prayerAlarms() { return alarmsByCode().tailMap(1000); }

    @Test public void scheduleSetsAnAlarmPerFutureEntryAndClearsDroppedOnes() {
        // Index 0 is a minute in the past and gets no alarm, so the codes are 1001 and 1002.
        String json = "[[" + (now - 60000) + ",\"الفجر\"],[" + (now + 3600000) + ",\"الظهر\"],[" + (now + 7200000) + ",\"العصر\"]]";
        android().schedule(json);
        assertEquals(json, rj().getString("sched", null));
        Map<Integer, ShadowAlarmManager.ScheduledAlarm> m = prayerAlarms();
        assertEquals("[1001, 1002]", m.keySet().toString());
        assertEquals(now + 7200000, m.get(1002).triggerAtTime);
        assertEquals("العصر", shadowOf(m.get(1002).operation).getSavedIntent().getStringExtra("name"));

        // The shorter schedule leaves only 1000, now the dhuhr entry at index 0; 1001 and 1002 are
        // cancelled.
        android().schedule("[[" + (now + 3600000) + ",\"الظهر\"]]");
        assertEquals("[1000]", prayerAlarms().keySet().toString());
    }

    @Test public void exactAlarmsWhenAllowedElseInexact() {
        // Without exact-alarm permission the alarm gets a heuristic window, and askExact opens the
        // system's request screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        android().schedule("[[" + (now + 3600000) + ",\"الظهر\"]]");
        assertEquals(false, android().exactOk());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, prayerAlarms().get(1000).getWindowLengthMs());
        android().askExact();
        assertEquals(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).getNextStartedActivity().getAction());

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        android().schedule("[[" + (now + 3600000) + ",\"الظهر\"]]");
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, prayerAlarms().get(1000).getWindowLengthMs());
    }

    @Test public void firedAlarmsRemindStartTheAdhanOrNotify() {
        // fajr names its own voice; the other prayers use voice and vol.
        android().setAdhan("{\"on\":true,\"voice\":\"adhan2\",\"fajr\":\"adhan3\",\"vol\":0.5}");
        // A pre|name|minutes entry is a reminder, here 10 minutes before Asr, at index 2.
        String json = "[[" + (now + 3600000) + ",\"الفجر\"],[" + (now + 7200000) + ",\"الظهر\"],[" + (now + 9000000) + ",\"pre|العصر|10\"]]";
        android().schedule(json);
        // TreeMap values come in code order, so the started services arrive fajr first, then
        // dhuhr.
        for (ShadowAlarmManager.ScheduledAlarm a : prayerAlarms().values()) alarms().fireAlarm(a);
        idle();

        Intent fajr = shadowOf(app).getNextStartedService(), dhuhr = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), fajr.getComponent().getClassName());
        assertEquals("adhan3", fajr.getStringExtra("voice"));
        assertEquals("الظهر", dhuhr.getStringExtra("name"));
        assertEquals("adhan2", dhuhr.getStringExtra("voice"));
        assertEquals(0.5f, dhuhr.getFloatExtra("vol", 0), 0);
        // The pre entry starts no service; it posts notification 4002, which matches its index 2.
        assertNull(shadowOf(app).getNextStartedService());
        Notification pre = notification(4002);
        assertEquals("باقي 10 دقيقة على صلاة العصر", pre.extras.getString(Notification.EXTRA_TITLE));

        // With the adhan off, the dhuhr alarm at index 1 posts notification 2001 instead of
        // starting the service.
        android().setAdhan("{\"on\":false}");
        android().schedule(json);
        alarms().fireAlarm(prayerAlarms().get(1001));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("حان الآن موعد صلاة الظهر", notification(2001).extras.getString(Notification.EXTRA_TITLE));
    }
}
