package com.bribetro.nudexa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object BatteryOptimizationSettings {
  /**
   * Opens the system request to let this app ignore battery optimisations. startActivity throws
   * when no screen handles it, and the caller turns that into its rejection.
   */
  fun open(context: Context) {
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      data = Uri.parse("package:${context.packageName}")
      // Needed because the activity starts from the application context, not from an Activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
  }
}
