/*
 * Idempotent schema upgrade that adds manual-snooze columns and an index to reminder_occurrences.
 * ensure reads the existing column names once and adds whichever column is absent. It backfills
 * the first column only when it was just created, and creates the partial index if it is missing.
 * All of this runs in one transaction, so a failure rolls every step back.
 */
package com.bribetro.nudexa

import android.database.sqlite.SQLiteDatabase

internal object ManualSnoozeSchema {
    fun ensure(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            val columns = db.rawQuery("PRAGMA table_info(reminder_occurrences)", null).use { cursor ->
                buildSet {
                    while (cursor.moveToNext()) add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                }
            }
            if (!columns.contains("manual_snooze_at")) {
                db.execSQL(
                    """
                    ALTER TABLE reminder_occurrences ADD COLUMN manual_snooze_at INTEGER
                              CHECK(manual_snooze_at IS NULL OR (typeof(manual_snooze_at) = 'integer'
                                AND manual_snooze_at BETWEEN -8640000000000000 AND 8640000000000000))
                    """.trimIndent(),
                )
                // Marks existing snoozed, still-pending occurrences of active reminders whose next
                // signal equals their trigger time. It runs only once, because a later call finds
                // the column already present.
                db.execSQL(
                    """
                    UPDATE reminder_occurrences SET manual_snooze_at = trigger_at
                              WHERE lifecycle_state = 'pending' AND state = 'snoozed' AND snooze_count > 0
                                AND signals_superseded_at IS NULL AND next_signal_at = trigger_at
                                AND reminder_id IN (SELECT id FROM reminders WHERE status = 'active')
                    """.trimIndent(),
                )
            }
            if (!columns.contains("manual_snooze_retained")) {
                db.execSQL(
                    """
                    ALTER TABLE reminder_occurrences ADD COLUMN manual_snooze_retained INTEGER NOT NULL DEFAULT 0
                              CHECK(manual_snooze_retained IN (0, 1))
                    """.trimIndent(),
                )
            }
            // IF NOT EXISTS keeps repeat calls harmless; the index covers only pending rows that
            // have a manual snooze time.
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS occurrences_manual_snooze_idx
                        ON reminder_occurrences(reminder_id, manual_snooze_at)
                        WHERE lifecycle_state = 'pending' AND manual_snooze_at IS NOT NULL
                """.trimIndent(),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
