/*
 * Checks what a first start of MainActivity sets up: the stored language, the reminder alarm,
 * three notification channels and a one-time permission request. It also checks that a posted
 * activity notification carries the app's small icon.
 */
package com.cytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void startOpensTheScreenInTheStoredLanguageAndSetsUpReminderAndChannels() {
        // The language is stored before the activity is built, so its first status comes out in
        // Italian.
        Prefs.setLanguage(app, "it");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Proteggi i tuoi file in un vault.", Screen.status(a));
        // This only checks that some alarm is scheduled, not when it fires.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("Sicurezza", notifications.getNotificationChannel(Notifications.CHANNEL_SECURITY).getName());
        assertNotNull(notifications.getNotificationChannel(Notifications.CHANNEL_ACTIVITY));
        assertNotNull(notifications.getNotificationChannel(Notifications.CHANNEL_REMINDERS));
        // The notification permission is asked on the first start only.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A second start in the same test sees the state left by the first start, so it makes no
        // permission request.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void aPostedNotificationCarriesTheAppsIcon() {
        // Robolectric grants no runtime permission until asked, so posting needs this grant.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notifications.activity(app, "Vault", "saved");

        Notification n = shadowOf(notifications).getNotification(Notifications.ID_ACTIVITY);
        // Three checks on the one icon: its resource id, its entry name, and that it loads as a
        // drawable.
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals("ic_notification", app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        assertNotNull(n.getSmallIcon().loadDrawable(app));
    }
}
