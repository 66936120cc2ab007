package com.bribetro.nudexa

import android.app.UiModeManager
import android.content.res.Configuration

/**
 * Maps the app's night-mode setting to "dark" or "light". Explicit yes or no wins. Auto or any
 * other value falls back to the configuration's night bit.
 */
object SystemAppearance {
    fun resolveScheme(
        nightMode: Int,
        configurationNight: Int,
    ): String =
        when (nightMode) {
            UiModeManager.MODE_NIGHT_YES -> "dark"
            UiModeManager.MODE_NIGHT_NO -> "light"
            else -> if (configurationNight == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"
        }
}
