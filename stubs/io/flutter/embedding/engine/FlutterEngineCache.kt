// Stand-in for the Flutter embedding (an engine, not had here): the engines kept by id.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine?) {
        if (engine == null) engines.remove(engineId) else engines[engineId] = engine
    }

    fun clear() = engines.clear()

    companion object {
        private val instance = FlutterEngineCache()
        @JvmStatic fun getInstance() = instance
    }
}
