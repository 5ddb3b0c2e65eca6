/*
 * Test support: the parts of a phone that Android would have (a user who granted notifications, a
 * speaker and an earpiece, a ringer volume, a media player that plays any source) and the launch
 * of MainActivity.
 */
package com.cysatix

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer

object Device {
  val app: Application get() = RuntimeEnvironment.getApplication()

  fun setUp() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val audio = app.getSystemService(AudioManager::class.java)!!
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
  }

  /** Launches MainActivity as Android does and returns the React context of the host it started. */
  fun launch(): ReactApplicationContext {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    return (activity.application as ReactApplication).reactHost.currentReactContext!!
  }

  /** The thread, started since `before` was taken, that runs code of the class `owner`. */
  fun threadOf(owner: Class<*>, before: Set<Thread>): Thread =
    Thread.getAllStackTraces().entries.single { (thread, stack) ->
      thread !in before && stack.any { it.className == owner.name } }.key

  /** Waits for work that the app does on its own threads. */
  fun waitFor(what: String, seconds: Int = 5, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
      assertTrue("waited for $what", System.currentTimeMillis() < end)
      Thread.sleep(20)
    }
  }
}
