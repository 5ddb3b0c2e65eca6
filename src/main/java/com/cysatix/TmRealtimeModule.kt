/*
 * Stores the session token and a last-service value in the "tm_rt" preferences for native code to
 * use. It starts or stops TmRealtimeService depending on whether a token is present.
 */
package com.cysatix

import android.content.Context
import android.content.Intent
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Il JS deposita il token di sessione; con un token valido viene avviato
 * TmRealtimeService, con un token vuoto viene fermato.
 */
class TmRealtimeModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "CysaTixRealtime"

  @ReactMethod
  fun setToken(token: String?) {
    val prefs = context.getSharedPreferences("tm_rt", Context.MODE_PRIVATE)
    // A null, empty or whitespace-only token counts as signing out. It removes the stored token
    // and stops the service.
    if (token.isNullOrBlank()) {
      // token vuoto: spegne l'ascolto nativo
      prefs.edit().remove("token").apply()
      context.stopService(Intent(context, TmRealtimeService::class.java))
      return
    }
    // apply() updates the in-memory preferences immediately, so the service started below can read
    // the token within the same process.
    prefs.edit().putString("token", token).apply()
    val i = Intent(context, TmRealtimeService::class.java)
    // From API 26 the service is started with startForegroundService, which requires the service
    // to call startForeground soon after it starts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(i)
    else context.startService(i)
  }

  /**
   * Salva l'ultimo servizio segnalato dal JS.
   */
  @ReactMethod fun setLastService(ts: Int) {
    // Overwrites any earlier value. getLastService reads the same key from the same file.
    context.getSharedPreferences("tm_rt", Context.MODE_PRIVATE).edit().putInt("lastSvc", ts).apply()
  }

  /**
   * Restituisce l'ultimo servizio salvato (0 se assente).
   */
  @ReactMethod fun getLastService(p: Promise) {
    p.resolve(context.getSharedPreferences("tm_rt", Context.MODE_PRIVATE).getInt("lastSvc", 0))
  }
}
