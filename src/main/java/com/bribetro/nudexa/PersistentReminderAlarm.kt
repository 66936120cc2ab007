/*
 * Schedules and cancels the wake-up alarm that fires PersistentReminderReceiver for a reminder.
 * Each reminder's intent gets a data URI from its id and a request code from the id's hashCode.
 * This makes the PendingIntent match again across calls, so schedule replaces an earlier alarm and
 * cancel can find it. The title, body, interval and vibration flag travel as extras.
 */
package com.bribetro.nudexa

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.AlarmManagerCompat

object PersistentReminderAlarm {
    const val EXTRA_BODY = "body"
    const val EXTRA_INTERVAL_MINUTES = "intervalMinutes"
    const val EXTRA_REMINDER_ID = "reminderId"
    const val EXTRA_TITLE = "title"
    const val EXTRA_VIBRATION = "vibration"

    /**
     * Intent matching ignores extras but compares data, so this URI is what tells one reminder's
     * PendingIntent from another's.
     */
    private fun persistentUri(reminderId: String): Uri = Uri.parse("nudexa://persistent/$reminderId")

    fun schedule(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        triggerAt: Long,
        intervalMinutes: Int,
        vibration: Boolean,
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)!!
        val operation = createPendingIntent(context, reminderId, title, body, intervalMinutes, vibration)
        // An exact alarm is used when allowed. If the platform still refuses with a
        // SecurityException, or the check fails, an inexact alarm that can fire while idle is set
        // at the same time instead.
        if (ExactAlarmAccess.canScheduleExact(context)) {
            try {
                AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAt, operation)
            } catch (_: SecurityException) {
                AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAt, operation)
            }
        } else {
            AlarmManagerCompat.setAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    fun cancel(
        context: Context,
        reminderId: String,
    ) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        val operation =
            PendingIntent.getBroadcast(
                context,
                reminderId.hashCode(),
                Intent(context, PersistentReminderReceiver::class.java).setData(persistentUri(reminderId)),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            ) ?: return
        alarmManager!!.cancel(operation)
        // The PendingIntent itself is cancelled as well as the alarm, so a later FLAG_NO_CREATE
        // lookup no longer finds it.
        operation.cancel()
    }

    private fun createPendingIntent(
        context: Context,
        reminderId: String,
        title: String,
        body: String,
        intervalMinutes: Int,
        vibration: Boolean,
    ): PendingIntent {
        val intent =
            Intent(context, PersistentReminderReceiver::class.java)
                .setData(persistentUri(reminderId))
                .putExtra(EXTRA_REMINDER_ID, reminderId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_INTERVAL_MINUTES, intervalMinutes)
                .putExtra(EXTRA_VIBRATION, vibration)
        return PendingIntent.getBroadcast(
            context,
            reminderId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
