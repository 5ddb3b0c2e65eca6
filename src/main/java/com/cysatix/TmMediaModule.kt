/*
 * Forwards JavaScript player state to TmMediaService. Each update parses the JSON, stores it in
 * the service's static `last` field, and then starts the service in the foreground with a PLAY or
 * PAUSE action chosen from the playing flag.
 */
package com.cysatix

import android.content.Intent

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import org.json.JSONObject

/**
 * Player multimedia in notifica:
 * passa lo stato del player JS (titolo/cover/progresso) a TmMediaService,
 * che aggiorna la notifica MediaStyle e, se serve, l'audio nativo.
 */
class TmMediaModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "CysaTixMedia"

  /** best-effort: JSON non valido o avvio fallito vengono ignorati. */
  @ReactMethod
  fun update(json: String) {
    try {
      val o = JSONObject(json)
      // The service reads its state from this static field rather than from the intent extra, so
      // the field must be written before the start request is sent.
      TmMediaService.last = o
      val i = Intent(ctx, TmMediaService::class.java)
        .setAction(if (o.optBoolean("playing")) "PLAY" else "PAUSE")
        .putExtra("json", json)
      ContextCompat.startForegroundService(ctx, i)
    } catch (e: Exception) {}
  }
}
