/*
 * Calls each native module's methods directly, as JavaScript would, and checks the Android side
 * through Robolectric shadows: notifications and channels, the audio communication device, share
 * intents, preferences and service requests. Before each test, launch() runs Device.setUp and then
 * Device.launch, so the permission and the audio devices exist before the modules run. module()
 * looks a module up by its registered name and casts it to the type the caller asks for. In this
 * file services are only requested, never run: each nextStartedService or nextStoppedService call
 * takes one queued request and returns null when none is left.
 */
package com.cysatix

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val app get() = Device.app
  private val android get() = shadowOf(app)
  /**
   * Set again for each test by launch(), so no module state is carried from one test to the next
   * through this field.
   */
  private lateinit var js: ReactApplicationContext

  @Before fun launch() {
    Device.setUp()
    js = Device.launch()
  }

  /**
   * The unchecked cast fails only where the result is used as T, so a wrong type shows up at the
   * call site as a ClassCastException.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> module(name: String) = js.getNativeModule(name) as T

  @Test fun releaseConstants() {
    assertEquals(mapOf("versionCode" to 24, "versionName" to "1.0-beta-24"),
      module<TsReleaseModule>("CysaTixRelease").getConstants())
  }

  @Test fun notifyPostsNumberedNotificationsOnTmReply() {
    val nm = app.getSystemService(NotificationManager::class.java)!!
    // A channel created before notify must be gone afterwards, so notify deletes "studio_gen" as
    // well as setting up "tm_reply".
    nm.createNotificationChannel(NotificationChannel("studio_gen", "old", NotificationManager.IMPORTANCE_LOW))
    module<TsNotifyModule>("CysaTixNotify").notify("Ciao", "Mondo")
    module<TsNotifyModule>("CysaTixNotify").notify("Di nuovo", "Mondo")
    // Ids start at 101 and grow by one for each call: the first notify gets 101 and the second
    // gets 102, so both stay posted.
    assertEquals(listOf(101, 102), nm.activeNotifications.map { it.id }.sorted())
    val n = shadowOf(nm).getNotification(101)
    assertEquals("tm_reply", n.channelId)
    assertEquals("Ciao", n.extras.getCharSequence("android.title"))
    assertEquals("Mondo", n.extras.getCharSequence("android.bigText"))
    // The large icon, the content intent aimed at MainActivity and the channel's high importance
    // and vibration pattern are all checked on the first notification.
    assertNotNull(n.getLargeIcon())
    assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    val channel = nm.getNotificationChannel("tm_reply")
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    assertArrayEquals(longArrayOf(0, 180, 120, 180), channel.vibrationPattern)
    assertNull(nm.getNotificationChannel("studio_gen"))
  }

  @Test fun notifyWithoutPermissionPostsNothing() {
    // With the permission withdrawn, notify must return without throwing and without posting.
    android.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
    module<TsNotifyModule>("CysaTixNotify").notify("Ciao", "Mondo")
    assertEquals(0, app.getSystemService(NotificationManager::class.java)!!.activeNotifications.size)
  }

  /**
   * route(true, true) selects the speaker at once, because idle() runs only the tasks due now. The
   * test then forces the earpiece and advances 400 ms and then a further 800 ms, reaching 1200 ms,
   * and the speaker is back each time, so the module applies the route again at those delays.
   * (true, false) ends on the earpiece, and (false, true) leaves no communication device.
   */
  @Test fun routeSelectsSpeakerEarpieceOrNoneAtOnceAndAfter400And1200Ms() {
    val audio = app.getSystemService(AudioManager::class.java)!!
    val main = shadowOf(Looper.getMainLooper())
    val earpiece = audio.availableCommunicationDevices.first { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
    module<TsAudioModule>("CysaTixAudio").route(true, true)
    main.idle()
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
    // The steps add up: 400 ms, then 800 more, gives the second check at 1200 ms after the route
    // call.
    for (step in longArrayOf(400, 800)) {
      audio.setCommunicationDevice(earpiece)
      main.idleFor(Duration.ofMillis(step))
      assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
    }
    module<TsAudioModule>("CysaTixAudio").route(true, false)
    main.idleFor(Duration.ofSeconds(2))
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
    module<TsAudioModule>("CysaTixAudio").route(false, true)
    main.idleFor(Duration.ofSeconds(2))
    assertNull(audio.communicationDevice)
  }

  @Test fun routeKeepsTheRoutingWhenTheWantedDeviceIsMissing() {
    val audio = app.getSystemService(AudioManager::class.java)!!
    // Only an earpiece is offered, so the speaker that is asked for next cannot be found, and the
    // earlier earpiece route must survive the 2 s of rechecks.
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()))
    module<TsAudioModule>("CysaTixAudio").route(true, false)
    shadowOf(Looper.getMainLooper()).idle()
    module<TsAudioModule>("CysaTixAudio").route(true, true)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
  }

  @Test fun shareWritesThePngAndStartsTheChooser() {
    // A leftover file in the share cache directory must be gone after share, leaving the new image
    // as the only file.
    val dir = File(app.cacheDir, "share").apply { mkdirs() }
    File(dir, "old.png").writeText("old")
    // Expected bytes that the content provider must hand back for the base64 field passed to
    // share.
    val png = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    module<TmShareModule>("CysaTixShare").share("""{"pngB64":"iVBORw0KGgo=","text":"Guarda"}""")
    assertEquals(listOf("studio-ia-card.png"), dir.list()!!.toList())
    val chooser = android.nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertEquals("Condividi", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
    val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("image/png", inner.type)
    assertEquals("Guarda", inner.getStringExtra(Intent.EXTRA_TEXT))
    // Masking with and tests only the read-grant bit, so other flags set on the intent do not
    // matter.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, inner.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val uri = inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("com.cysatix.fileprovider", uri.authority)
    // Reading through the contentResolver shows that the file provider serves the written file
    // under that authority, not just that the URI is well formed.
    assertArrayEquals(png, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
  }

  @Test fun shareSendsPlainTextAloneAndNothingForBadJson() {
    // Without an image field, the inner intent falls back to text/plain and carries only the text.
    module<TmShareModule>("CysaTixShare").share("""{"text":"Solo testo"}""")
    val inner = android.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("text/plain", inner.type)
    assertEquals("Solo testo", inner.getStringExtra(Intent.EXTRA_TEXT))
    module<TmShareModule>("CysaTixShare").share("{non json")
    // Malformed JSON must start no activity, so the chooser queue is empty after the first share
    // has been taken.
    assertNull(android.nextStartedActivity)
  }

  @Test fun setTokenStoresItAndStartsTheRealtimeService() {
    // The token goes into the "tm_rt" preferences, which TmRealtimeService reads, and a start
    // request for that service is queued.
    module<TmRealtimeModule>("CysaTixRealtime").setToken("abc")
    assertEquals("abc", app.getSharedPreferences("tm_rt", Context.MODE_PRIVATE).getString("token", null))
    assertEquals(TmRealtimeService::class.java.name, android.nextStartedService.component!!.className)
  }

  @Test fun blankTokenRemovesItAndStopsTheService() {
    module<TmRealtimeModule>("CysaTixRealtime").setToken("abc")
    // A token of only whitespace counts as blank: the stored token is removed and a stop request
    // is queued.
    module<TmRealtimeModule>("CysaTixRealtime").setToken(" ")
    assertNull(app.getSharedPreferences("tm_rt", Context.MODE_PRIVATE).getString("token", null))
    assertEquals(TmRealtimeService::class.java.name, android.nextStoppedService.component!!.className)
  }

  @Test fun lastServiceIsStoredAndReadBackWithZeroWhenNone() {
    val realtime = module<TmRealtimeModule>("CysaTixRealtime")
    val resolved = ArrayList<Any?>()
    // The Promise only collects what it resolves, in order, so the list shows each getLastService
    // result.
    val promise = object : Promise { override fun resolve(value: Any?) { resolved.add(value) } }
    realtime.getLastService(promise)
    realtime.setLastService(7)
    realtime.getLastService(promise)
    // Before any setLastService the promise resolves 0; after setLastService(7) it resolves 7.
    assertEquals(listOf<Any?>(0, 7), resolved)
  }

  @Test fun mediaUpdateStoresTheStateAndStartsTheServiceWithPlayOrPause() {
    val media = module<TmMediaModule>("CysaTixMedia")
    // update parses the JSON into the static TmMediaService.last and queues a start whose action
    // follows "playing": true gives PLAY, false gives PAUSE.
    media.update("""{"title":"Canzone","playing":true}""")
    assertEquals("Canzone", TmMediaService.last!!.getString("title"))
    assertEquals("PLAY", android.nextStartedService.action)
    media.update("""{"title":"Canzone","playing":false}""")
    assertEquals("PAUSE", android.nextStartedService.action)
    // Malformed JSON keeps the previous state, here playing false, and queues no start.
    media.update("{non json")
    assertEquals(false, TmMediaService.last!!.getBoolean("playing"))
    assertNull(android.nextStartedService)
  }
}
