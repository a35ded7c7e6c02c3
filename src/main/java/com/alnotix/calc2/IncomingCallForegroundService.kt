/*
 * Shows an incoming-call notification while running as a foreground service, built from the string
 * extras of the start intent. onStartCommand flattens those extras into a map, and
 * buildNotification turns that map into a ringing, full-screen notification on the "calc2_calls"
 * channel. Tapping the notification or either of its buttons opens MainActivity with the same call
 * fields plus an action name. The call id's hash serves as the notification id, and MainActivity
 * cancels by that same hash. The service stops itself after 70 seconds, or at once if it cannot
 * enter the foreground.
 */
package com.alnotix.calc2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import kotlin.math.abs

class IncomingCallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every extra is stored as its toString() value, and a null value becomes "", so all later
    // lookups deal only with strings.
    val data = intent?.extras?.keySet()
      ?.associateWith { key -> intent.extras?.get(key)?.toString() ?: "" }
      .orEmpty()
    // Without a callId the current time is used, so the notification still gets an id.
    // MainActivity cannot later cancel that id by call id.
    val callId = data["callId"] ?: System.currentTimeMillis().toString()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // On Q and later, the foreground service type must be given explicitly here.
        startForeground(callId.hashCode(), buildNotification(data), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(callId.hashCode(), buildNotification(data))
      }
    } catch (e: SecurityException) {
      // Starting in the foreground was refused; stop without crashing.
      stopSelf(startId)
      return START_NOT_STICKY
    } catch (e: Exception) {
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // Ends the service 70 s after start even if Dart never dismisses the call. Because
    // stopSelf(startId) is given this start's id, a newer start cancels the stop.
    Handler(Looper.getMainLooper()).postDelayed({
      stopSelf(startId)
    }, 70_000)
    // START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
    // killed.
    return START_NOT_STICKY
  }

  private fun buildNotification(data: Map<String, String>): Notification {
    ensureCallChannel("calc2_calls")
    val title = data["callerName"]?.takeIf { it.isNotBlank() } ?: "Входящий вызов"
    val kind = data["kind"] ?: "audio"
    // The full-screen intent and the content intent are the same "incoming" PendingIntent, so
    // opening the notification reports the call without answering it.
    val fullScreenIntent = callIntent("incoming", data)
    return NotificationCompat.Builder(this, "calc2_calls")
      .setSmallIcon(resolveMaskedIcon(data["callId"]))
      .setContentTitle(title)
      .setContentText(if (kind == "video") "Видеозвонок" else "Аудиозвонок")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setAutoCancel(false)
      .setFullScreenIntent(fullScreenIntent, true)
      .setContentIntent(fullScreenIntent)
      .addAction(0, "Ответить", callIntent("answer", data))
      .addAction(0, "Отклонить", callIntent("decline", data))
      .build()
  }

  private val maskedIcons = intArrayOf(
    R.drawable.ic_notification_sys_call,
    R.drawable.ic_notification_sys_sync,
    R.drawable.ic_notification_sys_chat,
    R.drawable.ic_notification_sys_mail,
  )

  // Picks a small icon deterministically from the call id.
  private fun resolveMaskedIcon(callId: String?): Int {
    if (maskedIcons.isEmpty()) return R.drawable.ic_notification_sys_call
    val seed = callId ?: "call"
    // The hash chooses a fixed slot, so the same callId always gets the same icon. For example, a
    // hash of 7 with 4 icons gives index 3.
    val idx = abs(seed.hashCode()) % maskedIcons.size
    return maskedIcons[idx]
  }

  private fun callIntent(action: String, data: Map<String, String>): PendingIntent {
    val intent = Intent(this, MainActivity::class.java).apply {
      // CLEAR_TOP together with SINGLE_TOP sends the intent to an existing MainActivity through
      // onNewIntent instead of stacking a new copy.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra("calc2_call_event", true)
      putExtra("action", action)
      putExtra("type", data["type"] ?: "call:incoming")
      putExtra("callId", data["callId"])
      putExtra("chatId", data["chatId"])
      putExtra("kind", data["kind"])
      putExtra("callerId", data["callerId"])
      putExtra("callerName", data["callerName"])
    }
    return PendingIntent.getActivity(
      this,
      "${data["callId"]}:fg:$action".hashCode(),
      intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  private fun ensureCallChannel(channelId: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left as it is, so the settings below apply only when it is first
    // created.
    if (manager.getNotificationChannel(channelId) != null) return
    val channel = NotificationChannel(
      channelId,
      "Вызовы",
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = "Входящие вызовы"
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // The ringtone sound with ringtone usage makes the alert ring like a call instead of
      // sounding a short notification tone.
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs)
      enableVibration(true)
    }
    manager.createNotificationChannel(channel)
  }
}
