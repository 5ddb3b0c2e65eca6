/*
 * Keeps a server-sent-events stream open inside a foreground service and turns each notification
 * event into a system notification. onStartCommand promotes the service with a persistent
 * notification, registers three channels and a 12-hour partial wake lock, then starts one worker
 * thread guarded by running. That thread runs loop, which reads the token from preferences and
 * calls stream, reconnecting with exponential backoff after each failure. stream splits the event
 * lines into event name and data and passes each finished payload to fire, which posts either a
 * normal message notification or, through fireAlarm, a looping alarm. A later STOP_ALARM start
 * command ends that alarm through stopAlarm.
 */
package com.cysatix

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Connessione realtime nativa (SSE al backend) tenuta viva da un Foreground Service: le notifiche
 * normali usano il canale tm_mail, quelle "urgent" un canale tipo sveglia (a tutto schermo + con bypass DND).
 */
class TmRealtimeService : Service() {
    /**
     * NOTIF_ID marks the persistent foreground notification. Every urgent event reuses ALARM_ID,
     * so a new alarm replaces the previous one and cancel(ALARM_ID) removes it. alarmRing lives in
     * the companion object, so it outlives any single service instance.
     */
    companion object { private const val NOTIF_ID = 11; private const val ALARM_ID = 999
        // rintocco in loop finché l'utente non ferma la notifica urgente (anche da fuori app)
        var alarmRing: android.media.Ringtone? = null
    }
    /**
     * Holds the in-flight stream request so onDestroy can cancel it, which makes the blocked read
     * in the worker thread throw.
     */
    private var call: Call? = null
    /**
     * compareAndSet in onStartCommand lets only the first start create a worker thread. Clearing
     * the flag in onDestroy ends both the reconnect loop and the line-reading loop.
     */
    private val running = AtomicBoolean(false)
    /**
     * Created once with reference counting off, so the single release in onDestroy frees it
     * however many times goForeground ran.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // "FERMA" dalla notifica urgente: spegne il rintocco in loop e cancella la sveglia.
        if (intent?.action == "STOP_ALARM") { stopAlarm(); return START_STICKY }
        goForeground()
        // The worker is non-daemon, and later start commands only refresh the foreground state.
        if (running.compareAndSet(false, true)) { thread(start = true, isDaemon = false) { loop() } }
        return START_STICKY
    }
    /**
     * The flag is cleared before cancelling, so the exception raised by the cancelled read makes
     * loop return instead of sleeping. Each step swallows its own exception, so super.onDestroy
     * always runs.
     */
    override fun onDestroy() { running.set(false); try { call?.cancel() } catch (_: Exception) {}; try { wake?.release() } catch (_: Exception) {}; super.onDestroy() }
    override fun onBind(i: Intent?): Nothing? = null

