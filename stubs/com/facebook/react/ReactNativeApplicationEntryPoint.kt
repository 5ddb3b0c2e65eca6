/*
 * Stand-in for React Native's ReactNativeApplicationEntryPoint (React Native cannot run on the
 * JVM): there are no native libraries to load, so loading only records that it happened.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
