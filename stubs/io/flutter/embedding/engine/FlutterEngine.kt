// Stand-in for the Flutter engine (not served here): no Dart VM runs; its messenger carries the
// method-channel calls between the Dart side (a test) and the platform code.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
