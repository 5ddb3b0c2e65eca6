/*
 * Stand-in for React Native's ReactNativeHost (React Native cannot run on the JVM): the app only
 * names the type; it runs on ReactHost.
 */
package com.facebook.react

abstract class ReactNativeHost
