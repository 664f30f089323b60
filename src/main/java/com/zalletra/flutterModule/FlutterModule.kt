package com.zalletra.flutterModule

/**
 * Koin module whose single binding makes every lookup share one FlutterIntegration.
 */
val fluttermodule = org.koin.dsl.module.module {


	single<FlutterIntegrationInterface> { FlutterIntegration() }

}
