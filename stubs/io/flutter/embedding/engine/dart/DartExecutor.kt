// Stand-in for the Flutter embedding (an engine, not had here): runs the Dart side for one engine.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    class DartEntrypoint {
        companion object { @JvmStatic fun createDefault() = DartEntrypoint() }
    }

    var isExecutingDart = false
        private set
    val binaryMessenger = BinaryMessenger { isExecutingDart }

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) { isExecutingDart = true }
}
