/*
 * Receives a fired reminder alarm and, on a background thread, calls OccurrenceEngine.sync with
 * the reminder id and true. goAsync keeps the broadcast open until that call finishes or its error
 * is logged.
 */
package com.bribetro.nudexa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PersistentReminderReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // An alarm intent without a reminder id is dropped.
        val reminderId = intent.getStringExtra(PersistentReminderAlarm.EXTRA_REMINDER_ID) ?: return
        val receiverResult = goAsync()
        executor.execute {
            try {
                OccurrenceEngine.sync(context.applicationContext, reminderId, true)
            } catch (error: Exception) {
                Log.e("NudexaEngine", "Alarm failed", error)
            } finally {
                receiverResult.finish()
            }
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
