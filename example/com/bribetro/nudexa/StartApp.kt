/*
 * The start, an example and not a test: runs the app under Robolectric as a phone would. Android
 * creates the Application that the manifest names and launches its launcher activity, which starts
 * the React host. Then it does the JavaScript side's part and no more: it creates nudexa.db from the
 * shipped schema with one reminder, calls NudexaExactAlarms.syncOccurrenceEngine for it and prints
 * the alarm that the app set. Run it with `mvn -q test-compile exec:exec`.
 */
package com.bribetro.nudexa

import android.app.Activity
import android.app.AlarmManager
import android.database.sqlite.SQLiteDatabase
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
    val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
    val reactContext = (app as ReactApplication).reactHost.currentReactContext!!
    println("${app.javaClass.simpleName} launched ${activity.javaClass.simpleName}; its React host loaded:")
    reactContext.nativeModules.forEach { println("  ${it.getName()}") }

    val file = PersistentReminderState.databaseFile(app)
    file.parentFile!!.mkdirs()
    val at = System.currentTimeMillis() / 60_000L * 60_000L + 3_600_000L
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      app.assets.open("nudexa-schema.sql").bufferedReader().readText()
        .split(Regex(";\\s*\\n")).filter { it.isNotBlank() }.forEach(db::execSQL)
      db.execSQL(
        "INSERT INTO reminders (id, title, timezone, series_anchor_at) VALUES (?, ?, ?, ?)",
        arrayOf<Any>("walk", "Walk the dog", TimeZone.getDefault().id, at),
      )
    }
    val done = CompletableFuture<String>()
    val alarms = reactContext.getNativeModule("NudexaExactAlarms") as ExactAlarmModule
    alarms.syncOccurrenceEngine("walk", object : Promise {
      override fun resolve(value: Any?) { done.complete("resolved") }
      override fun reject(code: String, message: String?) { done.complete("rejected $code: $message") }
      override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    })
    println("NudexaExactAlarms.syncOccurrenceEngine(\"walk\"): ${done.get(10, TimeUnit.SECONDS)}")
    val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
    if (alarm == null) {
      println("No alarm was set.")
    } else {
      val target = shadowOf(alarm.operation).savedIntent
      println("Alarm set for ${Date(alarm.triggerAtMs)} (the reminder is at ${Date(at)}),")
      println("  to ${target.component!!.className} with reminderId=${target.getStringExtra(PersistentReminderAlarm.EXTRA_REMINDER_ID)}")
    }
  }
}

fun main() {
  val result = JUnitCore().run(StartApp::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
