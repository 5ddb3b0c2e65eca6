/*
 * Stand-in for React Native's ReactMethod (React Native cannot run on the JVM): marks a method that
 * JavaScript may call.
 */
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
