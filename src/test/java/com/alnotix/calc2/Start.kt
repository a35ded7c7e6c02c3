/*
 * Runs the whole flow once and asserts nothing. It launches MainActivity, then starts the service
 * with callId, callerName and kind taken from system properties; a property that is absent is not
 * put. It prints the posted notification, sends its first action to the running activity, and
 * prints what Dart received, whether the notification and service are gone, and what
 * getInitialCallEvents then returns.
 */
package com.alnotix.calc2

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: Android's and the Dart side's part on a call given on the command line, e.g.
 * `mvn -q test -Dtest=Start -DcallId=42 -DcallerName=Анна -Dkind=video`. The test command skips it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    val call = Intent().apply { listOf("callId", "callerName", "kind").forEach { key -> System.getProperty(key)?.let { putExtra(key, it) } } }
    val service = Robolectric.buildService(IncomingCallForegroundService::class.java, call).create().startCommand(0, 1).get()
    // The id is read from the shadow rather than computed from callId, which may be unset.
    val id = shadowOf(service).lastForegroundNotificationId
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val shown = manager.activeNotifications.single { it.id == id }.notification
    println("notification $id on ${shown.channelId}: ${shown.extras.getString(Notification.EXTRA_TITLE)}, ${shown.extras.getString(Notification.EXTRA_TEXT)}, actions ${shown.actions.map { it.title }}")
    println("tap ${shown.actions[0].title}")
    // The first action is the answer, and newIntent on the live activity routes it to Dart at once
    // instead of queueing it.
    activity.newIntent(shadowOf(shown.actions[0].actionIntent).savedIntent)
    val dart = activity.get().flutterEngine!!.dartExecutor.binaryMessenger
    dart.sentToDart.forEach { (channel, sent) -> println("Dart got ${sent.method} on $channel: ${sent.arguments}") }
    println("notification shown: ${manager.activeNotifications.any { it.id == id }}, service stopped: ${shadowOf(app).nextStoppedService != null}")
    println("getInitialCallEvents: ${dart.callFromDart("calc2/calls", "getInitialCallEvents")}")
  }
}
