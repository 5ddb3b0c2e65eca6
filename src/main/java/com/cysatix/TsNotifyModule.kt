/*
 * Posts a system notification when JavaScript calls notify, on a high-importance channel with
 * sound and vibration. notify returns silently without the notification permission on API 33+.
 * Otherwise it builds a notification that reopens MainActivity. channel() then deletes the old
 * studio_gen channel, re-registers tm_reply and returns the manager used to post. Each call takes
 * a fresh id from ids, so earlier notifications stay in the shade.
 */
package com.cysatix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.atomic.AtomicInteger

// Notifica di sistema ("barra superiore") sul canale tm_reply (IMPORTANCE_HIGH, suono + vibrazione).
// ID che incrementa → la precedente resta in tendina.
class TsNotifyModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "CysaTixNotify"
    /**
     * Starts at 100, so the first notification gets id 101. The atomic increment keeps ids
     * distinct across concurrent calls.
     */
    private val ids = AtomicInteger(100)
    // Vibrazione a COLPI distinti (corta-corta) invece di un'onda continua.
    private val vibe = longArrayOf(0, 180, 120, 180)

    private companion object {
        const val CHANNEL = "tm_reply"
        // Colore d'accento delle notifiche TorqueMind (tinta dell'icona piccola e della luce).
        val ACCENT = Color.rgb(255, 107, 44)
    }

    /**
     * Runs on every notify. Re-registering an existing channel cannot change its sound or
     * vibration, which are fixed at first creation.
     */
    private fun channel(): NotificationManager {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Rimuove il vecchio canale studio_gen; suono di notifica standard del sistema.
            nm.deleteNotificationChannel("studio_gen")
            val ch = NotificationChannel(CHANNEL, "Risposte TorqueMind",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Avvisi quando una risposta o un contenuto e' pronto"
                enableVibration(true); vibrationPattern = vibe
                enableLights(true); lightColor = ACCENT
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            }
            nm.createNotificationChannel(ch)
        }
        return nm
    }

    @ReactMethod fun notify(title: String, body: String) {
        // API 33 added the POST_NOTIFICATIONS runtime permission, and without it the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // which brings the existing activity forward with no extras.
        val open = PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_tm)
            // Logo dell'app come icona grande nella tendina.
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
            .setColor(ACCENT)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            // Suono e vibrazione impostati anche sulla notifica (usati dove non ci sono canali).
            .setDefaults(NotificationCompat.DEFAULT_SOUND).setVibrate(vibe)
            .setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).build()
        // channel() runs first so the channel exists before anything is posted to it.
        channel().notify(ids.incrementAndGet(), n)
    }
}
