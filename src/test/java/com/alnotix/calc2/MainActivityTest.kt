/*
 * Robolectric tests for how MainActivity handles call events from notification intents. At launch
 * the activity queues an event as JSON in SharedPreferences, for Dart to pull once with
 * getInitialCallEvents. An intent that reaches a running activity goes straight to Dart as
 * onCallEvent on "calc2/calls". `ring` builds real notification intents by starting the service,
 * and `launch` and `dart` drive the activity and the messenger. Prefs and notifications outlive
 * each launch within a test, so the order of calls decides what the queue holds.
 */
package com.alnotix.calc2

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The file name and the key read by `stored` must match the ones MainActivity uses, because the
   * tests write and read them directly.
   */
  private val prefs = app.getSharedPreferences("calc2.callEvents", Context.MODE_PRIVATE)
  private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * A plain launch intent with no call event, for starting the activity with nothing to queue.
   */
  private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

  private fun event(action: String, callId: String) = mapOf(
    "action" to action, "type" to "call:incoming", "callId" to callId, "chatId" to "chat7",
    "kind" to "video", "callerId" to "u9", "callerName" to "Анна",
  )

  /** Starts the service with a call; returns the intents of its notification: tap, answer, decline. */
  private fun ring(callId: String): List<Intent> {
    // The start intent carries no "action", because each notification intent gets its own.
    val extras = event("incoming", callId) - "action"
    val intent = Intent().apply { extras.forEach { (key, value) -> putExtra(key, value) } }
    Robolectric.buildService(IncomingCallForegroundService::class.java, intent).create().startCommand(0, 1)
    val notification = notificationManager.activeNotifications.single { it.id == callId.hashCode() }.notification
    return (listOf(notification.contentIntent) + notification.actions.map { it.actionIntent }).map { shadowOf(it).savedIntent }
  }

  private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  private fun MainActivity.dart(method: String, arguments: Any? = null) =
    flutterEngine!!.dartExecutor.binaryMessenger.callFromDart("calc2/calls", method, arguments)

  private fun shown(callId: String) = notificationManager.activeNotifications.any { it.id == callId.hashCode() }

  /**
   * nextStoppedService takes one entry from Robolectric's list of stopped services, so a second
   * check is false unless the service was stopped again.
   */
  private fun serviceStopped() =
    shadowOf(app).nextStoppedService?.component?.className == IncomingCallForegroundService::class.java.name

  private fun stored() = prefs.getString("pendingCallEvents.v1", null)

  /**
   * The pulled queue comes back as a List of Maps, one per event.
   */
  private fun callIds(events: Any?) = (events as List<*>).map { (it as Map<*, *>)["callId"] }

  @Test
  fun launchFromAnswerQueuesTheEventAndDismissesTheCall() {
    val (incoming, answer) = ring("c1")
    // A tap on the incoming notification only queues the event; the notification and the service
    // stay.
    launch(incoming)
    assertTrue(shown("c1"))
    assertFalse(serviceStopped())
    val answered = launch(answer)
    // The list holds two events in arrival order: the incoming one from the first launch, then the
    // answer.
    val events = JSONArray(stored())
    assertEquals(2, events.length())
    assertEquals(JSONObject(event("answer", "c1")).toString(), events.getJSONObject(1).toString())
    assertFalse(shown("c1"))
    assertTrue(serviceStopped())
    // Recreating the activity must neither queue the answer again nor stop the service a second
    // time.
    answered.recreate()
    assertEquals(2, JSONArray(stored()).length())
    assertFalse(serviceStopped())
  }

  @Test
  fun dartPullsTheQueueOnce() {
    val activity = launch(ring("c2")[0]).get()
    assertEquals(listOf(event("incoming", "c2")), activity.dart("getInitialCallEvents"))
    // A second pull is empty and the key is removed, so each event reaches Dart once.
    assertEquals(emptyList<Any>(), activity.dart("getInitialCallEvents"))
    assertFalse(prefs.contains("pendingCallEvents.v1"))
  }

  @Test
  fun storedQueueIsLoadedFirstKeepsTheNewest100AndDropsInvalidJson() {
    // Malformed JSON is dropped: the key is removed at launch and Dart gets an empty list.
    prefs.edit().putString("pendingCallEvents.v1", "[{").commit()
    val started = launch(launcher).get()
    assertFalse(prefs.contains("pendingCallEvents.v1"))
    assertEquals(emptyList<Any>(), started.dart("getInitialCallEvents"))
    // Each activity keeps its own queue, loaded at launch. The first trims 105 events to the
    // newest 100, old6..old105. The second adds c3 and drops old6, giving old7..old105 plus c3,
    // even after the first has pulled.
    val earlier = (1..105).map { JSONObject(event("answer", "old$it")) }
    prefs.edit().putString("pendingCallEvents.v1", JSONArray(earlier).toString()).commit()
    val loaded = launch(launcher).get()
    val appended = launch(ring("c3")[0]).get()
    assertEquals((6..105).map { "old$it" }, callIds(loaded.dart("getInitialCallEvents")))
    assertEquals((7..105).map { "old$it" } + "c3", callIds(appended.dart("getInitialCallEvents")))
  }

  @Test
  fun liveEventGoesToDartAndDeclineDismissesTheCall() {
    val decline = ring("c4")[2]
    val controller = launch(launcher)
    // newIntent on a running activity sends the decline straight to Dart. Nothing is stored, and
    // the call is still dismissed and the service stopped.
    controller.newIntent(decline)
    val (channel, call) = controller.get().flutterEngine!!.dartExecutor.binaryMessenger.sentToDart.single()
    assertEquals("calc2/calls" to "onCallEvent", channel to call.method)
    assertEquals(event("decline", "c4"), call.arguments)
    assertFalse(shown("c4"))
    assertTrue(serviceStopped())
    assertEquals(null, stored())
  }

  @Test
  fun dartDismissesACallAndUnknownMethodsAreNotImplemented() {
    ring("c5")
    val activity = launch(launcher).get()
    // dismissCall reads callId from a map and answers true. An unknown method gets no answer, so
    // the messenger's default failure makes callFromDart throw.
    assertEquals(true, activity.dart("dismissCall", mapOf("callId" to "c5")))
    assertFalse(shown("c5"))
    assertTrue(serviceStopped())
    assertThrows(UnsupportedOperationException::class.java) { activity.dart("hangUp") }
  }
}
