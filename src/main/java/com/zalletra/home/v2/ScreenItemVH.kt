/*
 * Shows one home menu entry as a TextView with a rounded image on top: the item's remote image,
 * else its drawable resource, else a light gray fill. A tap first swaps in a Flutter route intent
 * when the item has one. Items that don't require a stay open at once. For the others, the current
 * Nonius check-in state decides: without a check-in, a dialog is launched that carries the item's
 * intent as its success target; once checked in, the item opens directly.
 */
package com.zalletra.home.v2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.carlosefonseca.common.utils.CompoundPlacement
import com.carlosefonseca.common.utils.Image
import com.carlosefonseca.common.utils.ImageUtils
import com.zalletra.R
import com.zalletra.app.t
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusRepositoryInterface
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.checkinpestana.CheckinPestanaDialogActivity
import com.zalletra.checkinpestana.CheckinPestanaRepositoryInterface
import com.zalletra.common.CheckinHelper
import com.zalletra.flutterModule.FlutterIntegrationInterface
import com.zalletra.home.HomeMenuItem

import org.koin.standalone.KoinComponent
import org.koin.standalone.StandAloneContext
import org.koin.standalone.inject

/**
 * imgW and imgH bound the image size and the rounded clip rectangle, in pixels.
 */
class ScreenItemVH(val view: TextView, private val imgW: Int, private val imgH: Int) : RecyclerView.ViewHolder(view), KoinComponent {

    private val checkinManager: CheckinNoniusRepositoryInterface by inject()
    private val pestanaRepo: CheckinPestanaRepositoryInterface by inject()

    fun bind(item: HomeMenuItem) {
        view.text = item.name
        (item.imageUrl?.let { Image.url(it) } ?: item.imageRes?.let { Image.res(it) } ?: Image.color(Color.LTGRAY)).apply {

            // The radius scales 5 by screen density, e.g. 5 × 2.0 = 10 px on a density-2 screen.
            val cornerRadius = 5 * ImageUtils.getDensity()
            crop = false
            maxWidth = imgW
            maxHeight = imgH
            crop = true
            clipPathForCrop = Path().apply {
                addRoundRect(RectF(0f, 0f, imgW.toFloat(), imgH.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
            }
            placeOn(view, CompoundPlacement.TOP)
        }
        view.setOnClickListener {
            // The route intent overwrites item.intent on the shared item. This way the check-in
            // dialog below also receives it as its success intent.
            if (item.flutterRoute != null) {
                item.intent = StandAloneContext.getKoin().koinContext.get<FlutterIntegrationInterface>().flutterRouteIntent(item.flutterRoute)
            }

            validateRequireStayToOpen(it.context, item, view)
        }

    }

    /**
     * Only items flagged requireStayToOpen go through the check-in state. Others start their
     * intent straight away.
     */
    private fun validateRequireStayToOpen(context: Context, item: HomeMenuItem, view: TextView) {
        if (item.requireStayToOpen) {
            checkinOrOpen(context, item)
        } else {
            view.context.startActivity(item.intent)
        }
    }

    private fun checkinOrOpen(context: Context, item: HomeMenuItem) {
        // blockingFirst waits on the calling thread until the state stream emits its first value.
        val intent: Intent? = when (checkinManager.state.blockingFirst()) {
            CheckinNoniusState.NoCheckin -> {
                val checkinConfig = CheckinDialogConfig(
                        title = item.name,
                        successIntent = item.intent,
                        iconId = R.drawable.ic_online_checkin,
                        subTitle = item.name,
                        labelText = t("confirm_reservation_number"),
                        bottomText = t("use_feature_enabled"),
                        label = t("Label_wdaa_open"),
                        backEnable = true
                )
                // Both dialog paths receive the same config. The Pestana activity gets it through
                // the "config" extra.
                if (pestanaRepo.active) {
                    Intent(context, CheckinPestanaDialogActivity::class.java)
                            .apply {
                                putExtra(
                                    "config",
                                    checkinConfig
                                )
                            }
                } else {
                    CheckinHelper.getCheckinDialogIntent(
                        context,
                        checkinConfig
                    )
                }
            }
            is CheckinNoniusState.CheckedIn -> {
                // Already checked in, so the item's own destination opens without a dialog.
                item.intent
            }
        }
        context.startActivity(intent)
    }
}
