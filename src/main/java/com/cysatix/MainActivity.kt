/*
 * Hosts the React Native root component and, each time the activity comes back to the foreground,
 * stops and clears the ringtone held in TmRealtimeService.alarmRing, so opening the app silences
 * an alarm that is already ringing.
 */
package com.cysatix

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  /** Apro l'app → spengo la suoneria che l'allarme ha già acceso. */
  override fun onResume() {
    super.onResume()
    // Any error from stop() is swallowed, and in that case the assignment to null is skipped, so
    // alarmRing keeps its old value.
    try {
      TmRealtimeService.alarmRing?.stop()
      TmRealtimeService.alarmRing = null
    } catch (e: Exception) {}
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "CysaTix"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
