/*
 * The start: Android launches MainActivity, then each line of the calls file (-Dcalls=FILE) is
 * called as JavaScript calls it, `Module.method [JSON args]` (a module name alone prints its
 * constants), and what Android shows is printed. -Dstream=URL points the realtime service at a
 * messaging backend and -Dwait=SECONDS waits for its events before printing. Not part of the
 * normal test run (the name matches no test pattern): mvn -q test -Dtest=AppStart -Dcalls=FILE
 */
package com.cysatix

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Runs under Robolectric, so MainActivity, the React host and the services start inside the
 * simulated Android that Device.setUp configures.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  /**
   * Services created for the app, keyed by component class name and shared across runAndroid
   * calls, so a later start reaches the same instance and a stop can destroy it.
   */
  private val services = HashMap<String, ServiceController<out Service>>()
  /**
   * Incremented before each startCommand, so the first start gets 1 and every later start gets a
   * new id.
   */
  private var startId = 0

  @Test fun start() {
    // A missing property fails at once with the message, before any Android setup.
    val calls = File(System.getProperty("calls") ?: error("name the calls file with -Dcalls=FILE"))
    // setUp must come before launch, so the app starts with the notification permission, the audio
    // devices and the ringer volume in place.
    Device.setUp()
    System.getProperty("stream")?.let {
      // The stream URL goes into the "tm_rt" preferences, where TmRealtimeService reads its stream
      // address. commit writes it synchronously before the launch.
      Device.app.getSharedPreferences("tm_rt", 0).edit().putString("url", it).commit()
    }
    val context = Device.launch()
    // Each line is trimmed, and blank lines and lines starting with # are skipped.
    for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val target = line.substringBefore(' ')
      // With no space, the default "[]" gives an empty argument list. For example, "Mod.m
      // [1,true]" gives target "Mod.m" and the args 1 and true.
      val args = JSONArray(line.substringAfter(' ', "[]"))
      // The text before the first dot picks the module; an unknown name stops the run with the
      // line in the message.
      val module = context.getNativeModule(target.substringBefore('.')) ?: error("no module in $line")
      if ('.' !in target) {
        println("$target constants: ${(module as ReactContextBaseJavaModule).getConstants()}")
        continue
      }
      // Takes the first public @ReactMethod with that name; when none matches, first throws and
      // the run ends.
      val method = module.javaClass.methods.first {
        it.name == target.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
      }
      // JSON element i fills parameter i, so a Promise parameter still uses up its index position.
      val values = method.parameterTypes.mapIndexed { i, type ->
        when (type) {
          Promise::class.java -> object : Promise {
            // Only resolve is overridden; a resolved value is printed with the call's target.
            override fun resolve(value: Any?) = println("$target resolved: $value")
          }
          // getBoolean, getInt and getDouble throw when element i is missing or cannot be
          // converted.
          Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> args.getBoolean(i)
          Int::class.javaPrimitiveType, Int::class.javaObjectType -> args.getInt(i)
          Double::class.javaPrimitiveType, Double::class.javaObjectType -> args.getDouble(i)
          else -> if (args.isNull(i)) null else args.getString(i)
        }
      }
      // An exception thrown by the module comes back wrapped by reflection and ends the run.
      method.invoke(module, *values.toTypedArray())
      // Android runs after every call, so work a call posted or a service it asked for happens
      // before the next line.
      runAndroid()
    }
    // The wait is given in seconds: -Dwait=3 sleeps 3000 ms, which lets stream events arrive. The
    // default 0 does not wait.
    Thread.sleep((System.getProperty("wait") ?: "0").toLong() * 1000)
    runAndroid()
    printScreen()
  }

  /** Runs the main looper past the app's delayed work and the services the app asked for. */
  @Suppress("UNCHECKED_CAST")
  private fun runAndroid() {
    // Advances the simulated clock by 2 s and runs main-looper tasks due by then, such as the
    // audio route rechecks at 400 and 1200 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    val android = shadowOf(Device.app)
    while (true) {
      // Stop requests are handled first; a stop for a class with no controller finds nothing to
      // remove and is ignored.
      val intent = android.nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    while (true) {
      val intent = android.nextStartedService ?: break
      val name = intent.component!!.className
      // The first start of a class builds the service and runs onCreate; later starts reuse the
      // same controller.
      val service = services.getOrPut(name) {
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      // Each start intent is delivered as its own startCommand with flags 0 and a fresh start id.
      service.withIntent(intent).startCommand(0, ++startId)
    }
    // Real time, not simulated time, so the services' own threads can run and call stopSelf before
    // the check below.
    Thread.sleep(500)
    // The entries are copied first, because removing from the HashMap while iterating it would
    // throw.
    for ((name, service) in services.entries.toList()) {
      if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)?.destroy()
    }
  }

  /**
   * Prints, in this order, the active notifications by id, every activity started so far, and the
   * current communication device.
   */
  private fun printScreen() {
    val nm = Device.app.getSystemService(NotificationManager::class.java)!!
    for (sbn in nm.activeNotifications.sortedBy { it.id }) {
      val n = sbn.notification
      // Action titles are joined with commas; a notification without actions prints an empty list.
      val actions = n.actions?.joinToString(", ") { it.title } ?: ""
      println("notification ${sbn.id} [${n.channelId}] title: ${n.extras.getCharSequence("android.title")}" +
        " | text: ${n.extras.getCharSequence("android.text")} | actions: $actions")
    }
    while (true) {
      // Each call takes one started activity from the queue, so the loop empties it.
      val started = shadowOf(Device.app).nextStartedActivity ?: break
      val inner = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
      // Only a chooser carries an inner intent in EXTRA_INTENT; any other activity is printed
      // whole.
      if (inner == null) { println("activity: $started"); continue }
      println("chooser \"${started.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": type ${inner.type}" +
        " | text: ${inner.getStringExtra(Intent.EXTRA_TEXT)} | stream: ${inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)}")
    }
    val device = Device.app.getSystemService(AudioManager::class.java)!!.communicationDevice
    // A null communication device, or a type other than speaker or earpiece, prints "none".
    println("communication device: " + when (device?.type) {
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
      else -> "none"
    })
  }
}
