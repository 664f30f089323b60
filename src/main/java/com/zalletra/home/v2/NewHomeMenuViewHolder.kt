/*
 * Base class for the home menu's view holders. It gives each holder lazily created check-in
 * repositories. GenericListLayoutVH fills its parent with one Holder per item and sends every
 * click to validateRequireStayToOpen. That method opens the item's intent directly unless the item
 * needs a stay and the guest is not checked in. In that case it builds a check-in dialog config
 * and opens either the Pestana dialog or the helper's dialog, depending on which repository is
 * active.
 */
package com.zalletra.home.v2

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalletra.R
import com.zalletra.app.t
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusState
import com.zalletra.checkinpestana.CheckinPestanaDialogActivity
import com.zalletra.common.CheckinHelper
import com.zalletra.home.Holder
import com.zalletra.home.HomeMenuItem
import org.koin.core.parameter.emptyParameterDefinition
import org.koin.standalone.KoinComponent

/** View holders of the home menu's sections. */
abstract class NewHomeMenuViewHolder(view: View) : RecyclerView.ViewHolder(view), KoinComponent {

    /**
     * Both delegates run only on first use, so a holder that never checks the stay state never
     * resolves them.
     */
    protected val checkinManager by lazy(NewHomeMenuViewHolderCheckinNoniusInject(this, "", null, emptyParameterDefinition()))
    protected val pestanaRepo by lazy(NewHomeMenuViewHolderCheckinPestanaInject(this, "", null, emptyParameterDefinition()))

    /** A section listing its items in [parent], each opened by a click. */
    class GenericListLayoutVH(val parent: ViewGroup) : NewHomeMenuViewHolder(parent) {

        fun bind(items: List<HomeMenuItem>) {
            // Removes earlier rows first, so rebinding does not stack duplicates.
            parent.removeAllViews()
            for (item in items) {
                val holder = Holder(parent.context)
                holder.selectorView.text = item.name
                // The listener gets this holder, the item and its row, so a click can reach
                // validateRequireStayToOpen.
                holder.selectorView.setOnClickListener(GenericListLayoutVHClickListener(this, item, parent, holder))
                parent.addView(holder.view)
            }
        }

        /** Opens the item, or the check-in dialog first when it needs a stay and there is none. */
        fun validateRequireStayToOpen(parent: ViewGroup, item: HomeMenuItem) {
            val context = parent.context
            // The check-in state is read synchronously on the calling thread. An item without
            // requireStayToOpen skips the read entirely because || short-circuits.
            if (!item.requireStayToOpen || checkinManager.state.blockingFirst() is CheckinNoniusState.CheckedIn) {
                context.startActivity(item.intent)
                return
            }
            val config = CheckinDialogConfig(
                    title = item.name,
                    successIntent = item.intent,
                    iconId = R.drawable.ic_online_checkin,
                    subTitle = item.name,
                    labelText = t("confirm_reservation_number"),
                    bottomText = t("use_feature_enabled"),
                    label = t("Label_wdaa_open"),
                    backEnable = true
            )
            // The config travels as the "config" extra and carries the item's intent as
            // successIntent.
            context.startActivity(if (pestanaRepo.active) Intent(context, CheckinPestanaDialogActivity::class.java).putExtra("config", config)
            else CheckinHelper.getCheckinDialogIntent(context, config))
        }
    }
}
