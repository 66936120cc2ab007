/*
 * Decides how reminder notifications appear on the lock screen and in which language their
 * redacted variant is written. Settings come from the app_settings table, either through an open
 * database or by opening the database file read-only. A missing row or an SQL error yields private
 * visibility and system language. apply then sets the visibility on a builder and attaches or
 * clears the redacted public version.
 */
package com.bribetro.nudexa

import android.content.Context
import android.content.res.Configuration
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal object NotificationPrivacy {
  const val SETTING_KEY = "notification_lockscreen_visibility_v1"

  data class Settings(val visibility: Int, val language: String)

  /**
   * Stored values are JSON text, so the quoted string literal is matched after trimming. Null or
   * any other value maps to private.
   */
  private fun visibility(value: String?): Int =
    when (value?.trim()) {
      "\"public\"" -> NotificationCompat.VISIBILITY_PUBLIC
      "\"secret\"" -> NotificationCompat.VISIBILITY_SECRET
      else -> NotificationCompat.VISIBILITY_PRIVATE
    }

  fun readVisibility(database: SQLiteDatabase): Int = try {
    database.rawQuery(
      "SELECT value_json FROM app_settings WHERE key = ?",
      arrayOf(SETTING_KEY),
    ).use { cursor ->
      visibility(if (cursor.moveToFirst()) cursor.getString(0) else null)
    }
  } catch (e: SQLException) {
    Log.w("NudexaPrivacy", "Cannot read notification privacy; using private", e)
    NotificationCompat.VISIBILITY_PRIVATE
  }

  /**
   * A series that carries its own visibility uses that integer as it is, with language defaulting
   * to system. getInt throws JSONException when the value cannot be read as an int.
   */
  @Throws(JSONException::class)
  fun fromSeries(context: Context, series: JSONObject): Settings =
    if (series.has("notification_visibility")) {
      Settings(
        series.getInt("notification_visibility"),
        series.optString("notification_language", "system"),
      )
    } else {
      read(context)
    }

  fun read(context: Context): Settings {
    val values = settings(context)
    return Settings(
      visibility(values[SETTING_KEY]),
      when (values["app_language_v1"]?.trim()) {
        "\"en\"" -> "en"
        "\"ru\"" -> "ru"
        else -> "system"
      },
    )
  }

  /**
   * Opens and closes the database on every call. A missing file or an SQL error returns an empty
   * map, which read turns into private visibility and system language.
   */
  private fun settings(context: Context): Map<String, String> {
    val file = PersistentReminderState.databaseFile(context)
    if (!file.exists()) return emptyMap()
    return try {
      SQLiteDatabase.openDatabase(
        file.absolutePath,
        null,
        SQLiteDatabase.OPEN_READONLY,
      ).use { database ->
        database.rawQuery(
          "SELECT key, value_json FROM app_settings WHERE key IN (?, ?)",
          arrayOf(SETTING_KEY, "app_language_v1"),
        ).use { cursor -> buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) } }
      }
    } catch (e: SQLException) {
      Log.w("NudexaPrivacy", "Cannot read notification privacy; using private", e)
      emptyMap()
    }
  }

  fun localized(context: Context, settingsLanguage: String): Context {
    // An explicit en or ru wins; otherwise the device language decides, and anything but English
    // falls to Russian. For example, system with a German locale gives ru.
    val language = when {
      settingsLanguage == "en" -> "en"
      settingsLanguage == "ru" -> "ru"
      Locale.getDefault().language == "en" -> "en"
      else -> "ru"
    }
    return context.createConfigurationContext(
      Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(language)) },
    )
  }

  fun apply(
    context: Context,
    builder: NotificationCompat.Builder,
    channelId: String,
    settings: Settings,
  ): NotificationCompat.Builder {
    builder.setVisibility(settings.visibility)
    // Only private visibility gets a public version: a silent notification with no timestamp and a
    // generic localized title and body, built with the original context on the same channel.
    if (settings.visibility == NotificationCompat.VISIBILITY_PRIVATE) {
      val localized = localized(context, settings.language)
      builder.setPublicVersion(
        NotificationCompat.Builder(context, channelId)
          .setSmallIcon(R.drawable.notification_icon)
          .setContentTitle(localized.getString(R.string.notification_private_title))
          .setContentText(localized.getString(R.string.notification_private_body))
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setShowWhen(false)
          .setSilent(true)
          .build(),
      )
    } else {
      // Public and secret visibility clear any public version left on the builder.
      builder.setPublicVersion(null)
    }
    return builder
  }
}
