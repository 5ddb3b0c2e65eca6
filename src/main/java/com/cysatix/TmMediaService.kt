/*
 * Runs a foreground media service that turns the latest player state posted from JavaScript into a
 * MediaStyle notification with play/pause and close actions, and can also play the audio natively
 * through MediaPlayer. State arrives through the companion's `last` object, not through the
 * intent. Each start command rebuilds the notification on a background thread after fetching the
 * cover image, while the audio branch creates, resumes, re-seeks or pauses the player. A STOP
 * action tears everything down and writes screenOffPos to the "tm_media" preferences. The player
 * and the media session live in instance fields, so they persist between commands until cleanup or
 * destruction.
 */
package com.cysatix

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import java.net.URL

import org.json.JSONObject

class TmMediaService : Service() {
  companion object {
    /**
     * Holds the latest player state JSON, written by TmMediaModule before each start request.
     * While it is null, start commands return without showing anything.
     */
    var last: JSONObject? = null
    /** Posizione registrata a schermo spento (-1 = nessuna);
     *  allo STOP viene salvata nelle preferenze "tm_media". */
    var screenOffPos: Int = -1
  }
  private var mp: MediaPlayer? = null
  /** The source mp was created for, and whether mp has finished preparing it. */
  private var mpSrc = ""
  private var ready = false
  /** Counts start commands; a notification thread posts only if no later command has come. */
  private var gen = 0
  private var session: MediaSession? = null
  private val chan = "tm_media"

