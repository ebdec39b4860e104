/*
 * Reminders for checklists: the app's one notification channel, the permission check, and one
 * AlarmManager alarm per checklist and slot. Each scheduled reminder is also kept in
 * SharedPreferences, so that NotificationReceiver can set it again after a reboot; a reminder leaves
 * that store when it is shown or cancelled. Shown notifications carry the checklist id as their tag
 * and the slot as their id.
 */
package com.telnovik.checklist

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import org.json.JSONObject

/**
 * Holds no state of its own: every call fetches the preferences and system services again from the
 * given context, so callers may pass any Context of the app.
 */
object NotificationHelper {
    private const val TAG = "NotificationHelper"
    private const val CHANNEL_ID = "checklist_reminders"
    private const val CHANNEL_NAME = "Checklist reminders"
    /**
     * Every value in this preferences file is one reminder as a JSON string, keyed
     * "checklistId:slot", and reminders() parses every value that way, so nothing else may be
     * stored here.
     */
    private const val PREFS_NAME = "checklist_reminders"

    fun hasNotificationChannel(context: Context): Boolean {
        return notificationManager(context).getNotificationChannel(CHANNEL_ID) != null
    }

    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        notificationManager(context).createNotificationChannel(channel)
    }

    fun checkNotificationPermission(context: Context): Boolean {
        // The app-wide notification switch is checked first; below Android 13 (TIRAMISU) there is
        // no POST_NOTIFICATIONS runtime permission, so an enabled switch is enough there.
        if (!notificationManager(context).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    fun scheduleNotification(context: Context, checklistId: Long, title: String, message: String, triggerTime: Long, slot: Int) {
        val reminder = JSONObject()
            .put("checklistId", checklistId)
            .put("slot", slot)
            .put("title", title)
            .put("message", message)
            .put("triggerTime", triggerTime)
        // The reminder is stored before its alarm is set. Scheduling the same checklist and slot
        // again overwrites both the stored entry (same key, for example "7:1") and the alarm,
        // because the alarm's PendingIntent uses the key's hash as request code with
        // FLAG_UPDATE_CURRENT.
        prefs(context).edit().putString(key(checklistId, slot), reminder.toString()).apply()
        setAlarm(context, reminder)
    }

    fun showNotification(context: Context, title: String, message: String, checklistId: Long, slot: Int) {
        // The channel is created again if it was deleted, since a notification posted to a missing
        // channel is not shown from Android 8 on.
        if (!hasNotificationChannel(context)) createNotificationChannel(context)
        val tap = Intent(context, MainActivity::class.java)
            .putExtra("fromNotification", true)
            .putExtra("checklistId", checklistId)
        // The key's hash gives each checklist and slot pair its own PendingIntent, so tapping one
        // notification does not reuse another slot's extras.
        val contentIntent = PendingIntent.getActivity(
            context, key(checklistId, slot).hashCode(), tap,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // The tag is the checklist id and the id is the slot, which is how cancelNotification
        // finds every shown notification of one checklist.
        notificationManager(context).notify(checklistId.toString(), slot, notification)
        // A shown reminder leaves the store, so a later boot does not set its alarm again.
        prefs(context).edit().remove(key(checklistId, slot)).apply()
    }

    fun cancelNotification(context: Context, checklistId: Long) {
        cancelPendingAlarms(context, checklistId)
        val manager = notificationManager(context)
        // activeNotifications lists only the notifications this app has posted that are still
        // shown.
        for (shown in manager.activeNotifications) {
            if (shown.tag == checklistId.toString()) manager.cancel(shown.tag, shown.id)
        }
    }

    fun cancelPendingAlarms(context: Context, checklistId: Long) {
        val editor = prefs(context).edit()
        for (reminder in reminders(context)) {
            if (reminder.getLong("checklistId") != checklistId) continue
            val slot = reminder.getInt("slot")
            // alarmIntent rebuilds a PendingIntent with the same request code, target and action
            // as the one that was set, and extras do not count when PendingIntents are matched, so
            // this cancel finds the alarm.
            alarmManager(context).cancel(alarmIntent(context, reminder))
            editor.remove(key(checklistId, slot))
        }
        // All removals are written in one apply after the loop; reminders of other checklists are
        // left untouched.
        editor.apply()
    }

    fun rescheduleAllNotifications(context: Context) {
        val now = System.currentTimeMillis()
        val editor = prefs(context).edit()
        for (reminder in reminders(context)) {
            // Only reminders strictly later than now are set again; one whose time passed while
            // the device was off is removed from the store without ever being shown.
            if (reminder.getLong("triggerTime") > now) {
                setAlarm(context, reminder)
            } else {
                editor.remove(key(reminder.getLong("checklistId"), reminder.getInt("slot")))
            }
        }
        editor.apply()
    }

    private fun setAlarm(context: Context, reminder: JSONObject) {
        val alarmManager = alarmManager(context)
        val triggerTime = reminder.getLong("triggerTime")
        val operation = alarmIntent(context, reminder)
        // From Android 12 (S), exact alarms need the app's exact-alarm permission; without it the
        // alarm falls back to the inexact setAndAllowWhileIdle and may fire late. Both calls can
        // fire in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, operation)
        }
        Log.d(TAG, "Alarm set for ${key(reminder.getLong("checklistId"), reminder.getInt("slot"))} at $triggerTime")
    }

    private fun alarmIntent(context: Context, reminder: JSONObject): PendingIntent {
        val checklistId = reminder.getLong("checklistId")
        val slot = reminder.getInt("slot")
        val intent = Intent(context, NotificationReceiver::class.java)
            .setAction(NotificationReceiver.ACTION_SHOW_NOTIFICATION)
            .putExtra("checklistId", checklistId)
            .putExtra("slot", slot)
            .putExtra("title", reminder.getString("title"))
            .putExtra("message", reminder.getString("message"))
        return PendingIntent.getBroadcast(
            context, key(checklistId, slot).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun reminders(context: Context): List<JSONObject> =
        prefs(context).all.values.map { JSONObject(it as String) }

    /**
     * Checklist 7, slot 1 gives "7:1". The same key names the stored reminder, and its hash is the
     * request code of both PendingIntents.
     */
    private fun key(checklistId: Long, slot: Int) = "$checklistId:$slot"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun notificationManager(context: Context) = context.getSystemService(NotificationManager::class.java)

    private fun alarmManager(context: Context) = context.getSystemService(AlarmManager::class.java)
}
