/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native cannot run on the JVM).
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
