/*
 * Posts one reminder notification a day in the app's chosen language and keeps the repeating alarm
 * that triggers it. schedule registers an inexact daily alarm aimed back at this receiver, first
 * firing at the next occurrence of the hour and minute stored in Prefs. Each delivery runs
 * onReceive, which rechecks the enabled flag and the notification permission, makes sure the
 * channel exists, picks a title and message pair, and shows it. Because the time is read only in
 * schedule, a changed reminder time takes effect only when schedule runs again.
 */
package com.cytetra;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import java.util.Calendar;

public final class DailyReminderReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "daily_vault_reminders";
    /**
     * Fixed id, so each day's notification replaces the previous one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 7104;
    /**
     * Fixed request code: scheduling again yields a matching PendingIntent, so the alarm manager
     * replaces the existing alarm instead of adding a second one.
     */
    private static final int ALARM_REQUEST_CODE = 7105;
    private static final int OPEN_APP_REQUEST_CODE = 7106;

    /**
     * Titles and messages are paired by index, so each titles array must stay the same length as
     * its messages array.
     */
    private static final String[] TITLES_IT = new String[] {
            "Il tuo vault ti aspetta",
            "Un minuto per la sicurezza",
            "Vault Semplice e pronto"
    };
    private static final String[] MESSAGES_IT = new String[] {
            "Torna nell'app per creare, sbloccare o controllare i tuoi file protetti.",
            "Hai file sensibili da proteggere? Apri Vault Semplice quando vuoi.",
            "Piccolo promemoria: password, PDF recap e vault restano sotto controllo."
    };
    private static final String[] TITLES_EN = new String[] {
            "Your vault is waiting",
            "One minute for security",
            "Vault Semplice is ready"
    };
    private static final String[] MESSAGES_EN = new String[] {
            "Return to the app to create, unlock, or check your protected files.",
            "Have sensitive files to protect? Open Vault Semplice whenever you need it.",
            "Small reminder: passwords, recap PDFs, and vaults stay under your control."
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked on every delivery, since the alarm keeps firing after reminders are switched off
        // or the permission is revoked; the broadcast is then ignored.
        if (!Prefs.reminderEnabled(context) || !canPostNotifications(context)) {
            return;
        }
        // Creating the channel again is harmless and renames an existing channel to the current
        // language.
        createChannel(context);

        // Language follows the app setting in Prefs, not the device locale.
        boolean english = isEnglish(context);
        String[] titles = english ? TITLES_EN : TITLES_IT;
        // The index below uses DAY_OF_YEAR, which starts at 1: with three texts, January 1 shows
        // the second pair and January 3 the first.
        String[] messages = english ? MESSAGES_EN : MESSAGES_IT;
        // Rotate through the texts, one per day of the year.
        int index = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % titles.length;

        Intent openApp = new Intent(context, MainActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another.
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // IMMUTABLE stops the system from altering the intent; UPDATE_CURRENT refreshes any
        // earlier PendingIntent with the same request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                OPEN_APP_REQUEST_CODE,
                openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(titles[index])
                .setContentText(messages[index])
                .setStyle(new Notification.BigTextStyle().bigText(messages[index]))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setColor(Color.rgb(17, 24, 39))
                .setShowWhen(true)
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the notification is silently dropped.
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    static void schedule(Context context) {
        // Done here too so the channel exists before the first alarm fires.
        createChannel(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }

        Intent intent = new Intent(context, DailyReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Inexact repeating lets the system batch wakeups, so the reminder can arrive later than
        // the set minute; after the first trigger it repeats about once a day.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                nextReminderTimeMillis(context),
                AlarmManager.INTERVAL_DAY,
                pendingIntent
        );
    }

    static void createChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean english = isEnglish(context);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                english ? "Daily reminder" : "Promemoria giornaliero",
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(english
                ? "One notification per day to remind you to return to Vault Semplice."
                : "Una notifica al giorno per ricordarti di tornare in Vault Semplice.");
        manager.createNotificationChannel(channel);
    }

    private static boolean isEnglish(Context context) {
        return Prefs.isEnglish(context);
    }

    private static boolean canPostNotifications(Context context) {
        // Below API 33 posting needs no runtime permission, so only newer versions check
        // POST_NOTIFICATIONS.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private static long nextReminderTimeMillis(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Prefs.reminderHour(context));
        calendar.set(Calendar.MINUTE, Prefs.reminderMinute(context));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The <= also moves a time equal to now: at 21:30 with a 20:00 reminder, today's 20:00 has
        // passed and the result is 20:00 tomorrow; at 19:00 it stays today.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Calendar.add rolls over month and year, so December 31 becomes January 1.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }
}
