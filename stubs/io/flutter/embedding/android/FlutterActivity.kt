// Stand-in for the Flutter embedding (an engine, not had here): the screen that shows a cached engine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.content.Intent

open class FlutterActivity : Activity() {
    /** Builds the intent of a FlutterActivity showing the engine cached under [engineId]. */
    class CachedEngineIntentBuilder(private val engineId: String) {
        private var mode: FlutterActivityLaunchConfigs.BackgroundMode? = null

        fun backgroundMode(mode: FlutterActivityLaunchConfigs.BackgroundMode) = apply { this.mode = mode }

        fun build(context: Context): Intent = Intent(context, FlutterActivity::class.java)
            .putExtra("cached_engine_id", engineId)
            .putExtra("background_mode", mode?.name)
    }

    companion object {
        @JvmStatic fun withCachedEngine(engineId: String) = CachedEngineIntentBuilder(engineId)
    }
}
