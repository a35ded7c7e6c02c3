// Stand-in for Flutter's embedding: method channels over a messenger that carries calls in process
// between the activity and the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
  internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
  /** Each invokeMethod the activity made, as channel name and call, oldest first. */
  val sentToDart = mutableListOf<Pair<String, MethodCall>>()

  /** The Dart side's invokeMethod: returns the handler's answer, or throws when not implemented. */
  fun callFromDart(channel: String, method: String, arguments: Any? = null): Any? {
    var answer: Result<Any?> = Result.failure(UnsupportedOperationException("$channel: $method not implemented"))
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { answer = Result.success(result) }
      override fun notImplemented() {}
    })
    return answer.getOrThrow()
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Lacks error(), which Flutter's MethodChannel.Result also declares.
   */
  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }

  /**
   * Only records the call, whereas Flutter's invokeMethod sends it to Dart over the messenger.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.sentToDart.add(name to MethodCall(method, arguments))
  }
}
