/*
 * Stand-in for React Native's application and host classes, which no registry serves: only the
 * members that this app calls, written from those calls. The host builds the native modules of
 * its packages on one ReactApplicationContext when an activity starts it; no JavaScript runs here.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

/** What autolinking generates; this app has no autolinked native package here. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The context that loaded React Native, or null before the application did. */
  @Volatile
  var loadedBy: Context? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedBy = context
  }
}

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  @Volatile
  var currentReactContext: ReactContext? = null
    private set

  /** Builds every package's modules once, on one context; later calls keep that context. */
  @Synchronized
  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    currentReactContext = reactContext
  }
}

/** Starts the application's React host for its activity and hands that activity to the context. */
open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity.application as ReactApplication).reactHost
    host.start()
    host.currentReactContext?.currentActivity = activity
  }

  open fun onDestroy() {
    val reactContext = (activity.application as ReactApplication).reactHost.currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.currentActivity = null
  }
}
