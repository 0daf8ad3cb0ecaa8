/*
 * Registers three notification channels (daily reminders, vault activity, security) with English
 * or Italian labels chosen from Prefs, and posts notifications that open MainActivity when tapped.
 * Each post first checks the runtime permission and the system-wide switch, then re-registers the
 * channels so the target channel exists before the notification is built. activity and security
 * add a per-user preference check on top of post. Each kind uses one fixed id, so a new
 * notification of that kind replaces the previous one.
 */
package com.cytetra;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

/** Local notification channels and safe delivery helpers. */
final class Notifications {
  static final String CHANNEL_REMINDERS = "daily_vault_reminders";
  static final String CHANNEL_ACTIVITY = "vault_activity";
  static final String CHANNEL_SECURITY = "vault_security";

  /**
   * Reusing one id per kind makes notify replace the earlier notification of that kind.
   */
  static final int ID_REMINDER = 7104;
  static final int ID_ACTIVITY = 7110;
  static final int ID_SECURITY = 7111;
  static final int ID_TEST = 7199;

  /**
   * Together with FLAG_UPDATE_CURRENT, this single request code makes every notification share one
   * PendingIntent.
   */
  private static final int OPEN_APP_REQUEST_CODE = 7106;

  private Notifications() {}

  /**
   * Safe to call repeatedly: re-registering an existing channel id updates its name and
   * description, so a language switch shows up, while Android keeps the importance the channel
   * already has.
   */
  static void createChannels(Context context) {
    NotificationManager manager = manager(context);
    if (manager == null) return;
    boolean english = Prefs.isEnglish(context);

    NotificationChannel reminders = new NotificationChannel(
      CHANNEL_REMINDERS,
      english ? "Daily reminder" : "Promemoria giornaliero",
      NotificationManager.IMPORTANCE_DEFAULT);
    reminders.setDescription(english
      ? "One notification per day to remind you to return to Vault Semplice."
      : "Una notifica al giorno per ricordarti di tornare in Vault Semplice.");

    NotificationChannel activity = new NotificationChannel(
      CHANNEL_ACTIVITY,
      english ? "Vault activity" : "Attività vault",
      NotificationManager.IMPORTANCE_LOW);
    activity.setDescription(english
      ? "Quiet confirmations when a vault or a recovered file has been saved."
      : "Conferme silenziose quando un vault o un file recuperato viene salvato.");

    NotificationChannel security = new NotificationChannel(
      CHANNEL_SECURITY,
      english ? "Security" : "Sicurezza",
      NotificationManager.IMPORTANCE_HIGH);
    security.setDescription(english
      ? "Important account events, such as a newly trusted device."
      : "Eventi importanti dell'account, come un nuovo dispositivo verificato.");

    manager.createNotificationChannel(reminders);
    manager.createNotificationChannel(activity);
    manager.createNotificationChannel(security);
  }

  /** Notifications require Android 13+ permission and must honour OS-level app controls. */
  static boolean canPost(Context context) {
    // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
    // this check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    NotificationManager manager = manager(context);
    // A missing manager returns true here, but post then skips notify at its end.
    return manager == null || manager.areNotificationsEnabled();
  }

  static void post(Context context, String channelId, int id, String title, String body) {
    if (!canPost(context)) return;
    createChannels(context);

    Intent open = new Intent(context, MainActivity.class);
    // CLEAR_TOP brings an existing MainActivity forward instead of stacking a second copy.
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(
      context,
      OPEN_APP_REQUEST_CODE,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification n = new Notification.Builder(context, channelId)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setColor(Color.rgb(0x5b, 0x5b, 0xf0))
      .setShowWhen(true)
      .build();

    NotificationManager manager = manager(context);
    if (manager != null) manager.notify(id, n);
  }

  static void activity(Context context, String title, String body) {
    // The user preference is checked first, then post applies the permission and system checks.
    if (Prefs.activityNotifications(context)) {
      post(context, CHANNEL_ACTIVITY, ID_ACTIVITY, title, body);
    }
  }

  static void security(Context context, String title, String body) {
    if (Prefs.securityNotifications(context)) {
      post(context, CHANNEL_SECURITY, ID_SECURITY, title, body);
    }
  }

  private static NotificationManager manager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
