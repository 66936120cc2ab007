/*
 * Exposes a React Native method under the module name "NudexaSystemAppearance". getColorScheme
 * resolves its promise with "dark" or "light" from the UiModeManager night mode and the current
 * configuration's night bits.
 */
package com.bribetro.nudexa

import android.app.UiModeManager
import android.content.res.Configuration
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemAppearanceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "NudexaSystemAppearance"

    @ReactMethod
    fun getColorScheme(promise: Promise) {
        val uiModeManager = reactApplicationContext.getSystemService(UiModeManager::class.java)
        val configurationNight =
            reactApplicationContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // If there is no UiModeManager, the mode is treated as auto, so the configuration alone
        // decides the scheme.
        promise.resolve(SystemAppearance.resolveScheme(uiModeManager?.nightMode ?: UiModeManager.MODE_NIGHT_AUTO, configurationNight))
    }
}
