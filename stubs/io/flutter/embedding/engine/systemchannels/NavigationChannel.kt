// Stand-in for the Flutter embedding (an engine, not had here): the engine's navigation, recording the routes.
package io.flutter.embedding.engine.systemchannels

class NavigationChannel {
    var initialRoute: String? = null
        private set
    val pushedRoutes = ArrayList<String>()

    fun setInitialRoute(route: String) { initialRoute = route }

    fun pushRoute(route: String) { pushedRoutes += route }

    fun popRoute() { pushedRoutes.removeLastOrNull() }
}
