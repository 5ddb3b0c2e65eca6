/*
 * Stand-in for React Native's ReactContextBaseJavaModule (React Native cannot run on the JVM): a
 * native module made with the React context, with no constants unless it names some.
 */
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any>? = null
}
