/*
 * Stand-in for React Native's ReactApplication (React Native cannot run on the JVM): the
 * application hands out its React host.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("The app runs on reactHost, not on a ReactNativeHost")
  val reactHost: ReactHost
}
