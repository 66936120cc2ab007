/*
 * Stand-in for React Native's bridge, which no registry serves: only the members that this app
 * calls. A caller finds a module by its name on the host's ReactApplicationContext and calls its
 * @ReactMethod methods with a Promise, as the JavaScript side does; what modules emit through
 * RCTDeviceEventEmitter is kept in emittedEvents.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Collections
import java.util.concurrent.Executors

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String

  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(
  protected val reactApplicationContext: ReactApplicationContext,
) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null

  var nativeModules: List<NativeModule> = emptyList()
    internal set

  val emittedEvents: MutableList<Pair<String, Any?>> = Collections.synchronizedList(mutableListOf())

  private val nativeModulesQueue = Executors.newSingleThreadExecutor()

  fun getNativeModule(name: String): NativeModule? = nativeModules.firstOrNull { it.getName() == name }

  fun runOnNativeModulesQueueThread(runnable: Runnable) {
    nativeModulesQueue.execute(runnable)
  }

  fun <T> getJSModule(type: Class<T>): T =
    type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> emittedEvents += name to data })
}

class ReactApplicationContext(context: Context) : ReactContext(context)

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}
