/*
 * Helpers for Robolectric tests that seed and read the app's SQLite database, reach native modules
 * through the React host, and drive broadcasts. A test typically inserts rows with database and
 * reminder, calls sync to run the exact-alarm module, then inspects alarms and notifications or
 * fires a PendingIntent with send. call blocks until the module settles its Promise.
 */
package com.bribetro.nudexa

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowBroadcastPendingResult

internal val app: Application get() = RuntimeEnvironment.getApplication()

internal const val MINUTE = 60_000L

/** Opens nudexa.db, first creating it from the shipped schema as the JavaScript side does. */
internal fun database(block: SQLiteDatabase.() -> Unit) {
  val file = PersistentReminderState.databaseFile(app)
  // Checked before opening, because openOrCreateDatabase creates the file and would hide that the
  // schema still needs loading.
  val create = !file.exists()
  file.parentFile!!.mkdirs()
  SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
    if (create) {
      // Split on a semicolon followed by a newline, since execSQL runs one statement at a time;
      // blank pieces, such as after the last statement, are dropped.
      app.assets.open("nudexa-schema.sql").bufferedReader().readText()
        .split(Regex(";\\s*\\n")).filter { it.isNotBlank() }.forEach(db::execSQL)
    }
    db.block()
  }
}

/**
 * The time is stored as series_anchor_at in UTC; title and note derive from the id, e.g. "Title
 * r1".
 */
internal fun SQLiteDatabase.reminder(
  id: String, at: Long, recurrence: String? = null, importance: String = "normal", advanceMinutes: Int = 0,
) = execSQL(
  "INSERT INTO reminders (id, title, note, importance, advance_notice_minutes, timezone, recurrence_json, series_anchor_at) VALUES (?, ?, ?, ?, ?, 'UTC', ?, ?)",
  arrayOf<Any?>(id, "Title $id", "Note $id", importance, advanceMinutes, recurrence, at),
)

/** The first column of the first row, or null. */
internal fun value(sql: String, vararg args: String): String? {
  var result: String? = null
  // Set inside the lambda because database returns Unit; stays null when no row matches.
  database { rawQuery(sql, args).use { if (it.moveToFirst()) result = it.getString(0) } }
  return result
}

/** A module as the React host builds it. */
internal inline fun <reified T> module(name: String): T {
  val host = (app as ReactApplication).reactHost
  // start builds modules only once, so repeated calls return the same instances.
  host.start()
  return host.currentReactContext!!.getNativeModule(name) as T
}

/** What a promise got: the value it resolved with, or the code it was rejected with. */
internal data class Outcome(val value: Any?, val rejection: String? = null)

internal fun call(method: (Promise) -> Unit): Outcome {
  val outcome = CompletableFuture<Outcome>()
  method(object : Promise {
    override fun resolve(value: Any?) { outcome.complete(Outcome(value)) }
    // The message is dropped; tests compare only the rejection code.
    override fun reject(code: String, message: String?) { outcome.complete(Outcome(null, code)) }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  })
  /**
   * Throws TimeoutException if the module neither resolves nor rejects within ten seconds.
   */
  return outcome.get(10, TimeUnit.SECONDS)
}

internal val exactAlarms get() = module<ExactAlarmModule>("NudexaExactAlarms")

/**
 * Fails the test through check when the sync is rejected.
 */
internal fun sync(id: String) = assertResolved(call { exactAlarms.syncOccurrenceEngine(id, it) })

internal fun assertResolved(outcome: Outcome) = outcome.also { check(it.rejection == null) { "rejected: ${it.rejection}" } }

internal val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

internal val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications.toList()

/** Sends as Android would, runs the main looper, and waits until every receiver that went async has finished. */
internal fun deliver(send: () -> Unit) {
  send()
  shadowOf(Looper.getMainLooper()).idle()
  // Only receivers that called goAsync are awaited; idling first lets their onReceive run.
  shadowOf(app).registeredReceivers.map { shadowOf(it.broadcastReceiver) }.filter { it.wentAsync() }.forEach {
    Shadow.extract<ShadowBroadcastPendingResult>(it.originalPendingResult).future.get(10, TimeUnit.SECONDS)
  }
}

internal fun send(operation: PendingIntent) = deliver { operation.send() }
