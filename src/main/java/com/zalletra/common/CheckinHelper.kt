/*
 * Builds the intent that starts CheckinNoniusDialogActivity, with the CheckinDialogConfig put
 * under the extra key "config", where that activity must look for it.
 */
package com.zalletra.common

import android.content.Context
import android.content.Intent
import com.zalletra.checkinnonius.CheckinDialogConfig
import com.zalletra.checkinnonius.CheckinNoniusDialogActivity

object CheckinHelper {
    /** Opens the Nonius check-in dialog for [config]. */
    fun getCheckinDialogIntent(context: Context, config: CheckinDialogConfig): Intent =
        Intent(context, CheckinNoniusDialogActivity::class.java).putExtra("config", config)
}
