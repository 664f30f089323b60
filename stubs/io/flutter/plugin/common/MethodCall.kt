// Stand-in for the Flutter embedding (an engine, not had here): one call on a method channel.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)
