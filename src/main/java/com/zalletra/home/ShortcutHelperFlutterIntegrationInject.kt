/*
 * Supplies the Flutter integration lazily as a no-argument function: the Koin component, qualifier
 * name, scope and parameters are captured at construction and used only when invoke runs.
 */
package com.zalletra.home

import com.zalletra.flutterModule.FlutterIntegrationInterface
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.ParameterDefinition
import org.koin.core.scope.Scope
import org.koin.standalone.KoinComponent

/**
 * Resolves the [FlutterIntegrationInterface] from the Koin registry of [component] each time it is invoked.
 */
class ShortcutHelperFlutterIntegrationInject(private val component: KoinComponent, private val name: String, private val scope: Scope?, private val parameters: ParameterDefinition) : () -> FlutterIntegrationInterface {
    override fun invoke(): FlutterIntegrationInterface {
        // Nothing is cached in this class, so every call makes a fresh lookup in the registry with
        // the captured values.
        return component.getKoin().instanceRegistry.resolve(InstanceRequest(name, FlutterIntegrationInterface::class, scope, parameters))
    }
}
