/*
 * Checks a notification-dismiss intent: it needs a tag, an id of 1 or 2, and a non-negative token.
 * Only then is it passed on to OccurrenceNotification.dismissChild. Any other intent is ignored.
 */
package com.bribetro.nudexa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderNotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val tag = intent.getStringExtra("tag") ?: return
        val id = intent.getIntExtra("id", -1)
        val token = intent.getLongExtra("token", -1L)
        if (id !in 1..2 || token < 0L) return
        OccurrenceNotification.dismissChild(context.applicationContext, tag, id, token)
    }
}
