/*
 * Handles taps on a generic home menu entry: a short pulse animation plays first, and only when it
 * ends is the tap logged to analytics and the entry opened. A Flutter route, if set, is turned
 * into an intent stored back on the item, and the view holder then decides whether the item may be
 * opened.
 */
package com.zalletra.home.v2

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.zalletra.common.keys.StatisticConstants
import com.zalletra.flutterModule.FlutterIntegrationInterface
import com.zalletra.home.Holder
import com.zalletra.home.HomeMenuItem
import com.zalletra.screens.model.ScreenType
import org.koin.core.instance.InstanceRequest
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.StandAloneContext

class GenericListLayoutVHClickListener(val vh: NewHomeMenuViewHolder.GenericListLayoutVH,
                                               val item: HomeMenuItem,
                                               val parent: ViewGroup,
                                               val holder: Holder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The pulse plays on the parent of the holder's selector view, so that parent must be a
        // View or the cast throws.
        YoYo.with(Techniques.Pulse)
            .duration(250)
            .onEnd(object : YoYo.AnimatorCallback {
                override fun call(animator: Animator?) {
                    val type = item.screenType
                    // The analytics label joins id and name, so screenId 12 and name "Spa" give
                    // "12:Spa".
                    val name = "${item.screenId}:${item.name}"
                    // This when has no else branch, so any ScreenType value added later needs a
                    // mapping here; GROUPMEMBERS uses the same event name as HOTEL.
                    val statsScreenName = when (type) {
                            ScreenType.HOTEL -> "SELECT_HOTEL"
                            ScreenType.ENTITY -> "SELECT_ENTITY"
                            ScreenType.PLACES -> "SELECT_PLACES"
                            ScreenType.COLLECTIONS -> "SELECT_COLLECTIONS"
                            ScreenType.EVENTS -> "SELECT_EVENTS"
                            ScreenType.LOCAL_EXPERT -> "SELECT_LOCAL_EXPERT"
                            ScreenType.ENTITIES_BY_CITY -> "SELECT_ENTITIES_BY_CITY"
                            ScreenType.GROUPMEMBERS -> "SELECT_HOTEL"
                            ScreenType.NEWS -> "SELECT_NEWS"
                            ScreenType.FLIGHTS -> "SELECT_FLIGHTS"
                            ScreenType.WEATHER -> "SELECT_WEATHER"
                            ScreenType.Other -> "SELECT_CUSTOM"
                            // An Unknown type throws inside the animation callback, so neither the
                            // analytics event nor the opening step runs.
                            ScreenType.Unknown -> throw IllegalStateException("This should not happen.")
                        }

                    StatisticConstants.analytics.event("HOME", statsScreenName, name)

                    if (item.flutterRoute != null) {
                        val flutterIntegration: FlutterIntegrationInterface = StandAloneContext.getKoin().koinContext.instanceRegistry
                                .resolve(InstanceRequest("", FlutterIntegrationInterface::class, null, emptyParameterDefinition()))
                        // This replaces any intent the item already had, so a Flutter route wins
                        // over it.
                        item.intent = flutterIntegration.flutterRouteIntent(item.flutterRoute)
                    }
                    if (item.intent != null) {
                        vh.validateRequireStayToOpen(parent, item)
                    }
                }
            })
            .playOn(holder.selectorView.parent as View)
    }
}
