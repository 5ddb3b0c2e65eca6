/*
 * Stand-in for React Native's ViewManager (React Native cannot run on the JVM): the app registers
 * none, it only names the type.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
