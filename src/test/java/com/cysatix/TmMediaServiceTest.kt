/*
 * Drives TmMediaService through TmMediaModule.update the way JavaScript does, and checks the media
 * notification (id 77), the foreground state, the media session and the native MediaPlayer.
 * update() takes the start request the module queued and delivers it to one ServiceController kept
 * for the whole test, so later updates reach the same instance as further onStartCommand calls. A
 * loopback HttpServer serves the launcher icon as cover art and records each request's query, and
 * the ShadowMediaPlayer create listener collects every player the service makes. The notification
 * can appear only after work on the service's own thread, so shown() polls for it.
 */
package com.cysatix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Looper
import android.os.PowerManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaPlayer.State

/** Android's media session keeps its metadata in the system; here the session keeps it. */
@Implements(MediaSession::class)
class MetadataSession : ShadowMediaSession() {
  /**
   * Title of the last metadata set on the session; null until then, or when metadata without a
   * title (or null metadata) is set.
   */
  var title: String? = null
  @Implementation protected fun setMetadata(metadata: MediaMetadata?) {
    title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
  }
}

/**
 * The Config shadow makes every MediaSession in these tests a MetadataSession, which is what lets
 * Shadow.extract read the title back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MetadataSession::class])
class TmMediaServiceTest {
  private val nm get() = Device.app.getSystemService(NotificationManager::class.java)!!
  /**
   * Every MediaPlayer created during the test, in creation order; players[0] is the first one the
   * service made.
   */
  private val players = ArrayList<MediaPlayer>()
  /**
   * Query string of each cover request, or null when a request had none.
   */
  private val covers = ArrayList<String?>()
  /**
   * Port 0 lets the system pick a free loopback port. JUnit builds a new test instance for each
   * test, so each test gets its own server, and tearDown stops it.
   */
  private val coverServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/cover.png") { exchange ->
      covers.add(exchange.requestURI.query)
      // The path is relative to the working directory, so the test must run from the module root,
      // where src/main/res exists.
      val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()
      exchange.sendResponseHeaders(200, png.size.toLong())
      exchange.responseBody.use { it.write(png) }
    }
    start()
  }
  private lateinit var media: TmMediaModule
  private var service: ServiceController<TmMediaService>? = null

  /**
   * Device.setUp also sets the media info provider, so any source prepares with a 600000 ms
   * duration.
   */
  @Before fun setUp() {
    Device.setUp()
    media = Device.launch().getNativeModule("CysaTixMedia") as TmMediaModule
    ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    // screenOffPos is static and outlives each test, so it is reset to -1, the value the tests
    // expect when no position is held.
    TmMediaService.screenOffPos = -1
  }

  @After fun tearDown() {
    // service is null when a test never called update, hence the safe call.
    service?.destroy()
    coverServer.stop(0)
  }

  /**
   * PowerManager.isInteractive stands for the screen: with it off the service plays natively, and
   * with it on it does so only on takeover.
   */
  private fun screenOn(on: Boolean) =
    shadowOf(Device.app.getSystemService(PowerManager::class.java)).setIsInteractive(on)

  /** JavaScript's update, then Android starts the service as the app asked. */
  private fun update(json: String): TmMediaService {
    media.update(json)
    // Takes the start request update queued; each call consumes one request from the shadow
    // application.
    val intent = shadowOf(Device.app).nextStartedService
    // The first update builds the controller and runs onCreate; later ones reuse it, so the
    // service keeps its session and player between updates.
    val controller = service ?: Robolectric.buildService(TmMediaService::class.java, intent).create()
    service = controller
    return controller.withIntent(intent).startCommand(0, 1).get()
  }

  private fun shown(text: String): Notification {
    Device.waitFor("\"$text\"") {
      // Polls for up to waitFor's default 5 s until notification 77 shows exactly this text; an
      // older text keeps it waiting.
      shadowOf(nm).getNotification(77)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == text
    }
    return shadowOf(nm).getNotification(77)
  }

  private fun session(running: TmMediaService) =
    TmMediaService::class.java.getDeclaredField("session").apply { isAccessible = true }.get(running) as MediaSession

  @Test fun playingStateShowsTheMediaNotificationInTheForeground() {
    val thumb = "http://127.0.0.1:${coverServer.address.port}/cover.png"
    // Worked example for the text: pos 65 s is 1 min 5 s, shown as 1:05, and dur 200 s is 3 min 20
    // s, shown as 3:20.
    val running = update("""{"title":"Canzone","thumb":"$thumb","playing":true,"pos":65,"dur":200}""")
    val n = shown("MTube · 1:05 / 3:20")
    assertEquals("tm_media", n.channelId)
    assertEquals("Canzone", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertNotNull(n.getLargeIcon())
    // The cover is fetched exactly once, and the request carries the query "tk=".
    assertEquals(listOf("tk="), covers)
    assertEquals(listOf("Pausa", "Chiudi"), n.actions.map { it.title })
    assertEquals(77, shadowOf(running).lastForegroundNotificationId)
    assertTrue(session(running).isActive)
    // Metadata reached the session, and MetadataSession kept its title.
    assertEquals("Canzone", Shadow.extract<MetadataSession>(session(running)).title)
  }

  @Test fun pausedStateIsAPlainNotificationWithPlay() {
    // With dur 0 and playing false, the text is just the label, with no position or duration.
    val running = update("""{"title":"Canzone","playing":false,"pos":65,"dur":0}""")
    // startForegroundService was called, so the service must call startForeground, then detaches.
    Device.waitFor("the foreground promise") { shadowOf(running).isForegroundStopped }
    assertEquals(77, shadowOf(running).lastForegroundNotificationId)
    assertEquals(listOf("Play", "Chiudi"), shown("MTube").actions.map { it.title })
  }

  @Test fun pausaOnTheNotificationPausesAndOffersPlay() {
    screenOn(false)
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":10,"dur":200}""")
    // Action 0 is "Pausa" while playing; its saved intent is delivered as a second start command,
    // as a tap would.
    val pausa = shown("MTube · 0:10 / 3:20").actions[0].actionIntent
    service!!.withIntent(shadowOf(pausa).savedIntent).startCommand(0, 2)
    assertEquals(State.PAUSED, shadowOf(players.single()).state)
    // The notification is rebuilt after the pause, so the first action turns into "Play".
    Device.waitFor("Play") { shadowOf(nm).getNotification(77)?.actions?.get(0)?.title == "Play" }
  }

  @Test fun chiudiDuringTheCoverDownloadLeavesNothingPosted() {
    // requested signals that the server has the request; download holds the answer back until the
    // test has sent STOP.
    val (requested, download) = listOf(CountDownLatch(1), CountDownLatch(1))
    coverServer.createContext("/slow.png") { exchange ->
      requested.countDown(); download.await(); exchange.sendResponseHeaders(404, -1); exchange.close() }
    // Threads are captured before update so that threadOf can pick out the one started since,
    // which runs service code.
    val before = Thread.getAllStackTraces().keys
    val running = update("""{"title":"Canzone","thumb":"http://127.0.0.1:${coverServer.address.port}/slow.png","playing":true}""")
    requested.await()
    val worker = Device.threadOf(TmMediaService::class.java, before)
    // STOP arrives while the cover is still downloading; only after that is the server let go, and
    // it answers 404.
    service!!.withIntent(Intent(Device.app, TmMediaService::class.java).setAction("STOP")).startCommand(0, 2)
    download.countDown()
    worker.join(5000)
    assertNull(shadowOf(nm).getNotification(77))
    // lastForegroundNotificationId 0 means startForeground was never called, so the worker
    // finishing after STOP posts nothing.
    assertEquals(0, shadowOf(running).lastForegroundNotificationId)
  }

  @Test fun screenOffPlaysNativelyReseeksOnDriftAndPauses() {
    screenOn(false)
    // Screen off with a src creates a native player that starts at pos 10 s, which is 10000 ms.
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":10}""")
    val player = players.single()
    assertEquals(State.STARTED, shadowOf(player).state)
    assertEquals(10_000, player.currentPosition)
    // Drift check traced through the next updates: pos 14 is 4 s from 10 s, so the player seeks to
    // 14000. Pos 16 is only 2 s from 14 s, so no seek and the position stays 14000.
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":14}""")
    assertEquals(14_000, player.currentPosition)
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":16}""")
    assertEquals(14_000, player.currentPosition)
    // Pausing keeps the same player; only one player exists after the pause.
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":false,"pos":16}""")
    assertEquals(State.PAUSED, shadowOf(player).state)
    assertEquals(1, players.size)
    // A new src releases the old player (END) and starts a second one on the new source at pos 3.
    update("""{"title":"Altra","src":"http://127.0.0.1/b.mp3","playing":true,"pos":3}""")
    assertEquals(State.END, shadowOf(player).state)
    assertEquals(DataSource.toDataSource("http://127.0.0.1/b.mp3"), shadowOf(players[1]).dataSource)
    assertEquals(State.STARTED, shadowOf(players[1]).state)
  }

  @Test fun theSourceIsPreparedWithoutBlockingTheCommand() {
    // A 3000 ms preparation delay keeps the player in PREPARING until the main looper advances 3
    // s.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 3000) }
    screenOn(false)
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":10}""")
    assertEquals(State.PREPARING, shadowOf(players.single()).state)
    // An update during preparation makes no second player. After preparation the player starts at
    // the first update's pos, 10000 ms rather than 11000.
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":11}""")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    assertEquals(State.STARTED, shadowOf(players.single()).state)
    assertEquals(10_000, players.single().currentPosition)
  }

  @Test fun screenOnPlaysNativelyOnlyOnTakeover() {
    screenOn(true)
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":10}""")
    assertTrue(players.isEmpty())
    // With the screen on, only "takeover": true creates and starts the native player, and
    // screenOffPos stays -1.
    update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":10,"takeover":true}""")
    assertEquals(State.STARTED, shadowOf(players.single()).state)
    assertEquals(-1, TmMediaService.screenOffPos)
  }

  @Test fun chiudiReleasesEverythingAndSavesTheScreenOffPosition() {
    screenOn(false)
    val running = update("""{"title":"Canzone","src":"http://127.0.0.1/a.mp3","playing":true,"pos":42,"dur":200}""")
    // Action 1 is "Chiudi"; its saved intent is sent to the running service as a further start
    // command.
    val chiudi = shown("MTube · 0:42 / 3:20").actions[1].actionIntent
    service!!.withIntent(shadowOf(chiudi).savedIntent).startCommand(0, 2)
    assertEquals(State.END, shadowOf(players.single()).state)
    assertFalse(session(running).isActive)
    assertTrue(shadowOf(running).isForegroundStopped)
    assertNull(shadowOf(nm).getNotification(77))
    assertTrue(shadowOf(running).isStoppedBySelf)
    // Closing releases the player, deactivates the session, leaves the foreground, removes
    // notification 77 and stops the service. It saves pos 42 in the "tm_media" preferences, while
    // screenOffPos stays -1.
    assertEquals(42, Device.app.getSharedPreferences("tm_media", Context.MODE_PRIVATE).getInt("pos", -1))
    assertEquals(-1, TmMediaService.screenOffPos)
  }
}
