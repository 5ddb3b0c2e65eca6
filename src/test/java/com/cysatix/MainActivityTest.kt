/*
 * Launches MainActivity under Robolectric and checks two things: that the application starts the
 * React host with all six native modules registered under their names, and that launching or
 * resuming the activity stops a ringtone held in the static TmRealtimeService.alarmRing and clears
 * that field.
 */
package com.cysatix

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeApplicationEntryPoint
import android.media.RingtoneManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun launchStartsTheReactHostWithTheSixModulesAndHostsCysaTix() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application
    assertTrue(app is MainApplication)
    // The entry point's loaded flag must already be set once setup() has returned, so loading
    // happens during launch.
    assertTrue(ReactNativeApplicationEntryPoint.loaded)
    assertEquals("CysaTix", activity.reactActivityDelegate.mainComponentName)
    val context = (app as ReactApplication).reactHost.currentReactContext!!
    val names = listOf("CysaTixRelease", "CysaTixNotify", "CysaTixAudio", "CysaTixRealtime", "CysaTixMedia", "CysaTixShare")
    // Each name must both resolve through getNativeModule and come back from that module's own
    // getName, so a module registered under the wrong name fails here.
    for (name in names) assertEquals(name, context.getNativeModule(name)!!.getName())
  }

  @Test fun launchingAndResumingSilenceARingingAlarm() {
    Device.setUp()
    // Two ringtones are made, one for each path: launch stops the first, and pause/resume is then
    // checked with a second one that is still playing.
    val ringing = List(2) {
      RingtoneManager.getRingtone(Device.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)).apply { play() }
    }
    TmRealtimeService.alarmRing = ringing[0]
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertFalse(ringing[0].isPlaying)
    assertNull(TmRealtimeService.alarmRing)
    TmRealtimeService.alarmRing = ringing[1]
    // Only the pause/resume cycle runs here, so stopping the second ringtone shows that resuming
    // silences it too, not only the first launch.
    activity.pause().resume()
    assertFalse(ringing[1].isPlaying)
    assertNull(TmRealtimeService.alarmRing)
  }
}
