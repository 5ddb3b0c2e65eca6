/*
 * Stand-in for React Native's ReactApplicationContext (React Native cannot run on the JVM): wraps
 * the application and hands out the registered native modules by name.
 */
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val modules = LinkedHashMap<String, NativeModule>()

  fun register(module: NativeModule) {
    modules[module.getName()] = module
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]
}
