/*
 * Decides whether the app may schedule exact alarms, which is always true below Android 12. The
 * context overload reads the schedule_exact_alarm app-op mode and the SCHEDULE_EXACT_ALARM
 * permission check, then hands both to the internal overload, which takes plain values.
 * canScheduleExact also accepts AlarmManager's own answer.
 */
package com.bribetro.nudexa

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

object ExactAlarmAccess {
  fun isPermissionGranted(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    val appOps = context.getSystemService(AppOpsManager::class.java)
    val appOpMode = appOps?.unsafeCheckOpNoThrow(
      "android:schedule_exact_alarm",
      Process.myUid(),
      context.packageName,
    ) ?: AppOpsManager.MODE_DEFAULT
    val permission = Manifest.permission.SCHEDULE_EXACT_ALARM
    val permissionIsGranted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    return isPermissionGranted(Build.VERSION.SDK_INT, appOpMode, permissionIsGranted)
  }

  fun canScheduleExact(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return true
    }
    val granted = context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false
    return granted || isPermissionGranted(context)
  }

  internal fun isPermissionGranted(
    sdkInt: Int,
    appOpMode: Int,
    permissionGranted: Boolean,
  ): Boolean {
    if (sdkInt < Build.VERSION_CODES.S) {
      return true
    }
    // An explicit op mode wins over the permission: MODE_IGNORED gives false even when the
    // permission is granted, while MODE_DEFAULT and unknown modes defer to the permission.
    return when (appOpMode) {
      AppOpsManager.MODE_ALLOWED,
      AppOpsManager.MODE_FOREGROUND,
      -> true
      AppOpsManager.MODE_DEFAULT -> permissionGranted
      AppOpsManager.MODE_ERRORED,
      AppOpsManager.MODE_IGNORED,
      -> false
      else -> permissionGranted
    }
  }
}
