// Stand-in for Flutter's FlutterActivity (not served by the registries here): an Activity that
// makes a FlutterEngine and hands it to configureFlutterEngine from onCreate. In place of the Dart
// UI it shows one line of text.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Flutter UI stand-in: no Dart UI here" })
        flutterEngine = FlutterEngine(this).also(::configureFlutterEngine)
    }

    /**
     * This is empty here, while Flutter's default registers the app's generated plugins with the
     * engine.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) = Unit
}
