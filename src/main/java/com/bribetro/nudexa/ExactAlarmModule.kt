/*
 * Gives JavaScript the exact-alarm and battery-optimization state, opens the matching system
 * settings screens, and forwards occurrence engine work to a single worker thread. Sync, cancel,
 * command and restore calls therefore run one at a time, in the order they were made and off the
 * bridge thread. Each one settles its promise from that thread and rejects with the exception's
 * message on failure. canScheduleExactAlarms reports only ExactAlarmAccess.isPermissionGranted,
 * not canScheduleExact.
 */
package com.bribetro.nudexa

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.Executors
import org.json.JSONObject

class ExactAlarmModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val engineExecutor = Executors.newSingleThreadExecutor()

  override fun getName(): String {
    return "NudexaExactAlarms"
  }

  override fun getConstants(): Map<String, Any> {
    return mapOf(
      "supportsNotificationPrivacy" to true,
      "supportsRetainedManualSnooze" to true
    )
  }

  @ReactMethod
  fun canScheduleExactAlarms(promise: Promise) {
    promise.resolve(ExactAlarmAccess.isPermissionGranted(reactApplicationContext))
  }

  @ReactMethod
  fun openExactAlarmSettings(promise: Promise) {
    // The request-exact-alarm settings action exists only from Android 12, so older versions
    // resolve without opening anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      promise.resolve(null)
      return
    }
    try {
      val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
        // The package URI opens this app's own entry; NEW_TASK is needed because the activity is
        // started from the application context.
        data = Uri.parse("package:${reactApplicationContext.packageName}")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("EXACT_ALARM_SETTINGS_UNAVAILABLE", "Не удалось открыть настройки точных будильников.", error)
    }
  }

  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    promise.resolve(
      reactApplicationContext
        .getSystemService(PowerManager::class.java)
        .isIgnoringBatteryOptimizations(reactApplicationContext.packageName)
    )
  }

  @ReactMethod
  fun openBatteryOptimizationSettings(promise: Promise) {
    try {
      BatteryOptimizationSettings.open(reactApplicationContext)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("BATTERY_OPTIMIZATION_SETTINGS_UNAVAILABLE", "Не удалось открыть настройки работы в фоне.", error)
    }
  }

  override fun invalidate() {
    // Queued engine calls still run; the thread ends after them.
    engineExecutor.shutdown()
  }

  @ReactMethod
  fun syncOccurrenceEngine(id: String, promise: Promise) {
    engineExecutor.execute {
      try {
        OccurrenceEngine.sync(reactApplicationContext, id, false)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("OCCURRENCE_SYNC_FAILED", error.message, error)
      }
    }
  }

  @ReactMethod
  fun cancelOccurrenceAlarm(id: String, promise: Promise) {
    engineExecutor.execute {
      try {
        // The alarm is cancelled first, then the notifications; if the alarm cancel throws, the
        // notifications stay and the promise is rejected.
        PersistentReminderAlarm.cancel(reactApplicationContext, id)
        OccurrenceNotification.cancelSeries(reactApplicationContext, id)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("OCCURRENCE_CANCEL_FAILED", error.message, error)
      }
    }
  }

  @ReactMethod
  fun occurrenceCommand(json: String, promise: Promise) {
    engineExecutor.execute {
      try {
        // Malformed JSON throws while parsing and is reported as OCCURRENCE_COMMAND_FAILED;
        // otherwise the engine's result resolves the promise.
        promise.resolve(OccurrenceEngine.execute(reactApplicationContext, JSONObject(json)))
      } catch (error: Exception) {
        promise.reject("OCCURRENCE_COMMAND_FAILED", error.message, error)
      }
    }
  }

  @ReactMethod
  fun restorePersistentReminders(promise: Promise) {
    engineExecutor.execute {
      try {
        OccurrenceEngine.restore(reactApplicationContext)
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("OCCURRENCE_RESTORE_FAILED", error.message, error)
      }
    }
  }
}
