/*
 * Runs TmRealtimeService against a MessagingBackend on loopback that accepts only the token "tok",
 * and checks the notifications it posts from stream events, the urgent alarm, the reconnect timing
 * and shutdown. Each test writes the token and stream URL into the "tm_rt" preferences before
 * start() builds, creates and starts the service, because the service reads them from there. The
 * stream is handled on the service's own thread, so tests poll with waitFor instead of idling the
 * looper.
 */
package com.cysatix

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import backend.MessagingBackend
import com.cysatix.Device.waitFor
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class TmRealtimeServiceTest {
  /**
   * Port 0 picks a free loopback port; each test instance gets its own backend, and tearDown stops
   * it.
   */
  private val backend = MessagingBackend(0, "tok")
  private val nm get() = Device.app.getSystemService(NotificationManager::class.java)!!
  private lateinit var service: ServiceController<TmRealtimeService>

  @Before fun setUp() {
    Device.setUp()
    prefs(token = "tok")
  }

  @After fun tearDown() {
    // service is lateinit, so every test must call start(); the service is destroyed before the
    // backend stops.
    service.destroy()
    backend.stop()
  }

  private fun prefs(token: String?, url: String = backend.streamUrl()) {
    Device.app.getSharedPreferences("tm_rt", Context.MODE_PRIVATE).edit()
      .putString("token", token).putString("url", url).commit()
  }

  private fun start(): TmRealtimeService {
    service = Robolectric.buildService(TmRealtimeService::class.java).create().startCommand(0, 1)
    return service.get()
  }

  /**
   * Counts stream requests answered, accepted or refused, so a 401 also counts as connected.
   */
  private fun connected() = waitFor("the stream") { backend.streamRequests() > 0 }
  private fun posted(id: Int): Notification {
    waitFor("notification $id") { nm.activeNotifications.any { it.id == id } }
    return shadowOf(nm).getNotification(id)
  }

  @Test fun eachNotifEventBecomesATmMailNotification() {
    val running = start()
    connected()
    // The service's own foreground notification is id 11, and all three channels exist once it
    // starts.
    assertEquals(11, shadowOf(running).lastForegroundNotificationId)
    for (channel in listOf("tm_rt", "tm_alarm", "tm_mail")) assertNotNull(nm.getNotificationChannel(channel))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Malformed JSON is skipped without ending the stream, because the next event is still posted.
    backend.publish("{non json")
    backend.publish("""{"title":"Posta","body":"Nuova mail","topic":"mail","id":42}""")
    val n = posted(42)
    assertEquals("tm_mail", n.channelId)
    assertEquals("Posta", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Nuova mail", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(R.drawable.ic_stat_mail, n.smallIcon.resId)
    // The event's id, 42, becomes the notification id, posted next to the foreground one.
    assertEquals(listOf(11, 42), nm.activeNotifications.map { it.id }.sorted())
  }

  @Test fun urgentEventRingsUntilStopAlarm() {
    start()
    connected()
    // An urgent flag counts both at the top level and inside "data". Before each event,
    // notification 999 is cancelled and alarmRing cleared, so the waits only see the new event.
    for (event in listOf("""{"urgent":true,"title":"Allarme"}""", """{"data":{"urgent":true}}""")) {
      nm.cancel(999)
      TmRealtimeService.alarmRing = null
      backend.publish(event)
      val n = posted(999)
      assertEquals("tm_alarm", n.channelId)
      assertEquals("FERMA", n.actions.single().title)
      assertNotNull(n.fullScreenIntent)
      assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
      waitFor("the ringtone") { TmRealtimeService.alarmRing?.isPlaying == true }
    }
    val ring = TmRealtimeService.alarmRing!!
    // STOP_ALARM stops the ringtone, clears the static field and cancels notification 999.
    service.withIntent(Intent(Device.app, TmRealtimeService::class.java).setAction("STOP_ALARM")).startCommand(0, 2)
    assertFalse(ring.isPlaying)
    assertNull(TmRealtimeService.alarmRing)
    assertNull(shadowOf(nm).getNotification(999))
  }

  @Test fun refusedTokenReconnectsWithBackoffWithoutPosting() {
    prefs(token = "wrong")
    start()
    connected()
    val first = System.currentTimeMillis()
    // A refused token leads to a second attempt no sooner than 2500 ms after the first 401, and
    // nothing but notification 11 is ever posted.
    waitFor("a second try", seconds = 6) { backend.streamRequests() > 1 }
    assertTrue(System.currentTimeMillis() - first >= 2500)
    assertEquals(listOf(11), nm.activeNotifications.map { it.id })
  }

  @Test fun anEstablishedStreamThatClosesIsRetriedAfterTheFirstDelay() {
    val opened = CopyOnWriteArrayList<Long>()
    val closing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/messaging/stream") { exchange ->
        opened.add(System.currentTimeMillis()); exchange.sendResponseHeaders(200, -1); exchange.close() }
      start()
    }
    prefs(token = "tok", url = "http://127.0.0.1:${closing.address.port}/messaging/stream")
    start()
    waitFor("a third connection", seconds = 12) { opened.size >= 3 }
    closing.stop(0)
    // The gap between the second and third connections stays under 4500 ms, so a stream that was
    // accepted does not grow the retry delay.
    assertTrue(opened[2] - opened[1] < 4500)
  }

  @Test fun withoutATokenTheServiceStopsItself() {
    prefs(token = null)
    val running = start()
    waitFor("stopSelf") { shadowOf(running).isStoppedBySelf }
  }

  @Test fun onDestroyEndsTheStreamThread() {
    // Threads are captured before start, so threadOf finds the stream thread that runs
    // TmRealtimeService code.
    val before = Thread.getAllStackTraces().keys
    start()
    connected()
    val worker = Device.threadOf(TmRealtimeService::class.java, before)
    service.destroy()
    // The stream thread must end within 5 s of onDestroy.
    worker.join(5000)
    assertFalse(worker.isAlive)
  }
}
