// Stand-in for the Flutter embedding (an engine, not had here): a method channel between the app and the Dart side.
package io.flutter.plugin.common

/** The channel [name] on [messenger]: the app calls the Dart side's handlers and answers its calls. */
class MethodChannel(private val messenger: BinaryMessenger?, private val name: String) {
    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    /** Hands the call to the Dart side; with no handler there it answers notImplemented. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        val handler = messenger?.dartHandler(name)
        val result = callback ?: object : Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        handler?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger?.appHandlers?.remove(name) else messenger?.appHandlers?.set(name, handler)
    }
}
