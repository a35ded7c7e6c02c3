// Stand-in for Flutter's embedding, which no registry here serves: an Activity that creates its
// engine in onCreate and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  /** The engine, where the Dart side's part reaches the activity's channels. */
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
  }

  /**
   * Empty here, whereas Flutter's FlutterActivity registers the generated plugins in this method.
   */
  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
