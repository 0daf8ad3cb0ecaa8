/*
 * Stores app settings and per-device values in two private SharedPreferences files, one for
 * general preferences and one for device tokens and cooldowns keyed by device id. Each getter
 * reads a key with a fixed default, and several getters normalize or clamp what they read. Each
 * setter writes through a single edit committed with apply(), which updates the in-memory copy at
 * once and writes to disk asynchronously.
 */
package com.cytetra;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferenze locali dell'app. */
final class Prefs {
    private static final String FILE = "vault-app-prefs";
    /** Token e cooldown per-dispositivo. */
    private static final String DEVICE_FILE = "vault-device";

    static final String THEME_SYSTEM = "system";
    static final String THEME_LIGHT = "light";
    static final String THEME_DARK = "dark";

    private Prefs() {}

    /**
     * Both helpers go through the application context, so any Context passed in, even a
     * short-lived one, reaches the same shared file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences device(Context c) {
        return c.getApplicationContext().getSharedPreferences(DEVICE_FILE, Context.MODE_PRIVATE);
    }

    /** Lingua dell'interfaccia: "en" (default) oppure "it". */
    static String language(Context c) {
        // Only a stored value of exactly "it" yields "it"; the default, an unknown code or any
        // other string reads as "en".
        return "it".equals(sp(c).getString("language", "en")) ? "it" : "en";
    }

    static void setLanguage(Context c, String lang) {
        // Only "en" is kept as given; any other input, such as "fr" or null, is stored as "it".
        sp(c).edit().putString("language", "en".equals(lang) ? "en" : "it").apply();
    }

    /** True quando l'app deve mostrare le stringhe in inglese. */
    static boolean isEnglish(Context c) {
        return "en".equals(language(c));
    }

    /** Modalità tema salvata: system, light o dark (default system). */
    static String themeMode(Context c) {
        String val = sp(c).getString("theme_mode", THEME_SYSTEM);
        // setThemeMode stores its argument unchecked, so the read normalizes instead: any value
        // other than light or dark, such as "sepia", comes back as THEME_SYSTEM.
        if (THEME_LIGHT.equals(val) || THEME_DARK.equals(val)) return val;
        return THEME_SYSTEM;
    }

    static void setThemeMode(Context c, String mode) {
        sp(c).edit().putString("theme_mode", mode).apply();
    }

    /** Promemoria attivo (default true). */
    static boolean reminderEnabled(Context c) {
        return sp(c).getBoolean("reminder_enabled", true);
    }

    static void setReminderEnabled(Context c, boolean enabled) {
        sp(c).edit().putBoolean("reminder_enabled", enabled).apply();
    }

    /** Ora del promemoria (default 19:30). */
    static int reminderHour(Context c) { return sp(c).getInt("reminder_hour", 19); }
    static int reminderMinute(Context c) { return sp(c).getInt("reminder_minute", 30); }

    static void setReminderTime(Context c, int hour, int minute) {
        // Hour and minute go into one edit, so both keys are updated together; neither value is
        // range-checked here.
        sp(c).edit().putInt("reminder_hour", hour).putInt("reminder_minute", minute).apply();
    }

    /** Notifiche attività attive (default true). */
    static boolean activityNotifications(Context c) {
        return sp(c).getBoolean("notify_activity", true);
    }

    static void setActivityNotifications(Context c, boolean enabled) {
        sp(c).edit().putBoolean("notify_activity", enabled).apply();
    }

    /** Notifiche di sicurezza attive (default true). */
    static boolean securityNotifications(Context c) {
        return sp(c).getBoolean("notify_security", true);
    }

    static void setSecurityNotifications(Context c, boolean enabled) {
        sp(c).edit().putBoolean("notify_security", enabled).apply();
    }

    /** True quando il permesso notifiche è già stato richiesto. */
    static boolean notificationPermissionAsked(Context c) {
        return sp(c).getBoolean("notification_permission_asked", false);
    }

    static void setNotificationPermissionAsked(Context c) {
        // The flag can only be set to true here; these methods offer no way to clear it.
        sp(c).edit().putBoolean("notification_permission_asked", true).apply();
    }

    /** Blocco dell'app (default false). */
    static boolean appLock(Context c) {
        return sp(c).getBoolean("app_lock", false);
    }

    static void setAppLock(Context c, boolean enabled) {
        sp(c).edit().putBoolean("app_lock", enabled).apply();
    }

    /** Limite predefinito di aperture (default 0, mai negativo). */
    static int defaultMaxOpens(Context c) { return sp(c).getInt("default_max_opens", 0); }

    static void setDefaultMaxOpens(Context c, int n) {
        // Negative input is clamped, so setDefaultMaxOpens(c, -3) stores 0.
        sp(c).edit().putInt("default_max_opens", Math.max(0, n)).apply();
    }

    /** Lunghezza minima password (default 10, mai sotto 6). */
    static int minPasswordLength(Context c) {
        // The read clamps as well as the write, so a stored 4 still returns 6.
        return Math.max(6, sp(c).getInt("min_password_length", 10));
    }

    static void setMinPasswordLength(Context c, int n) {
        sp(c).edit().putInt("min_password_length", Math.max(6, n)).apply();
    }

    /** Sincronizzazione attività (default true). */
    static boolean activitySync(Context c) {
        return sp(c).getBoolean("activity_sync", true);
    }

    static void setActivitySync(Context c, boolean enabled) {
        sp(c).edit().putBoolean("activity_sync", enabled).apply();
    }

    /** Token per-dispositivo per l'id indicato (vuoto se assente). */
    static String deviceToken(Context c, String deviceId) {
        // The key is built by string concatenation, so a null deviceId gives the key
        // "device_token_null"; an absent entry returns the empty string.
        return device(c).getString("device_token_" + deviceId, "");
    }

    static void setDeviceToken(Context c, String deviceId, String token) {
        device(c).edit().putString("device_token_" + deviceId, token).apply();
    }

    /** Scadenza del cooldown per l'id indicato (0 = assente). */
    static long cooldownUntil(Context c, String deviceId) {
        // Returns the stored millisecond value, or 0 when no cooldown was ever saved for this id.
        return device(c).getLong("cooldown_" + deviceId, 0L);
    }

    static void setCooldownUntil(Context c, String deviceId, long untilMs) {
        // Overwrites any earlier cooldown for the same device id.
        device(c).edit().putLong("cooldown_" + deviceId, untilMs).apply();
    }
}
