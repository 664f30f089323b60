/*
 * Opens the membership profile screen: each tap resolves the Flutter integration from the global
 * Koin context, gets the intent for one fixed route and starts it from the application-wide
 * context.
 */
package com.zalletra.home.v2

import android.view.View
import com.zalletra.app.LocationObservable
import com.zalletra.flutterModule.FlutterIntegrationInterface
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext

internal object MembershipStatusBarClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        val flutterIntegration: FlutterIntegrationInterface = StandAloneContext.getKoin().koinContext.instanceRegistry
                .resolve(InstanceRequest("", FlutterIntegrationInterface::class, null, emptyParameterDefinition()))
        LocationObservable.context.startActivity(flutterIntegration.flutterRouteIntent("/membership/profile"))
    }
}
