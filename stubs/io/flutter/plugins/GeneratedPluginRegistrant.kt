// Stand-in for the Flutter embedding (an engine, not had here): the module uses no plugins here.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    /**
     * Does nothing with the engine, whereas the Flutter tool's generated registrant registers each
     * plugin the app depends on.
     */
    @JvmStatic fun registerWith(engine: FlutterEngine) {}
}
