// Stand-in for Flutter's engine (not served by the registries here): no Dart runs; its executor's
// messenger keeps the channels' handlers, and the Dart side's stand-in sends calls through it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
