/*
 * On any broadcast it receives, restores persistent reminders by calling OccurrenceEngine.restore
 * on a background thread. The intent's action is not checked. restorePersistentReminders can also
 * be called directly, outside a broadcast.
 */
package com.bribetro.nudexa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // goAsync keeps the receiver alive until the restore finishes or its error is logged.
        val receiverResult = goAsync()
        executor.execute {
            try {
                restorePersistentReminders(context.applicationContext)
            } catch (error: Exception) {
                Log.e("NudexaEngine", "Restore failed", error)
            } finally {
                receiverResult.finish()
            }
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        fun restorePersistentReminders(context: Context) {
            OccurrenceEngine.restore(context)
        }
    }
}
