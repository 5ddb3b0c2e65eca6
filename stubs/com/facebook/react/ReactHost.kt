/*
 * Stand-in for React Native's ReactHost (React Native cannot run on the JVM). Starting it creates
 * one ReactApplicationContext and registers every package's native modules in it by getName().
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    for (pkg in packages) {
      for (module in pkg.createNativeModules(reactContext)) reactContext.register(module)
    }
    currentReactContext = reactContext
  }
}
