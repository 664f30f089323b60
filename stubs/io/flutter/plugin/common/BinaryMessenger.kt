// Stand-in for the Flutter embedding (an engine, not had here): carries channel calls between the app and the Dart side.
package io.flutter.plugin.common

import io.flutter.embedding.engine.dart.DartSide

/** One engine's messenger: the app's handlers by channel; the Dart side answers once the engine runs Dart. */
class BinaryMessenger(private val isExecutingDart: () -> Boolean) {
    val appHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun dartHandler(channel: String) = if (isExecutingDart()) DartSide.handlers[channel] else null

    /** The Dart side calls [method] on the app's handler of [channel]. */
    fun callApp(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        appHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
}
