/*
 * Carries call events from notification intents into Dart over the "calc2/calls" MethodChannel.
 * Intents that arrive after the engine is set up are sent straight to Dart as "onCallEvent". The
 * launch intent, and any event that cannot be sent yet, goes into a pending list instead. That
 * list is kept in SharedPreferences as JSON, capped at 100 entries, and handed over in full when
 * Dart calls getInitialCallEvents. Answer and decline events, as well as Dart's dismissCall,
 * cancel the call notification and stop IncomingCallForegroundService.
 */
package com.alnotix.calc2

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray
import org.json.JSONObject

class MainActivity: FlutterActivity() {
  private var callChannel: MethodChannel? = null
  /**
   * The list is oldest first, and it is mirrored to preferences after every change so queued
   * events outlive process death.
   */
  private val pendingCallEvents = mutableListOf<Map<String, Any?>>()

  private val pendingCallPrefsName = "calc2.callEvents"
  private val pendingCallPrefsKey = "pendingCallEvents.v1"
  private val pendingCallEventsMaxCount = 100
  /** True when Android recreates the activity (rotation, process death) from its saved state. */
  private var restored = false

  override fun onCreate(savedInstanceState: Bundle?) {
    // The flag is set before super.onCreate because FlutterActivity calls configureFlutterEngine
    // from within it.
    restored = savedInstanceState != null
    super.onCreate(savedInstanceState)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // Persisted events are loaded before the handler is registered, so the first
    // getInitialCallEvents already sees events from earlier runs.
    loadPersistedPendingCallEvents()
    val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "calc2/calls")
    callChannel = channel
    channel.setMethodCallHandler { call, result ->
      when (call.method) {
        "getInitialCallEvents" -> {
          val snapshot = pendingCallEvents.toList()
          // Clearing and persisting before replying means each queued event is delivered only
          // once. The persist call also removes the stored key.
          pendingCallEvents.clear()
          persistPendingCallEvents()
          result.success(snapshot)
        }
        "dismissCall" -> {
          val callId = call.argument<String>("callId")
          dismissCall(callId)
          result.success(true)
        }
        else -> result.notImplemented()
      }
    }
    // The launch intent is queued, not emitted, so Dart collects it with getInitialCallEvents. A
    // recreated activity skips it, as its first creation already collected that intent.
    if (!restored) intent?.let { initialIntent ->
      collectCallEvent(initialIntent, false)
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later reads of intent return this newest intent.
    setIntent(intent)
    collectCallEvent(intent, true)
  }

  private fun collectCallEvent(intent: Intent, emit: Boolean) {
    if (!intent.getBooleanExtra("calc2_call_event", false)) return
    val action = intent.getStringExtra("action") ?: "incoming"
    val callId = intent.getStringExtra("callId")
    // Answer and decline both end the ringing at once, whatever Dart then does with the event.
    if (action != "incoming") {
      dismissCall(callId)
    }
    val event = mapOf(
      "action" to action,
      "type" to (intent.getStringExtra("type") ?: "call:incoming"),
      "callId" to callId,
      "chatId" to intent.getStringExtra("chatId"),
      "kind" to intent.getStringExtra("kind"),
      "callerId" to intent.getStringExtra("callerId"),
      "callerName" to intent.getStringExtra("callerName"),
    )
    // An event is sent live only for onNewIntent and only once the channel exists. In every other
    // case it waits in the queue.
    if (emit && callChannel != null) {
      callChannel?.invokeMethod("onCallEvent", event)
    } else {
      enqueuePendingCallEvent(event)
    }
  }

  private fun callEventsPrefs(): SharedPreferences = getSharedPreferences(pendingCallPrefsName, Context.MODE_PRIVATE)

  private fun loadPersistedPendingCallEvents() {
    val raw = callEventsPrefs().getString(pendingCallPrefsKey, null) ?: return
    try {
      val arr = JSONArray(raw)
      pendingCallEvents.clear()
      for (i in 0 until arr.length()) {
        val obj = arr.optJSONObject(i) ?: continue
        pendingCallEvents.add(jsonToMap(obj))
      }
      // Trims a stored list longer than the cap by dropping its oldest entries.
      val overflow = pendingCallEvents.size - pendingCallEventsMaxCount
      if (overflow > 0) {
        repeat(overflow) { pendingCallEvents.removeAt(0) }
      }
    } catch (_: Exception) {
      // An unreadable stored value is discarded entirely, so one bad write cannot block the queue
      // from loading again.
      pendingCallEvents.clear()
      callEventsPrefs().edit().remove(pendingCallPrefsKey).apply()
    }
  }

  private fun persistPendingCallEvents() {
    // An empty queue removes the key rather than storing "[]".
    if (pendingCallEvents.isEmpty()) {
      callEventsPrefs().edit().remove(pendingCallPrefsKey).apply()
      return
    }
    val arr = JSONArray()
    pendingCallEvents.forEach { event ->
      arr.put(mapToJson(event))
    }
    callEventsPrefs().edit().putString(pendingCallPrefsKey, arr.toString()).apply()
  }

  private fun enqueuePendingCallEvent(event: Map<String, Any?>) {
    pendingCallEvents.add(event)
    // For example, at 100 queued events one more gives an overflow of 1, so index 0, the oldest,
    // is dropped.
    val overflow = pendingCallEvents.size - pendingCallEventsMaxCount
    if (overflow > 0) {
      repeat(overflow) { pendingCallEvents.removeAt(0) }
    }
    persistPendingCallEvents()
  }

  private fun mapToJson(map: Map<String, Any?>): JSONObject {
    val obj = JSONObject()
    map.forEach { (key, value) ->
      obj.put(key, value ?: JSONObject.NULL)
    }
    return obj
  }

  private fun jsonToMap(obj: JSONObject): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      val value = obj.opt(key)
      map[key] = if (value == JSONObject.NULL) null else value
    }
    return map
  }

  private fun dismissCall(callId: String?) {
    try {
      val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (!callId.isNullOrBlank()) {
        // The hash matches the id the service gave startForeground, so this removes that call's
        // notification.
        manager.cancel(callId.hashCode())
      }
    } catch (_: Exception) {
      // no-op
    }
    try {
      // The service is stopped even when no callId is known, which ends its foreground
      // notification as well.
      stopService(Intent(this, IncomingCallForegroundService::class.java))
    } catch (_: Exception) {
      // no-op
    }
  }
}
