/*
 * Bridges beta-update requests from JavaScript to AppUpdateInstaller, but ensureBeta always
 * rejects with BETA_UPDATES_DISABLED, so every gated method returns before doing any work. Only
 * cancelDownload, the listener stubs and the constants answer normally. Past the gate, downloadApk
 * runs on one worker thread guarded by the downloading flag, gives the installer a check of the
 * cancelled flag, and pushes throttled progress events. The install requests open system screens
 * through start.
 */
package com.bribetro.nudexa

import android.content.Intent
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * One worker thread keeps the blocking download off the bridge thread.
   */
  private val downloadExecutor = Executors.newSingleThreadExecutor()
  /**
   * Cleared at each download start, so a cancel left over from an earlier run does not stop the
   * next one; the installer reads it through the lambda passed in downloadApk.
   */
  private val cancelled = AtomicBoolean(false)
  /**
   * Claimed by compareAndSet and released in finally, so a call made while a download is queued or
   * running gets DOWNLOAD_IN_PROGRESS.
   */
  private val downloading = AtomicBoolean(false)
  /**
   * Written by the worker thread and reset by the calling thread, which is why it is volatile.
   */
  @Volatile
  private var lastProgressAt = 0L

  override fun getName(): String {
    return "NudexaAppUpdates"
  }

  override fun getConstants(): Map<String, Any> {
    return hashMapOf(
      "isBetaDistribution" to false
    )
  }

  @ReactMethod
  fun canInstallPackages(promise: Promise) {
    promise.resolve(false)
  }

  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  @ReactMethod
  fun getCachedApkPath(promise: Promise) {
    if (!ensureBeta(promise)) {
      return
    }
    try {
      promise.resolve(AppUpdateInstaller.cachedApkFile(reactApplicationContext).absolutePath)
    } catch (error: Exception) {
      promise.reject("UPDATE_CACHE_UNAVAILABLE", "Не удалось подготовить каталог обновления.", error)
    }
  }

  @ReactMethod
  fun openInstallPermissionSettings(promise: Promise) {
    if (!ensureBeta(promise)) {
      return
    }
    val intent = AppUpdateInstaller.installPermissionSettingsIntent(reactApplicationContext)
    if (intent == null) {
      promise.resolve(null)
      return
    }
    try {
      start(intent)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("INSTALL_SETTINGS_UNAVAILABLE", "Не удалось открыть разрешение на установку приложений.", error)
    }
  }

  @ReactMethod
  fun downloadApk(apkUrl: String, sha256: String, promise: Promise) {
    if (!ensureBeta(promise)) {
      return
    }
    if (!downloading.compareAndSet(false, true)) {
      promise.reject("DOWNLOAD_IN_PROGRESS", "Обновление уже скачивается.")
      return
    }
    cancelled.set(false)
    lastProgressAt = 0L
    downloadExecutor.execute {
      try {
        val file = AppUpdateInstaller.downloadApk(
          reactApplicationContext,
          apkUrl,
          sha256,
          { cancelled.get() },
          onProgress = { received, total -> emitProgress(received, total) },
        )
        // Forces a final full-size event; for a non-empty file, received equals total, which
        // bypasses the throttle.
        emitProgress(file.length(), file.length())
        promise.resolve(file.absolutePath)
      } catch (error: AppUpdateInstallException) {
        promise.reject(error.code, error.message, error)
      } catch (error: Exception) {
        promise.reject("DOWNLOAD_FAILED", "Не удалось скачать обновление.", error)
      } finally {
        downloading.set(false)
      }
    }
  }

  @ReactMethod
  fun cancelDownload(promise: Promise) {
    cancelled.set(true)
    promise.resolve(null)
  }

  @ReactMethod
  fun installApk(path: String, promise: Promise) {
    if (!ensureBeta(promise)) {
      return
    }
    try {
      val apk = AppUpdateInstaller.resolveApkFile(reactApplicationContext, path)
      val intent = AppUpdateInstaller.installIntent(reactApplicationContext, apk)
      if (!AppUpdateInstaller.canResolveInstaller(reactApplicationContext, intent)) {
        throw AppUpdateInstallException("INSTALLER_UNAVAILABLE", "Системный установщик недоступен.")
      }
      start(intent)
      promise.resolve(null)
    } catch (error: AppUpdateInstallException) {
      promise.reject(error.code, error.message, error)
    } catch (error: Exception) {
      promise.reject("APK_INSTALL_FAILED", "Не удалось открыть установку обновления.", error)
    }
  }

  // Store builds never handle beta updates, so every request is rejected here.
  private fun ensureBeta(promise: Promise): Boolean {
    promise.reject("BETA_UPDATES_DISABLED", "Магазинная сборка не устанавливает бета-обновления.")
    return false
  }

  private fun emitProgress(received: Long, total: Long) {
    val now = SystemClock.elapsedRealtime()
    // && binds before ||, so an event is sent when the transfer is complete or when at least 200
    // ms have passed since the last one; with a last emit at 5000, a call at 5150 is dropped and
    // one at 5200 is sent.
    if (total > 0 && received >= total || now - lastProgressAt >= 200) {
      lastProgressAt = now
      // Events are built and sent on the native-modules queue thread rather than on the download
      // worker.
      reactApplicationContext.runOnNativeModulesQueueThread {
        val params: WritableMap = Arguments.createMap()
        params.putDouble("received", received.toDouble())
        params.putDouble("total", total.toDouble())
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(PROGRESS_EVENT, params)
      }
    }
  }

  private fun start(intent: Intent) {
    // The copy has NEW_TASK cleared, so the screen opens in the app's current task and the
    // caller's intent is left untouched.
    val activity = reactApplicationContext.currentActivity
    if (activity != null) {
      activity.startActivity(withoutNewTask(Intent(intent)))
    } else {
      reactApplicationContext.startActivity(intent)
    }
  }

  private fun withoutNewTask(intent: Intent): Intent {
    intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
    return intent
  }

  override fun invalidate() {
    // Queued downloads still run, and the running transfer is not interrupted.
    downloadExecutor.shutdown()
  }

  companion object {
    const val PROGRESS_EVENT = "NudexaUpdateDownloadProgress"
  }
}
