/*
 * Handles the action buttons of an occurrence notification. It turns "complete" or one of three
 * snooze choices into a JSON command with the occurrence id and revision, then passes it to
 * OccurrenceEngine.execute. Intents without an id, without a revision or with an unknown action
 * are ignored. The work runs on a shared single-thread executor while goAsync keeps the broadcast
 * alive. finish() is always called, even when the command fails.
 */
package com.bribetro.nudexa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class PersistentReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        val id = intent.getStringExtra("occurrenceId") ?: return
        if (!intent.hasExtra("revision")) return
        val action = intent.getStringExtra(EXTRA_ACTION)
        if (action !in listOf("complete", "ten", "hour", "tomorrow")) return
        // The pending result lets the broadcast stay open past onReceive until finish() runs in
        // the finally block.
        val receiverResult = goAsync()
        executor.execute {
            try {
                val now = System.currentTimeMillis()
                val command =
                    JSONObject().put("id", id).put("revision", intent.getLongExtra("revision", -1L))
                        .put("type", if (action == "complete") "complete" else "snooze")
                if (action != "complete") {
                    command.put(
                        "triggerAt",
                        when (action) {
                            "ten" -> now + 600_000L
                            "hour" -> now + 3_600_000L
                            else ->
                                Calendar.getInstance().let { source ->
                                    source.timeInMillis = intent.getLongExtra("triggerAt", now)
                                    Calendar.getInstance().also { target ->
                                        target.timeInMillis = now
                                        target.add(Calendar.DAY_OF_MONTH, 1)
                                        target.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY))
                                        target.set(Calendar.MINUTE, source.get(Calendar.MINUTE))
                                        target.set(Calendar.SECOND, 0)
                                        target.set(Calendar.MILLISECOND, 0)
                                    }
                                }.timeInMillis
                        },
                    )
                }
                OccurrenceEngine.execute(context.applicationContext, command)
            } catch (error: Exception) {
                Log.e("NudexaEngine", "Action failed", error)
            } finally {
                receiverResult.finish()
            }
        }
    }

    companion object {
        /**
         * A single thread runs action commands one at a time, in the order they arrive.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
        const val EXTRA_REMINDER_ID = "reminderId"

        const val EXTRA_ACTION = "action"
        const val EXTRA_ACTION_KEY = "actionKey"
    }
}
