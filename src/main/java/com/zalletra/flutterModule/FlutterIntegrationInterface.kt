/*
 * Declares the contract of the Flutter bridge, bound in Koin. Setup and refresh return
 * Completable, so callers must subscribe for them to run. Shortcuts arrive as an Observable of
 * Optional values.
 */
package com.zalletra.flutterModule

import android.content.Intent
import com.carlosefonseca.common.extensions.Optional
import com.zalletra.app.EntityConfig
import com.zalletra.common.ShortcutItem
import io.reactivex.Completable
import io.reactivex.Observable

interface FlutterIntegrationInterface {
	fun checkoutFlutterUser()

	fun changeLanguage(config: ConfigLangFlutter)

	fun configEngine(config: AppConfigurationToFlutter): Completable

	fun flutterRouteIntent(route: String?): Intent

	fun refreshConfig(entity: EntityConfig.Status.Loaded):Completable

	val shortcutObservable: Observable<Optional<ShortcutItem>>

	fun setShortcutEnabled(enable: Boolean)

}