  override fun onBind(i: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    synchronized(this) { gen++ }
    // STOP comes from the notification's close action. It releases the player and notification and
    // returns START_NOT_STICKY, so the system does not recreate the service.
    if (intent?.action == "STOP") { cleanup(); stopSelf(); return START_NOT_STICKY }
    // `last` exists only in this process's memory, so a restarted service with no stored state
    // posts nothing but stays sticky.
    val j = last ?: return START_STICKY
    // The notification's Pausa/Play button sends PAUSE or PLAY, which sets the playing flag.
    if (intent?.action == "PLAY" || intent?.action == "PAUSE") j.put("playing", intent.action == "PLAY")
    val title = j.optString("title", "TorqueMind")
    val thumb = j.optString("thumb")
    val playing = j.optBoolean("playing")
    // pos and dur are in seconds. Calls to MediaPlayer multiply them by 1000, and the notification
    // text shows them as minutes:seconds.
    val pos = j.optInt("pos", 0)
    val dur = j.optInt("dur", 0)
    ensureChannel()
    ensureSession(title)

    // notifica (cover caricata async)
    val g = gen
    Thread {
      var bmp: Bitmap? = null
      try {
        // Appends a tk query parameter, joined with & if thumb already has a query string and with
        // ? otherwise. Any load or decode failure leaves bmp null, and the notification then has
        // no large icon.
        val u = thumb + (if (thumb.contains("?")) "&tk=" else "?tk=")
        bmp = URL(u).openStream().use { BitmapFactory.decodeStream(it) }
      } catch (e: Exception) {}
      // Request code 20 with FLAG_UPDATE_CURRENT makes each rebuild replace the toggle's intent,
      // so the button's action is the opposite of the playing flag at the last rebuild.
      val pPlay = PendingIntent.getService(this, 20,
        Intent(this, TmMediaService::class.java).setAction(if (playing) "PAUSE" else "PLAY"),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val pStop = PendingIntent.getService(this, 21,
        Intent(this, TmMediaService::class.java).setAction("STOP"),
        PendingIntent.FLAG_IMMUTABLE)
      // Compact view shows action 0 (play/pause) and action 1 (close), in the order they are added
      // below.
      val style = Notification.MediaStyle()
        .setMediaSession(session?.sessionToken)
        .setShowActionsInCompactView(0, 1)
      val n = Notification.Builder(this, chan)
        .setSmallIcon(R.drawable.ic_stat_tm)
        .setColor(Color.rgb(255, 107, 44))
        .setContentTitle(title)
        .setContentText(if (dur > 0) "MTube · ${pos / 60}:${"%02d".format(pos % 60)} / ${dur / 60}:${"%02d".format(dur % 60)}" else "MTube")
        .setLargeIcon(bmp)
        .setStyle(style)
        .setOngoing(playing)
        .addAction(Notification.Action.Builder(
          if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
          if (playing) "Pausa" else "Play", pPlay).build())
        .addAction(Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Chiudi", pStop).build())
        .build()
      // While playing, the notification is promoted with startForeground under id 77. When paused,
      // startForeground still runs, as startForegroundService requires, and the notification is
      // then detached, so it stays as a plain notification with the same id; it replaces the
      // previous one and cleanup can cancel either. A later command (an update or STOP) supersedes
      // this one, and then nothing is posted.
      // Foreground solo in riproduzione, altrimenti semplice notifica
      synchronized(this) {
        if (g == gen) { startForeground(77, n); if (!playing) stopForeground(STOP_FOREGROUND_DETACH) }
      }
    }.start()

    // audio nativo: solo a schermo spento (o su richiesta "takeover")
    if (playing) {
      val src = j.optString("src")
      val off = screenOff()
      // Native playback happens only when src is non-empty and either the screen is off or
      // JavaScript sets takeover.
      if (src.isNotEmpty() && (off || j.optBoolean("takeover"))) {
        if (off) screenOffPos = pos
        try {
          val cur = mp
          // On first play, or when src changes, a new player replaces the old one. It is prepared
          // asynchronously, so buffering does not block the main thread; once ready it is seeked to
          // the JavaScript position in milliseconds and started, unless a pause came meanwhile.
          if (cur == null || src != mpSrc) {
            cur?.release(); mp = null; ready = false; mpSrc = src
            mp = MediaPlayer().apply {
              try {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(src)
                setOnPreparedListener { ready = true; if (last?.optBoolean("playing") == true) { seekTo(pos * 1000); start() } }
                // A source that fails to prepare drops its player, so the next update tries again.
                setOnErrorListener { _, _, _ -> if (!ready) { release(); mp = null }; true }
                prepareAsync()
              } catch (e: Exception) { release(); throw e }
            }
          } else if (ready) {
            // Drift example: the player is at 10,000 ms and pos is 13. The difference of 3,000 ms
            // exceeds 2,500, so the player seeks to 13,000.
            if (!cur.isPlaying) cur.start()
            // drift-guard: se diverge >2.5s dalla posizione JS, riallineo
            if (Math.abs(cur.currentPosition - pos * 1000) > 2500) cur.seekTo(pos * 1000)
          }
        } catch (e: Exception) {}
      }
    }
    // Runs whenever playing is false, whatever the screen state. The player is paused but kept, so
    // a later PLAY resumes it instead of creating a new one; one still preparing stays unstarted.
    if (!playing) { try { if (ready) mp?.pause() } catch (e: Exception) {} }
    return START_STICKY
  }

  /**
   * The screen counts as off when PowerManager reports the device as not interactive.
   */
  private fun screenOff(): Boolean {
    val pm = getSystemService(POWER_SERVICE) as PowerManager
    return !pm.isInteractive
  }

  /**
   * Runs on every command. Creating a channel with an existing id updates that channel instead of
   * adding a duplicate.
   */
  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val ch = NotificationChannel(chan, "Riproduzione multimedia", NotificationManager.IMPORTANCE_LOW)
    ch.description = "Player con controlli a schermo spento"
    ch.setShowBadge(false)
    nm.createNotificationChannel(ch)
  }

  /**
   * The session is created once and stays active. Only its title metadata is refreshed on each
   * command, and its callback overrides nothing.
   */
  private fun ensureSession(title: String) {
    if (session == null) {
      session = MediaSession(this, "TmMedia").apply {
        setCallback(object : MediaSession.Callback() {})
        isActive = true
      }
    }
    session?.setMetadata(
      MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build()
    )
  }

  /**
   * Shared by STOP and onDestroy. It stops and releases the player, deactivates the session, drops
   * foreground status and cancels notification 77, but leaves the session unreleased.
   */
  private fun cleanup() {
    try { mp?.stop(); mp?.release(); mp = null } catch (e: Exception) {}
    session?.isActive = false
    @Suppress("DEPRECATION")
    stopForeground(true)
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    nm.cancel(77)
    // persisto l'ultima posizione a schermo spento e la azzero
    if (screenOffPos >= 0) {
      getSharedPreferences("tm_media", MODE_PRIVATE).edit().putInt("pos", screenOffPos).apply()
      screenOffPos = -1
    }
  }

  override fun onDestroy() {
    cleanup()
    // Releasing here, after cleanup, means cleanup's isActive change never touches a released
    // session.
    session?.release()
    super.onDestroy()
  }
}
