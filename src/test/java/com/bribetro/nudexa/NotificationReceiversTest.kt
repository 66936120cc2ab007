/*
 * Fires reminder alarms and then plays the user's part on the notifications they post. fire syncs
 * each series and sends every scheduled alarm's PendingIntent. This posts the due signal under the
 * occurrence id with id 1 and the untagged summary with id 0. The tests then send action and
 * delete intents as the system would, and read back the database and the active notifications.
 */
package com.bribetro.nudexa

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationReceiversTest {
  /**
   * Not rounded: each reminder gets an explicit time derived from it, so the ids are built from
   * the same values.
   */
  private val now = System.currentTimeMillis()

  private fun text(posted: StatusBarNotification, key: String = Notification.EXTRA_TEXT) =
    posted.notification.extras.getCharSequence(key)?.toString()

  /**
   * The summary is the only notification with id 0, and this returns null when none is posted.
   */
  private fun summary() = notifications.singleOrNull { it.id == 0 }?.let { text(it) }

  /** Sets each series' alarm, then fires every alarm as AlarmManager would. */
  private fun fire(vararg ids: String) {
    ids.forEach(::sync)
    alarms.scheduledAlarms.forEach { send(it.operation!!) }
  }

  private fun fireTwo() {
    database {
      reminder("walk", now - MINUTE)
      reminder("call", now - 2 * MINUTE)
    }
    fire("walk", "call")
  }

  @Test
  fun firedAlarmPostsTheDueOccurrenceWithItsActionsAndTheSummary() {
    database { reminder("walk", now - MINUTE) }
    fire("walk")

    // Checks the title, note, buttons and channel of a normal reminder's signal; the summary
    // counts one.
    val posted = notifications.single { it.id == 1 }
    assertEquals("walk@${now - MINUTE}", posted.tag)
    assertEquals("Title walk", text(posted, Notification.EXTRA_TITLE))
    assertEquals("Note walk", text(posted))
    assertEquals(listOf("Done", "+10 min", "+1 h", "Tomorrow"), posted.notification.actions.map { it.title.toString() })
    assertEquals("normal", posted.notification.channelId)
    assertEquals("1 reminder", summary())
    assertEquals("triggered", value("SELECT state FROM reminder_occurrences WHERE reminder_id = 'walk'"))
  }

  @Test
  fun notificationActionsCompleteOrSnoozeTheirOccurrence() {
    fireTwo()
    // index follows the action order: 0 is Done and 3 is Tomorrow.
    fun action(series: String, index: Int) =
      send(notifications.single { it.id == 1 && it.tag.startsWith("$series@") }.notification.actions[index].actionIntent)

    action("walk", 0)
    assertEquals("completed", value("SELECT lifecycle_state FROM reminder_occurrences WHERE reminder_id = 'walk'"))
    assertEquals("completed", value("SELECT status FROM reminders WHERE id = 'walk'"))

    action("call", 3)
    assertEquals("snoozed", value("SELECT state FROM reminder_occurrences WHERE reminder_id = 'call'"))
    // "Tomorrow" keeps the hour and minute of the occurrence's time.
    val original = Calendar.getInstance().apply { timeInMillis = now - 2 * MINUTE }
    // The expected time is today's date plus one day at the occurrence's hour and minute, with
    // seconds zeroed. For example, an occurrence at 14:58 moves to 14:58:00.000 tomorrow.
    val tomorrow = Calendar.getInstance().apply {
      add(Calendar.DAY_OF_MONTH, 1)
      set(Calendar.HOUR_OF_DAY, original.get(Calendar.HOUR_OF_DAY))
      set(Calendar.MINUTE, original.get(Calendar.MINUTE))
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
    }
    assertEquals(tomorrow.timeInMillis.toString(), value("SELECT trigger_at FROM reminder_occurrences WHERE reminder_id = 'call'"))
    // Both occurrences are resolved, so no child is left and the summary is gone too.
    assertEquals(emptyList<String>(), notifications.map { it.tag })
  }

  @Test
  fun swipingOneOfTwoAwayLeavesASummaryThatCountsOne() {
    fireTwo()
    assertEquals("2 reminders", summary())

    val swiped = notifications.first { it.id == 1 }
    // Cancelling alone does not touch the summary. Only the delete intent reaching dismissChild
    // makes it recount.
    app.getSystemService(NotificationManager::class.java).cancel(swiped.tag, swiped.id)
    send(swiped.notification.deleteIntent)
    assertEquals("1 reminder", summary())
  }

  @Test
  fun advanceNoticeTellsTheTimeLeftInTheLargestWholeUnit() {
    // The notice time, 30 minutes ahead, has already passed. Firing therefore posts the notice at
    // once with the 20 minutes actually left, and no signal yet.
    database { reminder("walk", now + 20 * MINUTE, advanceMinutes = 30) }
    sync("walk")
    send(alarms.peekNextScheduledAlarm()!!.operation!!)
    assertEquals("In 20 minutes", text(notifications.single { it.id == 2 }))
    assertNull(notifications.singleOrNull { it.id == 1 })

    val occurrence = JSONObject().put("id", "x@1").put("occurrence_title", "Title").put("trigger_at", now).put("scheduled_for", now)
    fun notice(language: String, minutes: Int): String? {
      // Only visibility and language are set, since showAdvance reads no importance.
      val series = JSONObject().put("notification_visibility", Notification.VISIBILITY_PUBLIC).put("notification_language", language)
      OccurrenceNotification.showAdvance(app, series, occurrence, minutes)
      // Each call reposts id 2 under the same tag, so exactly one notification carries that tag.
      return text(notifications.single { it.tag == "x@1" })
    }
    assertEquals("In 2 hours", notice("en", 120))
    assertEquals("In 1 day", notice("en", 1440))
    assertEquals("In 90 minutes", notice("en", 90))
    assertEquals("Через 2 часа", notice("ru", 120))
  }
}
