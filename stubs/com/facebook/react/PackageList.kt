/*
 * Stand-in for React Native's autolinking output PackageList (React Native cannot run on the JVM):
 * no library is autolinked here, so the list starts empty.
 */
package com.facebook.react

import android.app.Application

class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = ArrayList()
}
