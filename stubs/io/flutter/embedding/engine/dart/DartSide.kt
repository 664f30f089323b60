// Stand-in for the Flutter embedding (an engine, not had here): the Dart program every engine runs.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.MethodChannel

/** The Dart side's handlers by channel name, registered by runs and tests. */
object DartSide {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
}
