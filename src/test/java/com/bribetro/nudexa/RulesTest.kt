/*
 * Pins down rules that need no running engine. It covers how OccurrenceRecurrence turns an anchor,
 * a rule and a zone into slot times, how ManualSnoozeSchema brings an older database up and when
 * sync refuses one, and how NotificationGroupState judges dismissals. It also checks how
 * ExactAlarmAccess weighs the app op against the permission, and how NotificationPrivacy reads and
 * applies its stored settings.
 */
package com.bribetro.nudexa

import android.app.AppOpsManager
import android.os.Build
import androidx.core.app.NotificationCompat
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
  /**
   * Reads a local date-time in zone and returns its epoch milliseconds, so expected times can be
   * written as wall-clock text.
   */
  private fun at(text: String, zone: String = "UTC") = LocalDateTime.parse(text).atZone(ZoneId.of(zone)).toInstant().toEpochMilli()

  /**
   * Takes the anchor, the rule JSON and the zone name, in that order.
   */
  private fun rule(anchor: String, json: String, zone: String = "UTC") = OccurrenceRecurrence(at(anchor, zone), JSONObject(json), zone)

  @Test
  fun recurrenceKindsKeepTheirCalendarDates() {
    // Wednesday 7 January 2026, on Mondays and Fridays: every week, then every other week.
    val weekly = rule("2026-01-07T09:00", """{"kind":"weekly","weekdays":[5,1,5]}""")
    // Index 0 is the anchor, a Wednesday outside the rule, and index 1 is the first Friday after
    // it. Weekdays count Monday as 1 and Friday as 5, and the repeated 5 adds no extra slot.
    assertEquals(listOf("2026-01-09T09:00", "2026-01-12T09:00", "2026-01-16T09:00").map { at(it) }, (1..3).map(weekly::at))
    // Midnight before Tuesday falls after Monday's slot, index 2, so Friday's slot is the next.
    assertEquals(2, weekly.indexAtOrBefore(at("2026-01-13T00:00")))
    assertEquals(at("2026-01-16T09:00"), weekly.next(at("2026-01-13T00:00")))
    val biweekly = rule("2026-01-07T09:00", """{"kind":"weekly","weekdays":[1,5],"interval":2}""")
    // With interval 2, the week after the anchor's week is skipped: first the Friday of the anchor
    // week, then Monday and Friday two weeks on.
    assertEquals(listOf("2026-01-09T09:00", "2026-01-19T09:00", "2026-01-23T09:00").map { at(it) }, (1..3).map(biweekly::at))

    val monthly = rule("2026-01-31T09:00", """{"kind":"monthly","day":31}""")
    // A day beyond the month's end clamps to the month's last day, giving 28, 31 and 30; the 31st
    // comes back whenever the month has one.
    assertEquals(listOf("2026-02-28T09:00", "2026-03-31T09:00", "2026-04-30T09:00").map { at(it) }, (1..3).map(monthly::at))

    val yearly = rule("2028-02-29T09:00", """{"kind":"yearly","month":2,"day":29}""")
    // A leap-day anchor falls back to the month's last day in common years and returns to the leap
    // day four years on.
    assertEquals(at("2029-02-28T09:00"), yearly.at(1))
    assertEquals(at("2032-02-29T09:00"), yearly.at(4))

    // Berlin moves its clocks forward on 29 March 2026: the day is 23 hours long, and 9:00 stays.
    val daily = rule("2026-03-28T09:00", """{"kind":"daily"}""", "Europe/Berlin")
    assertEquals(at("2026-03-29T09:00", "Europe/Berlin"), daily.at(1))
    // Slots keep their wall-clock time across a clock change, so two slots can be 23 hours apart
    // instead of 24.
    assertEquals(23 * 60 * MINUTE, daily.at(1) - daily.at(0))

    // A null rule is a one-off: before the anchor, indexAtOrBefore gives -1 and next gives
    // Long.MAX_VALUE.
    val once = OccurrenceRecurrence(at("2026-01-07T09:00"), null, "UTC")
    assertEquals(-1, once.indexAtOrBefore(at("2026-01-01T00:00")))
    assertEquals(Long.MAX_VALUE, once.next(at("2026-01-01T00:00")))
  }

  @Test
  fun manualSnoozeSchemaBringsUpAVersion11DatabaseAndVersionsBelow10AreRefused() {
    val wake = System.currentTimeMillis() + 60 * MINUTE
    database {
      reminder("walk", wake - 120 * MINUTE)
      // Both rows are snoozed with trigger_at = wake. walk@1's next signal equals that time, and
      // walk@2's is a minute later.
      val insert = "INSERT INTO reminder_occurrences (id, reminder_id, scheduled_for, trigger_at, state, snooze_count, next_signal_at, occurrence_title) VALUES (?, 'walk', ?, ?, 'snoozed', 1, ?, 't')"
      execSQL(insert, arrayOf<Any>("walk@1", 1, wake, wake))
      execSQL(insert, arrayOf<Any>("walk@2", 2, wake, wake + MINUTE))
      // Dropping the index and both columns, then setting user_version to 11, rebuilds the shape
      // that ensure upgrades from.
      execSQL("DROP INDEX occurrences_manual_snooze_idx")
      execSQL("ALTER TABLE reminder_occurrences DROP COLUMN manual_snooze_at")
      execSQL("ALTER TABLE reminder_occurrences DROP COLUMN manual_snooze_retained")
      version = 11
      ManualSnoozeSchema.ensure(this)
      // ensure runs twice, and the second run must leave the upgraded table as it is.
      ManualSnoozeSchema.ensure(this)
    }
    // walk@1 gets its trigger as manual_snooze_at. walk@2, whose next signal differs, gets none
    // and a retained flag of 0.
    assertEquals(wake.toString(), value("SELECT manual_snooze_at FROM reminder_occurrences WHERE id = 'walk@1'"))
    assertNull(value("SELECT manual_snooze_at FROM reminder_occurrences WHERE id = 'walk@2'"))
    assertEquals("0", value("SELECT manual_snooze_retained FROM reminder_occurrences WHERE id = 'walk@2'"))
    assertEquals("occurrences_manual_snooze_idx", value("SELECT name FROM sqlite_master WHERE type = 'index' AND name = 'occurrences_manual_snooze_idx'"))

    // A user_version of 9 makes sync reject instead of upgrading.
    database { version = 9 }
    assertEquals("OCCURRENCE_SYNC_FAILED", call { exactAlarms.syncOccurrenceEngine("walk", it) }.rejection)
  }

  @Test
  fun groupStateRefusesAStaleDismissal() {
    val state = NotificationGroupState()
    val key = NotificationGroupState.Key("walk@1", 1)
    val child = NotificationGroupState.Child(key, "walk@1", 1, 7)
    state.posted(child)
    // Token 6 is older than the posted 7, so the dismissal is refused and the child stays visible.
    // Token 7 matches and hides it.
    assertFalse(state.dismissed(key, 6, listOf(child)))
    assertEquals(listOf(child), state.visible(listOf(child)))
    assertTrue(state.dismissed(key, 7, listOf(child)))
    assertEquals(emptyList<NotificationGroupState.Child>(), state.visible(listOf(child)))
    // A key it never saw is still recorded as gone.
    assertTrue(state.dismissed(NotificationGroupState.Key("call@1", 2), 1, emptyList()))
  }

  @Test
  fun exactAlarmAppOpModesDecideBeforeThePermission() {
    // On S the mode decides first: ALLOWED and FOREGROUND grant without the permission, ERRORED
    // and IGNORED refuse even with it, DEFAULT defers to the permission, and an unknown mode
    // refuses. On R even ERRORED is granted.
    val s = Build.VERSION_CODES.S
    assertTrue(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_ALLOWED, false))
    assertTrue(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_FOREGROUND, false))
    assertFalse(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_ERRORED, true))
    assertFalse(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_IGNORED, true))
    assertTrue(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_DEFAULT, true))
    assertFalse(ExactAlarmAccess.isPermissionGranted(s, AppOpsManager.MODE_DEFAULT, false))
    assertFalse(ExactAlarmAccess.isPermissionGranted(s, 42, false))
    assertTrue(ExactAlarmAccess.isPermissionGranted(Build.VERSION_CODES.R, AppOpsManager.MODE_ERRORED, false))
  }

  @Test
  fun notificationPrivacyReadsItsStoredValues() {
    // With nothing stored, the defaults are private visibility and the system language.
    assertEquals(NotificationPrivacy.Settings(NotificationCompat.VISIBILITY_PRIVATE, "system"), NotificationPrivacy.read(app))
    fun store(key: String, json: String) =
      database { execSQL("INSERT OR REPLACE INTO app_settings (key, value_json) VALUES (?, ?)", arrayOf(key, json)) }
    // The stored value is read as JSON. Quoted names map to their levels, and an unquoted public
    // falls back to private.
    mapOf(
      "\"public\"" to NotificationCompat.VISIBILITY_PUBLIC,
      "\"secret\"" to NotificationCompat.VISIBILITY_SECRET,
      "\"private\"" to NotificationCompat.VISIBILITY_PRIVATE,
      "public" to NotificationCompat.VISIBILITY_PRIVATE,
    ).forEach { (json, visibility) ->
      store(NotificationPrivacy.SETTING_KEY, json)
      database { assertEquals(json, visibility, NotificationPrivacy.readVisibility(this)) }
    }
    // A stored "ru" is taken as it is, while "de" reads as system.
    store("app_language_v1", "\"ru\"")
    assertEquals("ru", NotificationPrivacy.read(app).language)
    store("app_language_v1", "\"de\"")
    assertEquals("system", NotificationPrivacy.read(app).language)

    // Private keeps a redacted public version in the chosen language; other levels keep none.
    fun publicTitle(settings: NotificationPrivacy.Settings) =
      NotificationPrivacy.apply(app, NotificationCompat.Builder(app, "normal"), "normal", settings).build()
        .publicVersion?.extras?.getString(NotificationCompat.EXTRA_TITLE)
    // Only private adds a public version, titled in the chosen language, or from the default
    // resources for system.
    assertEquals("Напоминание", publicTitle(NotificationPrivacy.Settings(NotificationCompat.VISIBILITY_PRIVATE, "ru")))
    assertEquals("Reminder", publicTitle(NotificationPrivacy.Settings(NotificationCompat.VISIBILITY_PRIVATE, "system")))
    assertNull(publicTitle(NotificationPrivacy.Settings(NotificationCompat.VISIBILITY_PUBLIC, "ru")))
  }
}
