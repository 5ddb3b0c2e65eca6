/*
 * Routes call audio to the built-in speaker or the earpiece at JavaScript's request. route posts
 * apply to the main thread three times. On API 31+ apply selects a communication device, and on
 * older releases it sets the mode and the speakerphone flag.
 */
package com.cysatix

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Instrada l'audio della chiamata: altoparlante esterno (flag ON) o auricolare. API 31+ usa
// setCommunicationDevice (clearCommunicationDevice in OFF = ritorno automatico al dispositivo preferito).
class TsAudioModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "CysaTixAudio"

    private val main = Handler(Looper.getMainLooper())

    // Una singola applicazione di route, sincrona.
    private fun apply(active: Boolean, speaker: Boolean) {
      val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Clearing returns routing to the system's default communication device.
        if (!active) { am.clearCommunicationDevice(); return }
        val want = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        // If no available device has the wanted type, the current routing is left unchanged.
        val dev = am.availableCommunicationDevices.firstOrNull { it.type == want }
        if (dev != null) am.setCommunicationDevice(dev)
      } else {
        // MODE_IN_COMMUNICATION solo da attivo (in OFF il modo non viene riportato a NORMAL).
        if (active) am.mode = AudioManager.MODE_IN_COMMUNICATION
        // The speaker is on only when the call is active and speaker is requested, so deactivating
        // always switches it off.
        am.isSpeakerphoneOn = active && speaker
      }
    }

    @ReactMethod fun route(active: Boolean, speaker: Boolean) {
      // Applica più volte: subito, dopo 0,4s e dopo 1,2s, con i parametri catturati.
      // The pending applications of an earlier call are dropped, so the newest request wins.
      main.removeCallbacksAndMessages(null)
      for (d in longArrayOf(0L, 400L, 1200L)) main.postDelayed({ apply(active, speaker) }, d)
    }
}
