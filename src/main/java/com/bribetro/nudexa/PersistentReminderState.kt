/*
 * Records or deletes a reminder's next repeat time in the persistent_reminder_state table of
 * nudexa.db under filesDir/SQLite. Both calls first check that the database file exists and never
 * create it. If the file is missing, they quietly do nothing. Each call opens its own read-write
 * connection, and use closes it afterwards.
 */
package com.bribetro.nudexa

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File

object PersistentReminderState {
    private const val DATABASE_NAME = "nudexa.db"
    private const val SQLITE_DIRECTORY = "SQLite"
    private const val TABLE_NAME = "persistent_reminder_state"

    fun upsert(
        context: Context,
        reminderId: String,
        nextRepeatAt: Long,
    ) {
        val databaseFile = databaseFile(context)
        if (!databaseFile.exists()) return
        SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
            val values =
                ContentValues().apply {
                    put("reminder_id", reminderId)
                    put("next_repeat_at", nextRepeatAt)
                    put("updated_at", System.currentTimeMillis())
                }
            // With CONFLICT_REPLACE, a row that breaks a unique or primary-key constraint is
            // deleted and this row is inserted in its place. updated_at is stamped with the
            // current time.
            database.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }

    fun remove(
        context: Context,
        reminderId: String,
    ) {
        val databaseFile = databaseFile(context)
        if (!databaseFile.exists()) return
        SQLiteDatabase.openDatabase(databaseFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE).use { database ->
            database.delete(TABLE_NAME, "reminder_id = ?", arrayOf(reminderId))
        }
    }

    /**
     * Both upsert and remove use this path, so moving the database only needs this one change.
     */
    fun databaseFile(context: Context): File =
        File(File(context.filesDir, SQLITE_DIRECTORY), DATABASE_NAME)
}
