package com.bribetro.nudexa

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's own package, added by hand in MainApplication: it registers the app's three native
 * modules.
 */
class ExactAlarmPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ExactAlarmModule(reactContext), AppUpdateModule(reactContext), SystemAppearanceModule(reactContext))
}
