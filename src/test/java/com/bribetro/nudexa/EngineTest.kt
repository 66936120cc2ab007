/*
 * Drives the occurrence engine through NudexaExactAlarms on a database the helpers fill. Syncing a
 * reminder creates its current occurrence with the id "<series>@<scheduled ms>" and sets one exact
 * alarm per series. Commands then carry the occurrence id, a type and the revision they expect.
 * The tests follow each command into reminder_occurrences, reminders, reminder_events, the shadow
 * AlarmManager and the posted notifications, and check that restore and boot re-arm confirmed
 * series.
 */
package com.bribetro.nudexa

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineTest {
  /**
   * Rounded down to a whole minute, so every slot time built from it is a whole minute, as the ids
   * and alarm times checked below expect. Example: 10:07:42.500 becomes 10:07:00.000.
   */
  private val now = System.currentTimeMillis() / MINUTE * MINUTE
  /**
   * The rule for a daily series. Reminders made without it are one-offs.
   */
  private val daily = """{"kind":"daily"}"""

  private fun command(json: String) = call { exactAlarms.occurrenceCommand(json, it) }

  private fun occurrence(column: String, id: String) = value("SELECT $column FROM reminder_occurrences WHERE id = ?", id)

  /**
   * The series id of each scheduled alarm, sorted, so the checks ignore scheduling order.
   */
  private fun alarmTargets() = alarms.scheduledAlarms.map { shadowOf(it.operation!!).savedIntent.getStringExtra("reminderId") }.sorted()

  @Test
  fun occurrenceCommandsSnoozeCompleteAndReopenAnOccurrence() {
    database { reminder("walk", now - MINUTE) }
    sync("walk")
    val id = "walk@${now - MINUTE}"
    val wake = now + 10 * MINUTE

    // Each accepted command resolves with the occurrence id and raises lifecycle_revision by one.
    // So snooze needs revision 0, complete needs 1 and reopen needs 2.
    assertEquals(id, command("""{"id":"$id","type":"snooze","revision":0,"triggerAt":$wake}""").value)
    assertEquals("snoozed", occurrence("state", id))
    assertEquals(wake.toString(), occurrence("manual_snooze_at", id))
    assertEquals(id, command("""{"id":"$id","type":"complete","revision":1}""").value)
    // Completing the only occurrence of a one-off completes the reminder. Reopening returns them
    // to pending and active.
    assertEquals("completed", value("SELECT status FROM reminders WHERE id = 'walk'"))
    assertEquals(id, command("""{"id":"$id","type":"reopen","revision":2}""").value)
    assertEquals("pending", occurrence("lifecycle_state", id))
    assertEquals("active", value("SELECT status FROM reminders WHERE id = 'walk'"))
    // Events come back in revision order, and reopen is logged as rescheduled.
    assertEquals("snoozed,completed,rescheduled", value("SELECT group_concat(event_type) FROM (SELECT event_type FROM reminder_events ORDER BY json_extract(payload_json, '$.revision'))"))
  }

  @Test
  fun staleOrMalformedCommandsChangeNothing() {
    database { reminder("walk", now - MINUTE) }
    sync("walk")
    val id = "walk@${now - MINUTE}"
    // A revision other than the current 0 resolves with null and changes nothing. A snooze into
    // the past, an unknown type and broken JSON are rejected instead.
    assertEquals(Outcome(null), command("""{"id":"$id","type":"complete","revision":5}"""))
    assertEquals("OCCURRENCE_COMMAND_FAILED", command("""{"id":"$id","type":"snooze","revision":0,"triggerAt":${now - 1}}""").rejection)
    assertEquals("OCCURRENCE_COMMAND_FAILED", command("""{"id":"$id","type":"pause","revision":0}""").rejection)
    assertEquals("OCCURRENCE_COMMAND_FAILED", command("""{"id":"$id",""").rejection)
    assertEquals("pending", occurrence("lifecycle_state", id))
    assertEquals("0", occurrence("lifecycle_revision", id))
  }

  @Test
  fun skipByDateTakesOnlyASlotOfTheSeries() {
    database { reminder("walk", now - MINUTE, daily) }
    sync("walk")
    val current = "walk@${now - MINUTE}"
    // Two daily slots after the current one: the anchor plus 2 × 1440 minutes.
    val dayAfterTomorrow = now - MINUTE + 2 * 1440 * MINUTE
    // A skip names another slot by scheduledFor and creates that slot's occurrence as skipped,
    // leaving the current occurrence alone.
    assertEquals(current, command("""{"id":"$current","type":"skip","revision":0,"scheduledFor":$dayAfterTomorrow}""").value)
    assertEquals("skipped", occurrence("lifecycle_state", "walk@$dayAfterTomorrow"))
    // One minute past a slot is not a slot of the series, so the skip is rejected.
    assertEquals("OCCURRENCE_COMMAND_FAILED", command("""{"id":"$current","type":"skip","revision":0,"scheduledFor":${dayAfterTomorrow + MINUTE}}""").rejection)
  }

  @Test
  fun removeDeletesAOneOffSeriesButCancelsOneOccurrenceOfARepeatingOne() {
    database {
      reminder("once", now - MINUTE)
      reminder("walk", now - MINUTE, daily)
    }
    listOf("once", "walk").forEach(::sync)
    command("""{"id":"once@${now - MINUTE}","type":"complete","revision":0}""")
    // remove on a one-off deletes the reminder together with its events.
    assertEquals("once@${now - MINUTE}", command("""{"id":"once@${now - MINUTE}","type":"remove"}""").value)
    assertNull(value("SELECT id FROM reminders WHERE id = 'once'"))
    assertNull(value("SELECT id FROM reminder_events WHERE reminder_id = 'once'"))

    // On a repeating series, remove cancels only this occurrence. The series stays active, and its
    // current occurrence moves to the next day.
    command("""{"id":"walk@${now - MINUTE}","type":"remove"}""")
    assertEquals("cancelled", occurrence("lifecycle_state", "walk@${now - MINUTE}"))
    assertEquals("active", value("SELECT status FROM reminders WHERE id = 'walk'"))
    assertEquals("walk@${now - MINUTE + 1440 * MINUTE}", value("SELECT current_occurrence_id FROM reminders WHERE id = 'walk'"))
    // remove-series cancels the whole series, and no series alarm is left.
    command("""{"id":"walk@${now - MINUTE + 1440 * MINUTE}","type":"remove-series"}""")
    assertEquals("cancelled", value("SELECT status FROM reminders WHERE id = 'walk'"))
    assertEquals(emptyList<String>(), alarmTargets())
  }

  @Test
  fun syncSetsTheSeriesAlarmAtItsAdvanceNotice() {
    database { reminder("walk", now + 60 * MINUTE, advanceMinutes = 15) }
    sync("walk")
    val alarm = alarms.peekNextScheduledAlarm()!!
    // Example: due at now + 60 minutes with 15 minutes' notice, the alarm rings at now + 45
    // minutes.
    assertEquals(now + 45 * MINUTE, alarm.triggerAtMs)
    val target = shadowOf(alarm.operation!!).savedIntent
    assertEquals(PersistentReminderReceiver::class.java.name, target.component!!.className)
    assertEquals("walk", target.getStringExtra("reminderId"))
    assertEquals("walk@${now + 60 * MINUTE}", value("SELECT current_occurrence_id FROM reminders WHERE id = 'walk'"))
  }

  @Test
  fun syncRemovesTheNotificationsOfAResolvedOccurrenceAndTheSummary() {
    database { reminder("walk", now - MINUTE, importance = "important") }
    sync("walk")
    send(alarms.peekNextScheduledAlarm()!!.operation!!)
    // The two notifications are the signal and the group summary.
    assertEquals(2, notifications.size)
    // The next signal of an important reminder is 10 minutes after its time.
    assertEquals(now + 9 * MINUTE, alarms.peekNextScheduledAlarm()!!.triggerAtMs)

    // Resolving the occurrence in the database alone is enough: the next sync removes its
    // notifications and, with no child left, the summary.
    database { execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'completed'") }
    sync("walk")
    assertEquals(emptyList<String>(), notifications.map { it.tag })
  }

  @Test
  fun cancelOccurrenceAlarmRemovesTheSeriesAlarmAndNotifications() {
    database { reminder("walk", now - MINUTE, daily) }
    sync("walk")
    send(alarms.peekNextScheduledAlarm()!!.operation!!)
    assertEquals(listOf("walk"), alarmTargets())
    assertEquals(2, notifications.size)

    // Removes the series alarm and all of its notifications, summary included.
    assertResolved(call { exactAlarms.cancelOccurrenceAlarm("walk", it) })
    assertEquals(emptyList<String>(), alarmTargets())
    assertEquals(0, notifications.size)
  }

  @Test
  fun restoreAndBootGiveEveryConfirmedSeriesItsAlarm() {
    database {
      reminder("walk", now + 60 * MINUTE)
      reminder("call", now + 90 * MINUTE, daily)
      reminder("old", now + 30 * MINUTE)
      // The legacy anchor state keeps "old" out of the restore, even though its time is the
      // nearest.
      execSQL("UPDATE reminders SET series_anchor_state = 'legacy' WHERE id = 'old'")
    }
    assertResolved(call { exactAlarms.restorePersistentReminders(it) })
    assertEquals(listOf("call", "walk"), alarmTargets())

    // The alarms are cleared first, so the boot broadcast must set them again by itself.
    listOf("call", "walk").forEach { PersistentReminderAlarm.cancel(app, it) }
    deliver { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) }
    assertEquals(listOf("call", "walk"), alarmTargets())
  }
}
