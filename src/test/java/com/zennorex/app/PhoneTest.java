/*
 * Tests the bridge's phone utilities: vibration, sharing through a chooser, the clipboard, runtime
 * permission requests, and the battery-optimisation settings screen with its fallback.
 */
package com.zennorex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;

public class PhoneTest extends Host {
    @Test public void vibrateShareAndCopy() {
        android().vibrate(40);
        assertEquals(40, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());

        // share wraps an ACTION_SEND text intent in a chooser.
        android().share("سبحان الله");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("سبحان الله", send.getStringExtra(Intent.EXTRA_TEXT));

        android().copy("الحمد لله");
        assertEquals("الحمد لله", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void askPermRequestsOnlyWhatIsMissing() {
        // askPerm returns false while a permission is not granted and requests just those still
        // needed; loc asks for both coarse and fine location.
        assertFalse(android().askPerm("loc"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(android().askPerm("notif"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(android().askPerm("mic"));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting coarse location alone is enough for loc to report true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        assertTrue(android().askPerm("loc"));
        assertTrue(android().askPerm("mic"));
    }

    @Test public void batterySettingsOrTheAppDetails() {
        android().openBattery();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // From here on, startActivity throws for an intent that nothing resolves. Only the
        // app-details screen is made resolvable, so openBattery has to fall back to it.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zennorex.app"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        android().openBattery();
        assertEquals(details.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }
}
