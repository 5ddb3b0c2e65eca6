/*
 * Exposes a fixed version code and version name to JavaScript as constants of this native module.
 * The values are literals here, so they change only when this code is edited.
 */
package com.cysatix

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class TsReleaseModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "CysaTixRelease"
  override fun getConstants(): Map<String, Any> = mapOf(
    "versionCode" to 24,
    "versionName" to "1.0-beta-24",
  )
}
