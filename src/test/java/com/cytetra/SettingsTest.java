package com.cytetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.util.TypedValue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void savedSettingsTakeEffectInTheJobsThatReadThem() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = screen.get();
        Screen.click(a, "Italiano");
        Screen.click(a, "Dark");
        Screen.type(a, "Reminder time (HH:MM)", "07:45");
        Screen.type(a, "Minimum password length", "12");
        Screen.click(a, "Save settings");

        a = screen.get();
        assertEquals("Proteggi i tuoi file in un vault.", Screen.status(a));
        TypedValue light = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        assertEquals(0, light.data);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        Screen.type(a, "Password", "elevenchars");
        Screen.click(a, "Crea vault con password");
        assertEquals("La password deve avere almeno 12 caratteri.", Screen.status(a));
    }

    @Test
    public void reminderPostsInTheAppsLanguageOnlyWhenOnAndAllowed() throws Exception {
        DailyReminderReceiver.schedule(app);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();

        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(Notifications.ID_REMINDER));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Prefs.setReminderEnabled(app, false);
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(Notifications.ID_REMINDER));

        Prefs.setReminderEnabled(app, true);
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf(notifications).getNotification(Notifications.ID_REMINDER);
        String title = n.extras.getString(Notification.EXTRA_TITLE);
        assertTrue(title, title.matches("Your vault is waiting|One minute for security|.* is ready"));
    }
}
