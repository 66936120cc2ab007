/*
 * Runs reminder occurrences against a SQLite database. Commands change one occurrence or a whole
 * series, and sync turns the stored state into due notifications, an advance notice and one
 * rescheduled alarm per series. Each database pass first runs reconcile, which moves the series'
 * current occurrence up to the latest due recurrence time and supersedes older pending ones, so
 * commands and delivery work from the same current occurrence. The public entry points each open
 * their own connection and are @Synchronized on the object, so they run one at a time; execute
 * commits a command before calling sync, which re-enters the same lock.
 */
package com.bribetro.nudexa

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Synchronous public boundary for occurrence commands, delivery and recovery. */
object OccurrenceEngine {
  /**
   * Opens the existing reminder database for writing; without a create flag the open fails when
   * the file is missing, which is why restore checks for the file first. Schemas below version 10
   * are refused, and versions 10 and 11 get ManualSnoozeSchema.ensure before use.
   */
  private fun open(context: Context): SQLiteDatabase {
    val db = SQLiteDatabase.openDatabase(PersistentReminderState.databaseFile(context).absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
    try {
      // Foreign key enforcement is set per connection, so it is turned on at every open; deletes
      // such as the single-reminder delete in command then follow the schema's foreign key rules.
      db.setForeignKeyConstraintsEnabled(true)
      check(db.version >= 10) { "Нужна миграция базы напоминаний" }
      if (db.version < 12) ManualSnoozeSchema.ensure(db)
    } catch (error: Exception) {
      // The caller's use block never gets the connection, so it is closed here.
      db.close()
      throw error
    }
    return db
  }

  /**
   * Returns only the first row as JSON, or null when there is none. Integer columns become Long
   * and SQL NULL becomes JSONObject.NULL so isNull works; every other type is read as a string.
   * Callers that need several rows query the ids and call this once per id.
   */
  private fun SQLiteDatabase.row(sql: String, vararg args: String): JSONObject? = rawQuery(sql, args).use {
    if (!it.moveToFirst()) return null
    JSONObject().also { json -> it.columnNames.forEachIndexed { index, name ->
      json.put(name, if (it.isNull(index)) JSONObject.NULL else if (it.getType(index) == Cursor.FIELD_TYPE_INTEGER) it.getLong(index) else it.getString(index))
    } }
  }

  /**
   * Accepts either a series id or an occurrence id and returns the series id, checking the
   * reminders table first; null when neither table knows the id.
   */
  private fun seriesId(db: SQLiteDatabase, id: String): String? =
    db.row("SELECT id FROM reminders WHERE id = ?", id)?.getString("id")
      ?: db.row("SELECT reminder_id FROM reminder_occurrences WHERE id = ?", id)?.getString("reminder_id")

  /**
   * Builds the recurrence from the series anchor, rule and timezone, and throws if the anchor is
   * not confirmed. A SQL NULL recurrence_json arrives as JSONObject.NULL, which optString renders
   * as the text "null", so that value and a blank one both mean a series without a rule.
   */
  private fun rule(series: JSONObject) = run {
    check(series.getString("series_anchor_state") == "confirmed") { "Подтвердите расписание старой серии" }
    val recurrence = series.optString("recurrence_json", "null")
    OccurrenceRecurrence(
      series.getLong("series_anchor_at"),
      if (recurrence == "null" || recurrence.isBlank()) null else JSONObject(recurrence),
      series.getString("timezone"),
    )
  }

  /**
   * Creates the occurrence at time at, or keeps it if it already exists, and returns its row. Ids
   * are the series id, "@" and the time: series r1 at 1700000000000 gives r1@1700000000000. INSERT
   * OR IGNORE leaves an existing row untouched, so a completed or skipped occurrence stays that
   * way. New rows start pending, with trigger and first signal at the scheduled time, and copy the
   * series title, note and category.
   */
  private fun ensureOccurrence(db: SQLiteDatabase, id: String, at: Long): JSONObject {
    val occurrenceId = "$id@$at"
    db.execSQL(
      """INSERT OR IGNORE INTO reminder_occurrences
      (id, reminder_id, scheduled_for, trigger_at, state, lifecycle_state, next_signal_at,
       occurrence_title, occurrence_note, occurrence_category_id, content_snapshot)
      SELECT ?, ?, ?, ?, 'scheduled', 'pending', ?, title, note, category_id, 1
      FROM reminders WHERE id = ?""",
      arrayOf(occurrenceId, id, at, at, at, id),
    )
    // Attachment links are copied from the series; OR IGNORE keeps repeated calls from duplicating
    // them.
    db.execSQL(
      "INSERT OR IGNORE INTO occurrence_attachment_links (occurrence_id, asset_id, sort_order) SELECT ?, asset_id, sort_order FROM reminder_attachment_links WHERE reminder_id = ?",
      arrayOf(occurrenceId, id),
    )
    // The series row must exist; otherwise the insert selects nothing, this lookup finds no row
    // and !! throws.
    return db.row("SELECT * FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, at.toString())!!
  }

  /**
   * Walks forward from after to the first recurrence time whose occurrence is missing or still
   * pending, passing over completed, skipped and cancelled ones. Long.MAX_VALUE from next ends the
   * walk and is returned to signal that no time is left.
   */
  private fun nextAllowed(db: SQLiteDatabase, id: String, recurrence: OccurrenceRecurrence, after: Long): Long {
    var next = recurrence.next(after)
    while (next != Long.MAX_VALUE) {
      val state = db.row("SELECT lifecycle_state FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, next.toString())?.optString("lifecycle_state")
      if (state == null || state == "pending") return next
      next = recurrence.next(next)
    }
    return next
  }

  /**
   * The payload revision is the snapshot's revision plus one, because callers pass the row they
   * read before their UPDATE bumped it; a row at revision 3 logs revision 4.
   */
  private fun event(db: SQLiteDatabase, occ: JSONObject, type: String, now: Long) = db.execSQL(
    "INSERT INTO reminder_events (id, reminder_id, occurrence_id, event_type, payload_json, created_at) VALUES (?, ?, ?, ?, ?, ?)",
    arrayOf(UUID.randomUUID().toString(), occ.getString("reminder_id"), occ.getString("id"), type, JSONObject().put("revision", occ.getLong("lifecycle_revision") + 1).put("scheduledFor", occ.getLong("scheduled_for")).toString(), now),
  )

  /**
   * Brings the stored current occurrence in line with the clock and returns it, or null when the
   * series is inactive or has no time left. Without a stored current id it starts at the anchor
   * occurrence.
   */
  private fun reconcile(db: SQLiteDatabase, series: JSONObject, now: Long): JSONObject? {
    if (series.getString("status") != "active") return null
    val id = series.getString("id")
    val recurrence = rule(series)
    var current = (if (series.isNull("current_occurrence_id")) null else db.row("SELECT * FROM reminder_occurrences WHERE id = ?", series.getString("current_occurrence_id")))
      ?: ensureOccurrence(db, id, series.getLong("series_anchor_at"))
    // For a repeating series, walks back from the latest recurrence time at or before now until it
    // reaches the current occurrence's time. The first time that is not skipped or cancelled
    // becomes current, and older pending, unsuperseded occurrences lose their automatic signal.
    // Example: daily at 9:00, current on Monday, now Wednesday 10:00: Wednesday becomes current
    // and Monday and Tuesday are superseded; if Wednesday was skipped, Tuesday is chosen.
    if (recurrence.repeating) {
      var index = recurrence.indexAtOrBefore(now)
      while (index >= 0) {
        val selected = recurrence.at(index)
        if (selected <= current.getLong("scheduled_for")) break
        val existing = db.row("SELECT lifecycle_state FROM reminder_occurrences WHERE reminder_id = ? AND scheduled_for = ?", id, selected.toString())
        // A time with no row yields null here, which is not in the list, so that time is taken.
        if (existing?.optString("lifecycle_state") !in listOf("skipped", "cancelled")) {
          // A manual snooze on a superseded occurrence survives through manual_snooze_retained,
          // which signalAt and occurrenceRows still honour.
          db.execSQL("UPDATE reminder_occurrences SET signals_superseded_at = ?, next_signal_at = NULL, manual_snooze_retained = CASE WHEN manual_snooze_at IS NOT NULL THEN 1 ELSE manual_snooze_retained END, lifecycle_revision = lifecycle_revision + 1 WHERE reminder_id = ? AND scheduled_for < ? AND lifecycle_state = 'pending' AND signals_superseded_at IS NULL", arrayOf(selected, id, selected))
          current = ensureOccurrence(db, id, selected)
          break
        }
        index--
      }
    }
    // A resolved current occurrence is replaced by the next allowed one; when none is left, the
    // series keeps no next trigger and null is returned.
    if (current.optString("lifecycle_state") != "pending") {
      val nextAllowedAt = nextAllowed(db, id, recurrence, current.getLong("scheduled_for"))
      if (nextAllowedAt == Long.MAX_VALUE) { db.execSQL("UPDATE reminders SET next_trigger_at = NULL WHERE id = ?", arrayOf(id)); return null }
      current = ensureOccurrence(db, id, nextAllowedAt)
    }
    // Persists the outcome so the next read of the series sees the same current occurrence and
    // trigger time.
    db.execSQL("UPDATE reminders SET current_occurrence_id = ?, next_trigger_at = ? WHERE id = ?", arrayOf(current.getString("id"), current.getLong("trigger_at"), id))
    return current
  }

  /**
   * Applies one action to a series that execute has already reconciled. Returns the affected
   * occurrence id, or null when a guard fails: several check calls pass a lambda containing return
   * null, and because check is inline, that lambda returns null from command instead of throwing.
   */
  private fun command(db: SQLiteDatabase, series: JSONObject, input: JSONObject, now: Long): String? {
    val seriesId = series.getString("id")
    val target = db.row("SELECT * FROM reminder_occurrences WHERE id = ? AND reminder_id = ?", input.getString("id"), seriesId)
    val action = input.getString("type")
    // Removing a non-current occurrence, any occurrence of a repeating series, or one in a
    // cancelled series cancels only that occurrence. Otherwise a repeating series is cancelled as
    // a whole and a single reminder is deleted.
    if (action == "remove" || action == "remove-series") {
      val targetId = input.getString("id")
      if (action == "remove" && target != null && (targetId != series.optString("current_occurrence_id") || rule(series).repeating || series.getString("status") == "cancelled")) {
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'cancelled', state = 'cancelled', next_signal_at = NULL, manual_snooze_at = NULL, manual_snooze_retained = 0, resolved_at = ?, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf(now, targetId))
        return targetId
      }
      if (rule(series).repeating) {
        db.execSQL("UPDATE reminders SET status = 'cancelled', next_trigger_at = NULL, updated_at = ? WHERE id = ?", arrayOf(now, seriesId))
        // Pending occurrences scheduled after now become cancelled; earlier pending ones keep
        // their state but lose every signal and snooze, and are marked superseded if they were not
        // already.
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = CASE WHEN scheduled_for > ? THEN 'cancelled' ELSE lifecycle_state END, next_signal_at = NULL, manual_snooze_at = NULL, manual_snooze_retained = 0, signals_superseded_at = COALESCE(signals_superseded_at, ?), lifecycle_revision = lifecycle_revision + 1 WHERE reminder_id = ? AND lifecycle_state = 'pending'", arrayOf(now, now, seriesId))
        return targetId
      }
      db.execSQL("DELETE FROM reminders WHERE id = ?", arrayOf(seriesId))
      return targetId
    }
    // Every action below needs an existing target, and a missing one throws; a revision that
    // differs from the input returns null without any change.
    checkNotNull(target) { "Срабатывание не найдено" }
    check(target.getLong("lifecycle_revision") == input.getLong("revision")) { return null }
    if (action == "reopen") {
      check(target.getString("lifecycle_state") == "completed") { return null }
      // Reopening returns a completed occurrence to pending; its first signal is restored only
      // when trigger_at is still ahead and the occurrence was never superseded.
      db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'pending', state = 'scheduled', resolved_at = NULL, manual_snooze_at = NULL, manual_snooze_retained = 0, next_signal_at = CASE WHEN trigger_at > ? AND signals_superseded_at IS NULL THEN trigger_at ELSE NULL END, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf(now, target.getString("id")))
      if (!rule(series).repeating) db.execSQL("UPDATE reminders SET status = 'active', completed_at = NULL WHERE id = ?", arrayOf(seriesId))
      event(db, target, "rescheduled", now)
      return target.getString("id")
    }
    // Other actions need a pending target; complete also works on a series that is no longer
    // active, while skip and snooze need an active one.
    check(target.getString("lifecycle_state") == "pending") { return null }
    check(action == "complete" || series.getString("status") == "active") { return null }
    // A skip by date must name an exact recurrence time, since at(indexAtOrBefore(selected)) gives
    // back selected only for a time in the series. The revision check above applied to the
    // requested occurrence, while the skip lands on the occurrence of that date, created here if
    // needed. Without scheduledFor a skip falls into the when below, where only complete and
    // snooze are handled and any other action throws.
    if (action == "skip" && input.has("scheduledFor")) {
      val selected = input.getLong("scheduledFor")
      val recurrence = rule(series)
      require(recurrence.repeating && recurrence.at(recurrence.indexAtOrBefore(selected)) == selected) { "Дата не входит в серию" }
      val skipped = ensureOccurrence(db, seriesId, selected)
      check(skipped.getString("lifecycle_state") == "pending") { return null }
      db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'skipped', state = 'skipped', resolved_at = ?, next_signal_at = NULL, manual_snooze_at = NULL, manual_snooze_retained = 0, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf(now, skipped.getString("id")))
      event(db, skipped, "skipped", now)
    } else when (action) {
      "complete" -> {
        // Completing ends a single reminder as a whole; in a repeating series the reconcile run
        // after the command moves on to the next allowed time.
        db.execSQL("UPDATE reminder_occurrences SET lifecycle_state = 'completed', state = 'completed', resolved_at = ?, next_signal_at = NULL, manual_snooze_at = NULL, manual_snooze_retained = 0, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf(now, target.getString("id")))
        if (!rule(series).repeating) db.execSQL("UPDATE reminders SET status = 'completed', completed_at = ?, next_trigger_at = NULL WHERE id = ?", arrayOf(now, seriesId))
        event(db, target, "completed", now)
      }
      "snooze" -> {
        // Snoozing needs a trigger time already reached and an occurrence that is either not
        // superseded or still holds a retained manual snooze. The wake time becomes both
        // trigger_at and manual_snooze_at, and signal_count restarts at zero.
        check((target.isNull("signals_superseded_at") || target.optInt("manual_snooze_retained") == 1) && target.getLong("trigger_at") <= now) { return null }
        val wakeAt = input.getLong("triggerAt")
        require(wakeAt > now) { "Время отложения должно быть в будущем" }
        db.execSQL("UPDATE reminder_occurrences SET trigger_at = ?, manual_snooze_at = ?, next_signal_at = NULL, signal_count = 0, state = 'snoozed', snooze_count = snooze_count + 1, lifecycle_revision = lifecycle_revision + 1 WHERE id = ?", arrayOf(wakeAt, wakeAt, target.getString("id")))
        event(db, target, "snoozed", now)
      }
      else -> error("Неизвестное действие")
    }
    // updated_at is touched for skip, complete, snooze and reopen alike; remove actions returned
    // earlier, and only cancelling a whole series sets it there.
    db.execSQL("UPDATE reminders SET updated_at = ? WHERE id = ?", arrayOf(now, seriesId))
    return target.getString("id")
  }

  /** Applies one occurrence command; returns the requested id, or null when the command was not applied. */
  @Synchronized fun execute(context: Context, input: JSONObject, now: Long = System.currentTimeMillis()): String? {
    // Runs the command in one transaction on its own connection: reconcile, reload the series
    // because reconcile rewrote current_occurrence_id, apply, then reconcile again so a resolved
    // current occurrence moves on. Any exception rolls back every step and leaves through use,
    // which closes the connection.
    val (seriesId, occurrenceId, result) = open(context).use { db ->
      db.beginTransaction()
      try {
        val seriesId = seriesId(db, input.getString("id"))
        val series = seriesId?.let { db.row("SELECT * FROM reminders WHERE id = ?", it) }
        var occurrenceId: String? = null
        var result: String? = null
        if (series != null) {
          reconcile(db, series, now)
          val loaded = db.row("SELECT * FROM reminders WHERE id = ?", seriesId!!)!!
          // A skip by date targets the occurrence of that date, not the requested one.
          occurrenceId = if (input.getString("type") == "skip" && input.has("scheduledFor")) "$seriesId@${input.getLong("scheduledFor")}" else input.getString("id")
          result = command(db, loaded, input, now)
          // The series is read again because the command may have changed its status or deleted
          // it; a deleted series skips this reconcile.
          db.row("SELECT * FROM reminders WHERE id = ?", seriesId)?.let { reconcile(db, it, now) }
        }
        db.setTransactionSuccessful()
        Triple(seriesId, occurrenceId, result)
      } finally { db.endTransaction() }
    }
    // Notification and alarm work happens only after commit. Whether or not the command applied,
    // the alarm is cancelled and a sync without delivery reschedules it from the committed state.
    if (seriesId != null) {
      if (result != null) {
        // remove-series clears every notification of the series; any other applied command clears
        // only the affected occurrence's notifications.
        if (input.getString("type") == "remove-series") OccurrenceNotification.cancelSeries(context, seriesId)
        else if (occurrenceId != null) OccurrenceNotification.cancelOccurrence(context, seriesId, occurrenceId, 1, 2)
      }
      PersistentReminderAlarm.cancel(context, seriesId)
      sync(context, seriesId, deliver = false, now)
    }
    return result
  }

  /** Pending occurrences that are current or carry a manual or retained snooze. */
  private fun occurrenceRows(db: SQLiteDatabase, reminderId: String): List<JSONObject> =
    db.rawQuery(
      """SELECT id FROM reminder_occurrences WHERE reminder_id = ? AND lifecycle_state = 'pending'
      AND (id = (SELECT current_occurrence_id FROM reminders WHERE id = ?)
        OR manual_snooze_at IS NOT NULL OR manual_snooze_retained = 1)""",
      arrayOf(reminderId, reminderId),
    ).use { cursor ->
      buildList {
        // The id query is read to the end, and each id is then loaded through row, which returns
        // only the first matching row.
        while (cursor.moveToNext()) add(db.row("SELECT * FROM reminder_occurrences WHERE id = ?", cursor.getString(0))!!)
      }
    }

  /**
   * Computes the next automatic signal after one that is being published. Persistent series repeat
   * at a fixed interval from now of at least one minute, so the default of 10 gives now plus
   * 600000 ms. Important series use the listed minutes after trigger_at and take the earliest one
   * still ahead: trigger 9:00, intervals 10, 30 and 60, and now 9:15 give 9:30, and after 10:00
   * none is left. Other importance values get no repeat.
   */
  private fun nextAutomaticSignal(
    db: SQLiteDatabase, series: JSONObject, occurrence: JSONObject, now: Long,
  ): Long? {
    // A missing setting row yields an empty object, so every field falls back to its default.
    val settings = db.row("SELECT value_json FROM app_settings WHERE key = 'reminder_mode_settings_v1'")
      ?.optString("value_json")?.let(::JSONObject) ?: JSONObject()
    return when (series.getString("importance")) {
      "persistent" -> now + settings.optInt("persistentIntervalMinutes", 10).coerceAtLeast(1) * 60_000L
      "important" -> {
        val intervals = settings.optJSONArray("importantRepeatIntervalsMinutes")
          ?: JSONArray("[10,30,60]")
        (0 until intervals.length()).map {
          occurrence.getLong("trigger_at") + intervals.getLong(it) * 60_000L
        }.filter { it > now }.minOrNull()
      }
      else -> null
    }
  }

  /** Time of the next signal for an occurrence, or null when it has none. */
  private fun signalAt(occurrence: JSONObject, activeId: String?): Long? {
    // The first matching case wins: an unsuperseded manual snooze on the active occurrence, then
    // any retained manual snooze, then the active occurrence's scheduled signal if it is not
    // superseded. Inactive occurrences signal only through a retained snooze.
    val active = occurrence.getString("id") == activeId
    return when {
      active && !occurrence.isNull("manual_snooze_at") && occurrence.isNull("signals_superseded_at") -> occurrence.getLong("manual_snooze_at")
      !occurrence.isNull("manual_snooze_at") && occurrence.optInt("manual_snooze_retained") == 1 -> occurrence.getLong("manual_snooze_at")
      active && occurrence.isNull("signals_superseded_at") && !occurrence.isNull("next_signal_at") -> occurrence.getLong("next_signal_at")
      else -> null
    }
  }

  /** Publishes due signals one transaction at a time and returns the first failure. */
  private fun deliverDue(
    context: Context, db: SQLiteDatabase, reminderId: String, now: Long,
    publish: (Context, JSONObject, JSONObject) -> Unit,
  ): Exception? {
    // The first transaction only picks the due candidates, ordered by signal time and then by id.
    val candidates = mutableListOf<String>()
    db.transaction {
      val series = db.row("SELECT * FROM reminders WHERE id = ?", reminderId) ?: return@transaction
      if (series.getString("series_anchor_state") != "confirmed") return@transaction
      val active = reconcile(db, series, now)
      val activeId = active?.getString("id")
      if (series.getString("status") != "active") return@transaction
      occurrenceRows(db, reminderId).mapNotNull { row -> signalAt(row, activeId)?.let { row.getString("id") to it } }
        .filter { it.second <= now }.sortedWith(compareBy({ it.second }, { it.first })).mapTo(candidates) { it.first }
    }
    var failure: Exception? = null
    // Each candidate gets its own transaction and is checked again, so a failed publish rolls back
    // only its own update and the loop goes on; the first error is returned and later ones are
    // dropped.
    for (occurrenceId in candidates) {
      try {
        db.transaction {
          val series = db.row("SELECT * FROM reminders WHERE id = ?", reminderId) ?: return@transaction
          if (series.getString("status") != "active") return@transaction
          val active = reconcile(db, series, now)
          val activeId = active?.getString("id")
          val candidate = db.row("SELECT * FROM reminder_occurrences WHERE id = ? AND reminder_id = ? AND lifecycle_state = 'pending'", occurrenceId, reminderId) ?: return@transaction
          // Goes on only when a signal exists and is due; a null or future time makes the
          // expression true and ends the block.
          if (signalAt(candidate, activeId)?.let { it > now } != false) return@transaction
          // With notifications off, nothing is recorded and the candidate stays due.
          if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return@transaction
          publishPrimary(context, db, localizedSeries(db, series), candidate, activeId, now, publish)
        }
      } catch (error: Exception) {
        if (failure == null) failure = error
      }
    }
    return failure
  }

  private fun publishPrimary(
    context: Context, db: SQLiteDatabase, series: JSONObject, occurrence: JSONObject, activeId: String?,
    now: Long, publish: (Context, JSONObject, JSONObject) -> Unit,
  ) {
    // Only the active, unsuperseded occurrence gets a further automatic signal; others, including
    // retained snoozes, fire once.
    val rescheduledNext = if (occurrence.getString("id") != activeId || !occurrence.isNull("signals_superseded_at")) null
      else nextAutomaticSignal(db, series, occurrence, now)
    // Publishing comes before the UPDATE, so an exception from publish skips the write and the
    // enclosing transaction rolls back, leaving the signal due.
    publish(context, series, occurrence)
    // The manual snooze is consumed, and next_signal_at holds the computed repeat, or NULL when
    // there is none.
    db.execSQL(
      "UPDATE reminder_occurrences SET signal_count = signal_count + 1, last_notified_at = ?, manual_snooze_at = NULL, next_signal_at = ?, state = 'triggered' WHERE id = ?",
      arrayOf(now, rescheduledNext, occurrence.getString("id")),
    )
  }

  /**
   * An advance notice is due only when the series has a positive notice and the occurrence is
   * scheduled, unsnoozed and unsuperseded, and has not had a notice yet.
   */
  private fun advancePending(series: JSONObject, occurrence: JSONObject) =
    series.optInt("advance_notice_minutes", 0) > 0 && occurrence.isNull("advance_notified_at")
      && occurrence.isNull("manual_snooze_at") && occurrence.optString("state") == "scheduled"
      && occurrence.isNull("signals_superseded_at")

  /**
   * Commits only when block returns normally. A labelled return@transaction ends the block
   * normally and still commits, while a plain return from the caller, as in sync, leaves without
   * setTransactionSuccessful and rolls back.
   */
  private inline fun <T> SQLiteDatabase.transaction(block: () -> T): T {
    beginTransaction()
    try { return block().also { setTransactionSuccessful() } } finally { endTransaction() }
  }

  private fun localizedSeries(db: SQLiteDatabase, series: JSONObject): JSONObject {
    // The language setting is stored as a JSON string, so the surrounding quotes are stripped;
    // without a row it is "system". The series object is changed in place and returned.
    val language = db.row("SELECT value_json FROM app_settings WHERE key = 'app_language_v1'")
      ?.optString("value_json")?.trim()?.removeSurrounding("\"") ?: "system"
    series.put("notification_language", language)
    series.put("notification_visibility", NotificationPrivacy.readVisibility(db))
    return series
  }

  /**
   * Brings one series' notifications and alarm in line with the database. When asked, it first
   * delivers due signals; then, in one transaction, it gathers the earliest moment the series
   * needs attention, from the next allowed occurrence, each signal time and the advance notice.
   * After the connection closes, it replaces the alarm and prunes notifications outside the kept
   * ids, and only then rethrows the first delivery failure, so scheduling still happens when
   * publishing failed.
   */
  @Synchronized
  fun sync(
    context: Context, targetId: String, deliver: Boolean, now: Long = System.currentTimeMillis(),
    publish: (Context, JSONObject, JSONObject) -> Unit = OccurrenceNotification::show,
    publishAdvance: (Context, JSONObject, JSONObject, Int) -> Unit = OccurrenceNotification::showAdvance,
  ) {
    var deliveryFailure: Exception? = null
    var triggerIds: Set<String> = emptySet()
    var advanceIds: Set<String> = emptySet()
    var next: Long? = null
    val resolvedId = open(context).use { db ->
      val resolvedId = seriesId(db, targetId) ?: return
      deliveryFailure = if (deliver && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
        deliverDue(context, db, resolvedId, now, publish)
      } else null
      db.transaction {
        val series = db.row("SELECT * FROM reminders WHERE id = ?", resolvedId) ?: return
        if (series.getString("series_anchor_state") != "confirmed") return
        val active = reconcile(db, series, now)
        val activeId = active?.getString("id")
        if (series.getString("status") != "active") return@transaction
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        localizedSeries(db, series)
        val rows = occurrenceRows(db, resolvedId)
        val currentRow = rows.firstOrNull { it.getString("id") == activeId }
        val nextTimes = mutableListOf<Long>()
        // The next allowed occurrence after the active one is a candidate whenever one exists,
        // even with notifications off.
        if (active != null) nextAllowed(db, resolvedId, rule(series), active.getLong("scheduled_for"))
          .takeIf { it != Long.MAX_VALUE }?.let(nextTimes::add)
        if (notificationsEnabled) rows.forEach { row ->
          signalAt(row, activeId)?.let { signal ->
            // After a failed delivery, overdue signals are retried in a minute.
            nextTimes += if (deliveryFailure != null && signal <= now) now + 60_000L else signal }
        }
        if (currentRow != null && notificationsEnabled && advancePending(series, currentRow)) {
          val trigger = currentRow.getLong("trigger_at")
          // Example: a trigger at 9:00 with a 15 minute notice gives 8:45. A delivering sync at
          // 8:50 has 10 minutes left and publishes 10; the count is rounded to the nearest minute,
          // so 9 min 40 s also shows 10. With under a minute left, no notice is published.
          val advanceAt = trigger - series.getLong("advance_notice_minutes") * 60_000L
          var delivered = false
          if (deliver && now >= advanceAt) {
            val remaining = trigger - now
            if (remaining >= 60_000L) {
              delivered = true
              try {
                publishAdvance(context, series, currentRow, ((remaining + 30_000L) / 60_000L).toInt())
                db.execSQL("UPDATE reminder_occurrences SET advance_notified_at = ? WHERE id = ?", arrayOf(now, currentRow.getString("id")))
                currentRow.put("advance_notified_at", now)
              } catch (error: Exception) {
                // A failed advance notice is retried in a minute and reported after the sync.
                if (deliveryFailure == null) deliveryFailure = error
                nextTimes += now + 60_000L
              }
            }
          }
          // A sync that does not deliver leaves a passed notice with a minute or more left to the
          // alarm, which then fires at once.
          if (!delivered && (advanceAt > now || !deliver && trigger - now >= 60_000L)) nextTimes += advanceAt
        }
        next = nextTimes.minOrNull()
        // Notifications kept by pruning are the triggered occurrences that are active or hold a
        // retained snooze, plus the current occurrence's advance notice while that occurrence is
        // still scheduled and the notice was sent.
        triggerIds = rows.filter { it.getString("state") == "triggered" && (it.getString("id") == activeId || it.optInt("manual_snooze_retained") == 1) }
          .map { it.getString("id") }.toSet()
        advanceIds = if (currentRow == null || currentRow.getString("state") != "scheduled" ||
          currentRow.isNull("advance_notified_at")
        ) emptySet() else setOf(currentRow.getString("id"))
      }
      resolvedId
    }
    PersistentReminderAlarm.cancel(context, resolvedId)
    // maxOf keeps the alarm at least 100 ms ahead, so a past time such as an overdue advance
    // notice fires almost at once.
    next?.let { PersistentReminderAlarm.schedule(context, resolvedId, "", "", maxOf(it, now + 100), 1, false) }
    OccurrenceNotification.pruneSeries(context, resolvedId, triggerIds, advanceIds)
    deliveryFailure?.let { throw it }
  }

  /**
   * Re-syncs every confirmed series without delivering, so alarms are set again from stored state.
   * Nothing happens without a database file, and failures are logged per series so the remaining
   * series still run.
   */
  @Synchronized fun restore(context: Context) {
    if (!PersistentReminderState.databaseFile(context).exists()) return
    val ids = open(context).use { db ->
      db.rawQuery("SELECT id FROM reminders WHERE series_anchor_state = 'confirmed'", null).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
      }
    }
    ids.forEach {
      try {
        sync(context, it, deliver = false)
      } catch (error: Exception) {
        Log.e("NudexaEngine", "Recovery failed: $it", error)
      }
    }
  }
}
