/*
 * Checks under Robolectric that the app starts as it would on a device and that its native modules
 * answer through shadowed system services. Starting the Application sets static markers, and
 * MainActivity brings up the React host with the modules in the order ExactAlarmPackage lists
 * them. Each later test drives one module through app ops, the power manager, the UI mode manager
 * or activity resolution. Each module call goes through call, and its value or rejection is
 * compared.
 */
package com.bribetro.nudexa

import android.app.AppOpsManager
import android.app.UiModeManager
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun appStartsItsReactHostWithTheThreeModules() {
    // Starting the Application alone must already set night mode to follow the system, the release
    // level to stable and the entry points' loaded application, before any activity exists.
    assertTrue(app is MainApplication)
    assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedBy)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)

    // setup runs the activity through create, start and resume, which brings up the React host.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    assertNull(activity.actionBar)
    val reactContext = (app as ReactApplication).reactHost.currentReactContext!!
    // The same order in which ExactAlarmPackage.createNativeModules builds the modules.
    assertEquals(listOf("NudexaExactAlarms", "NudexaAppUpdates", "NudexaSystemAppearance"), reactContext.nativeModules.map { it.getName() })
    assertSame(activity, reactContext.currentActivity)

    // A deep link delivered to the running activity must replace activity.intent.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("nudexa://reminder/1")))
    assertEquals("nudexa://reminder/1", activity.intent.dataString)
    // Back finishes the activity instead of leaving it open.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun exactAlarmAccessFollowsTheAppOpAndOpensItsSettings() {
    val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
    // Here the app op alone decides the answer: ALLOWED gives true and ERRORED gives false.
    appOps.setMode("android:schedule_exact_alarm", Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
    assertEquals(true, call { exactAlarms.canScheduleExactAlarms(it) }.value)
    appOps.setMode("android:schedule_exact_alarm", Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
    assertEquals(false, call { exactAlarms.canScheduleExactAlarms(it) }.value)

    assertResolved(call { exactAlarms.openExactAlarmSettings(it) })
    // nextStartedActivity returns the intent the module started, without a real screen opening.
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
    // The data names app.packageName, which is not the Kotlin package.
    assertEquals("package:ru.bribetro.nudexa", started.dataString)
  }

  @Test
  fun batteryOptimizationIsReadAndItsRequestOpened() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call { exactAlarms.isIgnoringBatteryOptimizations(it) }.value)

    assertResolved(call { exactAlarms.openBatteryOptimizationSettings(it) })
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
    assertEquals("package:ru.bribetro.nudexa", started.dataString)

    // With no screen to handle the request, the module rejects.
    shadowOf(app).checkActivities(true)
    assertEquals("BATTERY_OPTIMIZATION_SETTINGS_UNAVAILABLE", call { exactAlarms.openBatteryOptimizationSettings(it) }.rejection)
  }

  @Test
  fun colorSchemeFollowsTheNightModeThenTheConfiguration() {
    val appearance = module<SystemAppearanceModule>("NudexaSystemAppearance")
    val uiMode = app.getSystemService(UiModeManager::class.java)
    // An explicit night mode decides the scheme. Only MODE_NIGHT_AUTO falls back to the
    // configuration's night qualifier.
    uiMode.nightMode = UiModeManager.MODE_NIGHT_YES
    assertEquals("dark", call { appearance.getColorScheme(it) }.value)
    uiMode.nightMode = UiModeManager.MODE_NIGHT_NO
    assertEquals("light", call { appearance.getColorScheme(it) }.value)
    uiMode.nightMode = UiModeManager.MODE_NIGHT_AUTO
    RuntimeEnvironment.setQualifiers("+night")
    assertEquals("dark", call { appearance.getColorScheme(it) }.value)
  }

  @Test
  fun storeBuildRefusesEveryBetaUpdateCall() {
    val updates = module<AppUpdateModule>("NudexaAppUpdates")
    // In this build isBetaDistribution is false. The two queries answer false and null, and each
    // of the four actions rejects.
    assertEquals(false, updates.getConstants()["isBetaDistribution"])
    assertEquals(false, call { updates.canInstallPackages(it) }.value)
    assertEquals(Outcome(null), call { updates.cancelDownload(it) })
    // The arguments are shaped like real ones: a URL under APK_URL_PREFIX, a 64-character string
    // and the cached APK path.
    val url = AppUpdateInstaller.APK_URL_PREFIX + "1.0.1/Nudexa.apk"
    listOf<(com.facebook.react.bridge.Promise) -> Unit>(
      { updates.getCachedApkPath(it) },
      { updates.openInstallPermissionSettings(it) },
      { updates.downloadApk(url, "a".repeat(64), it) },
      { updates.installApk(AppUpdateInstaller.cachedApkFile(app).path, it) },
    ).forEach { assertEquals("BETA_UPDATES_DISABLED", call(it).rejection) }
  }
}
