/*
 * Stand-in for React Native's Promise (React Native cannot run on the JVM): how a native method
 * answers JavaScript.
 */
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)
}
