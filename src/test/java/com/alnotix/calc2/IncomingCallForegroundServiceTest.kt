/*
 * Robolectric tests for IncomingCallForegroundService. Each test builds a fresh service from a
 * call's string extras, starts it, and then inspects the foreground notification, its channel, the
 * intents it wraps, and when the service stops itself. The helpers run onCreate and startCommand
 * in that order. The notification is found by the id `callId.hashCode()`. The 70-second timeout is
 * driven by idling Robolectric's main looper by hand.
 */
package com.alnotix.calc2

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.RingtoneManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class IncomingCallForegroundServiceTest {
  /**
   * Puts each pair on the start intent as a string extra and runs only onCreate, so a caller can
   * choose the start id or prime the shadow before startCommand.
   */
  private fun service(vararg extras: Pair<String, String>) = Robolectric.buildService(
    IncomingCallForegroundService::class.java,
    Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } },
  ).create()

  /**
   * Starts with start id 1 and reads the notification handed to startForeground from the service
   * shadow, not from the NotificationManager.
   */
  private fun shown(vararg extras: Pair<String, String>): Notification =
    shadowOf(service(*extras).startCommand(0, 1).get()).lastForegroundNotification

  private fun Notification.line(key: String) = extras.getString(key)

  @Test
  fun showsIncomingCallInTheForeground() {
    // Every one of these pairs must come back unchanged as an extra on each of the four
    // notification intents checked below.
    val call = arrayOf("callId" to "c1", "callerName" to "Анна", "kind" to "video", "chatId" to "chat7", "callerId" to "u9", "type" to "call:incoming")
    val service = service(*call).startCommand(0, 1).get()
    val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // `single` fails if no posted notification, or more than one, has the id `callId.hashCode()`.
    val notification = manager.activeNotifications.single { it.id == "c1".hashCode() }.notification
    // Reads the service info from the package manager, so this checks the declared foreground type
    // rather than the startForeground call.
    val declared = service.packageManager.getServiceInfo(ComponentName(service, service.javaClass), 0)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, declared.foregroundServiceType)
    val channel = manager.getNotificationChannel(notification.channelId)
    assertEquals("calc2_calls" to NotificationManager.IMPORTANCE_HIGH, channel.id to channel.importance)
    assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), channel.sound)
    assertTrue(channel.shouldVibrate())
    assertEquals(listOf("Анна", "Видеозвонок"), listOf(notification.line(Notification.EXTRA_TITLE), notification.line(Notification.EXTRA_TEXT)))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(listOf("Ответить", "Отклонить"), notification.actions.map { it.title })
    // The order is tap, full-screen, then the two buttons, matched one to one against the expected
    // "action" extras.
    val opened = listOf(notification.contentIntent, notification.fullScreenIntent) + notification.actions.map { it.actionIntent }
    // savedIntent is the Intent a PendingIntent wraps, reachable only through Robolectric's
    // shadow.
    val intents = opened.map { shadowOf(it).savedIntent }
    assertEquals(listOf("incoming", "incoming", "answer", "decline"), intents.map { it.getStringExtra("action") })
    intents.forEach { intent ->
      assertEquals(MainActivity::class.java.name, intent.component?.className)
      assertTrue(intent.getBooleanExtra("calc2_call_event", false))
      call.forEach { (key, value) -> assertEquals(value, intent.getStringExtra(key)) }
    }
  }

  @Test
  fun titleTextAndIconFollowTheCall() {
    // A caller name that is only whitespace gets the same fallback title as a missing name, and
    // kind "audio" picks the audio text.
    val blank = shown("callId" to "c2", "callerName" to " ", "kind" to "audio")
    assertEquals(listOf("Входящий вызов", "Аудиозвонок"), listOf(blank.line(Notification.EXTRA_TITLE), blank.line(Notification.EXTRA_TEXT)))
    assertEquals("Входящий вызов", shown("callId" to "c3").line(Notification.EXTRA_TITLE))
    val icons = listOf(R.drawable.ic_notification_sys_call, R.drawable.ic_notification_sys_sync, R.drawable.ic_notification_sys_chat, R.drawable.ic_notification_sys_mail)
    // The icon is picked per call id from four drawables. Twelve ids must use more than one of
    // them, and a second run over the same ids must give the same list, so the choice is
    // repeatable for an id.
    val picked = (1..12).map { shown("callId" to "id$it").smallIcon.resId }
    assertTrue(icons.containsAll(picked) && picked.toSet().size > 1)
    assertEquals(picked, (1..12).map { shown("callId" to "id$it").smallIcon.resId })
  }

  @Test
  fun stopsItselfSeventySecondsAfterItsStart() {
    // Start id 5 lets the last check prove that stopSelf gets this start's id.
    val service = service("callId" to "c4").startCommand(0, 5).get()
    // After 69 seconds the service must still run, and one more second must reach the deadline, so
    // the timer counts from the start on the main looper.
    ShadowLooper.idleMainLooper(69, TimeUnit.SECONDS)
    assertFalse(shadowOf(service).isStoppedBySelf)
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    assertEquals(5, shadowOf(service).stopSelfId)
  }

  @Test
  fun refusedForegroundStartStopsTheService() {
    val controller = service("callId" to "c5")
    // The shadow is primed before startCommand so startForeground throws. The service must then
    // stop with start id 3 and leave no foreground notification.
    shadowOf(controller.get()).setThrowInStartForeground(SecurityException("refused"))
    val service = controller.startCommand(0, 3).get()
    assertEquals(3, shadowOf(service).stopSelfId)
    assertNull(shadowOf(service).lastForegroundNotification)
  }
}
