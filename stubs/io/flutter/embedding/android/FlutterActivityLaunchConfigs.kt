// Stand-in for the Flutter embedding (an engine, not had here): launch options of FlutterActivity.
package io.flutter.embedding.android

class FlutterActivityLaunchConfigs {
    enum class BackgroundMode { transparent }
}
