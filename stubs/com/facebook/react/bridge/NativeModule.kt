/*
 * Stand-in for React Native's NativeModule (React Native cannot run on the JVM): JavaScript finds a
 * module by its name.
 */
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String
}