    private fun goForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel("tm_rt", "Notifiche TorqueMind", NotificationManager.IMPORTANCE_MIN).apply { description = "Connessione realtime attiva" })
            // Alarm channel: sound with alarm usage, DND bypass, and vibration with 0 ms delay,
            // 600 on, 300 off, 600 on. Android fixes a channel's sound and vibration when the
            // channel is first created.
            nm.createNotificationChannel(NotificationChannel("tm_alarm", "Allarmi e urgenze", NotificationManager.IMPORTANCE_HIGH).apply { description = "Suoneria continua tipo sveglia finché non la fermi"; setBypassDnd(true); enableVibration(true); vibrationPattern = longArrayOf(0, 600, 300, 600); setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_ALARM).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build()) })
            // Mail/notifiche standard: canale ad alta priorità con vibrazione corta-corta.
            nm.createNotificationChannel(NotificationChannel("tm_mail", "Mail e notifiche", NotificationManager.IMPORTANCE_HIGH).apply { description = "Avvisi in tempo reale: mail, risposte, servizi"; enableVibration(true); vibrationPattern = longArrayOf(0, 180, 120, 180) })
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every foreground
        // notification.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, "tm_rt").setSmallIcon(R.drawable.ic_stat_tm).setContentTitle("TorqueMind").setContentText("Notifiche in tempo reale attive").setOngoing(true).setContentIntent(open).setPriority(NotificationCompat.PRIORITY_MIN).build()
        startForeground(NOTIF_ID, n)
        // WakeLock parziale a tempo: tiene viva la CPU per ricevere il realtime anche
        // a schermo spento, ma con una scadenza di sicurezza di 12 ore.
        if (wake == null) { val pm = getSystemService(Context.POWER_SERVICE) as PowerManager; wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torquemind:media").apply { setReferenceCounted(false); acquire(12 * 60 * 60 * 1000L) } }
    }

    /**
     * Backoff doubles after each failed connection and is capped at 60 s: 3, 6, 12, 24, 48, then
     * 60, 60 s. stream sets it back to 3 s once a connection is established.
     */
    private var backoff = 3000L
    private fun loop() {
      while (running.get()) {
        // The token is reread before every connection, so a changed token is used on the next
        // reconnect.
        val token = getSharedPreferences("tm_rt", Context.MODE_PRIVATE).getString("token", null)
        // With no token the service stops itself and the thread ends. An interrupted sleep below
        // also ends it.
        if (token.isNullOrBlank()) { stopSelf(); return }
        try { stream(token); backoff = 3000L } catch (e: Exception) { if (!running.get()) return; try { Thread.sleep(backoff) } catch (ie: InterruptedException) { return }; backoff = minOf(backoff * 2, 60000L) }
      } }

    /**
     * A read timeout of 0 disables it, so an idle stream can wait indefinitely for the next line.
     * Only connecting is limited, to 15 s.
     */
    private fun stream(token: String) {
        val client = OkHttpClient.Builder().readTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS).connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS).build()
        // The stream address is the setting "url" in prefs tm_rt, the backend's address by default.
        val req = Request.Builder().url(getSharedPreferences("tm_rt", Context.MODE_PRIVATE).getString("url", "https://app.example/messaging/stream")!!).header("Authorization", "Bearer $token").build()
        // Stored before execute so onDestroy can cancel even a connection that is still being set
        // up.
        call = client.newCall(req)
        call!!.execute().use { resp ->
            if (resp.code != 200) throw java.io.IOException("stream ${resp.code}")
            backoff = 3000L
            val src = resp.body!!.source()
            var evt = ""; val data = StringBuilder()
            while (running.get()) {
                // A null line means the server closed the stream. The throw sends control back to
                // loop for a reconnect.
                val line = src.readUtf8Line() ?: throw java.io.IOException("chiuso")
                // Lines starting with "event:" set the name, "data:" lines are trimmed and
                // appended without separators, and a blank line dispatches the event. Any other
                // line is ignored. Example: "event: notif", "data: {\"title\":\"x\"}" and "" call
                // fire with {"title":"x"}.
                when {
                    line.startsWith("event:") -> evt = line.substring(6).trim()
                    line.startsWith("data:") -> data.append(line.substring(5).trim())
                    // Any event name containing "notif" matches. Both buffers are reset after
                    // every blank line, even when nothing is fired.
                    line.isEmpty() -> { if (evt.contains("notif") && data.isNotEmpty()) fire(data.toString()); evt = ""; data.setLength(0) }
                }
            }
        }
    }

    private fun fire(json: String) {
        // A malformed payload or a failed notify is swallowed, so one bad event drops only itself
        // and the stream keeps reading.
        try {
            val d = JSONObject(json)
            val url = d.optString("url", "")
            // Using the URL's hash as request code gives different URLs separate PendingIntents.
            // Otherwise FLAG_UPDATE_CURRENT would overwrite the open_url extra of earlier
            // notifications.
            val open = PendingIntent.getActivity(this, url.hashCode(), Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT; putExtra("open_url", url) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Urgent when the flag is true at the top level or inside a nested "data" object.
            val urgent = d.optBoolean("urgent") || (d.optJSONObject("data")?.optBoolean("urgent") == true)
            if (urgent) { fireAlarm(d, url); return }
            // Mail/notifica normale: canale tm_mail (suono+vibrazione standard, non sveglia).
            val icon = if (d.optString("topic") == "mail") R.drawable.ic_stat_mail else R.drawable.ic_stat_tm
            val notif = NotificationCompat.Builder(this, "tm_mail").setSmallIcon(icon).setColor(Color.rgb(255, 107, 44)).setContentTitle(d.optString("title", "TorqueMind")).setContentText(d.optString("body")).setStyle(NotificationCompat.BigTextStyle().bigText(d.optString("body"))).setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(open).setAutoCancel(true).build()
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(d.optInt("id", (System.currentTimeMillis() % 100000).toInt()), notif)
        } catch (_: Exception) {}
    }

    // Notifica urgente tipo sveglia: suoneria continua + vibrazione + full-screen, e resta attiva
    // finché l'utente non tocca "FERMA".
    private fun fireAlarm(d: JSONObject, url: String) {
        // The fixed request code means each alarm replaces the previous alarm's content intent and
        // URL.
        val open = PendingIntent.getActivity(this, ALARM_ID, Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP; putExtra("open_url", url) }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Tapping the action or dismissing the notification sends STOP_ALARM back to
        // onStartCommand.
        val stopIntent = PendingIntent.getService(this, ALARM_ID - 1, Intent(this, TmRealtimeService::class.java).setAction("STOP_ALARM"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Ongoing, so it cannot be swiped away. The full-screen intent can show MainActivity over
        // the lock screen.
        val n = NotificationCompat.Builder(this, "tm_alarm").setSmallIcon(R.drawable.ic_stat_tm).setColor(Color.rgb(255, 107, 44)).setContentTitle("🚨 " + d.optString("title", "Urgenza TorqueMind")).setContentText(d.optString("body")).setStyle(NotificationCompat.BigTextStyle().bigText(d.optString("body"))).setCategory(NotificationCompat.CATEGORY_ALARM).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true).setContentIntent(open).setDeleteIntent(stopIntent).setFullScreenIntent(open, true).addAction(0, "FERMA", stopIntent).build()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ALARM_ID, n)
        // Any ringtone still playing is stopped before being replaced, so repeated urgent events
        // leave only one reachable ringtone.
        try { alarmRing?.stop(); alarmRing = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)); alarmRing?.isLooping = true; alarmRing?.play() } catch (e: Exception) {}
    }

    /**
     * The notification is cancelled even if stopping the ringtone throws.
     */
    private fun stopAlarm() { try { alarmRing?.stop(); alarmRing = null } catch (e: Exception) {}; (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ALARM_ID) }
}
