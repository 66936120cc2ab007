/* Stand-in for React Native's DeviceEventManagerModule, which no registry serves: its emitter type. */
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
