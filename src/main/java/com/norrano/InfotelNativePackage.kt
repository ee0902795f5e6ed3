/*
 * Hands React Native a single native module, an InfotelNativeModule built on the given context,
 * and no view managers; callers that take the list's first element get that module.
 */
package com.norrano

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers InfotelNativeModule with React Native. The module has no views.
 */
class InfotelNativePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(InfotelNativeModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
