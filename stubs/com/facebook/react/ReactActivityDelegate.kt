/*
 * Stand-in for React Native's ReactActivityDelegate (React Native cannot run on the JVM): loading
 * the app starts the application's React host for the named main component.
 */
package com.facebook.react

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
  fun loadApp() {
    (activity.application as ReactApplication).reactHost.start()
  }
}
