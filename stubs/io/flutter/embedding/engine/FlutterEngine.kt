// Stand-in for the Flutter embedding (an engine, not had here): an engine with its Dart executor and navigation.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.NavigationChannel

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val navigationChannel = NavigationChannel()
}
