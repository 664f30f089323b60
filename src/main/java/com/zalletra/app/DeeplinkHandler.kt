/*
 * Turns an incoming link into an app switch: the activity stores the launch URI, checks the link
 * setting, extracts a code and resolves it asynchronously through ApiDeeplink. On success it saves
 * the payload's table number in AppStorage and calls Pin.changeEntityWithAppId with the group
 * application id when positive, otherwise the member's. A bad setting, missing code, parse error
 * or lookup error ends the process with status 1. The subscription is kept in lookup so onDestroy
 * can dispose it.
 */
package com.zalletra.app

import android.app.AlertDialog
import android.os.Bundle
import com.carlosefonseca.common.CFActivity
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import com.zalletra.Pin
import com.zalletra.showLogAndTrace
import com.zalletra.common.objects.AppStorage
import com.zalletra.deeplink.DeeplinkHelper
import com.zalletra.forms.FormFieldType
import com.zalletra.guestassistant.deeplink.ApiDeeplink
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.json.JSONObject
import org.koin.standalone.KoinComponent
import kotlin.system.exitProcess

class DeeplinkHandler : CFActivity(), KoinComponent {

    companion object {

        val TAG: String = DeeplinkHandler::class.java.simpleName
        /**
         * Set from every non-blank launch URI before validation, so it keeps the raw link even
         * when the handler then exits.
         */
        var loadFromDeeplink: String? = null

    }

    /** The code lookup, disposed when the activity is destroyed. */
    private var lookup: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get data if it is opened from a deeplink
        val uri = intent.data
        uri?.let {
            // Blank URIs become null, so such launches skip all handling and the activity simply
            // stays open.
            val deepLink: String? = uri.toString().trim().ifEmpty { null }
            deepLink?.let {
                loadFromDeeplink = deepLink
                Log.d(TAG, "deepLink=$deepLink")
                // Misconfigured link setting: show the error and quit
                if (!DeeplinkHelper.isLinkSettingValid()) {
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setTitle("Error")
                    alertDialog.setMessage(
                        "Wrong setting for restaurant_deeplink. " +
                        "Make sure the format is correct for restaurant_deeplink.")
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert)
                    // The dialog is not cancelable, so this button is the only way out, and it
                    // kills the process.
                    alertDialog.setPositiveButton("Ok") { _, _ ->
                        finish()
                        exitProcess(1)
                    }
                    val dialog: AlertDialog = alertDialog.create()
                    dialog.setCancelable(false)
                    dialog.show()
                    // Returning keeps the code lookup from starting while the dialog is shown.
                    return
                }
                val code = if (DeeplinkHelper.isLinkValid(deepLink)) {
                    DeeplinkHelper.getCodeFromLink(deepLink)
                } else {
                    null
                }
                // Exit if it was opened with an invalid deeplink
                Log.d(TAG, "code=$code")
                if (code == null) {
                    Log.d(TAG, "Code not found")
                    finish()
                    // exitProcess returns Nothing, which lets code be smart-cast to non-null
                    // below.
                    exitProcess(1)
                }
                // Exit if we can't find the appId based on the link
                lookup = ApiDeeplink().getInfoFromCode(code).subscribe(Consumer {
                    try {
                        val memberApplicationId: Int = it.tenant.entity.applicationId ?: 0
                        val memberEntityId: Int = it.tenant.entity.id ?: 0
                        // A missing chain entity, or any exception while reading it, gives 0 and
                        // selects the individual-member branch.
                        val groupApplicationId: Int = try {
                            it.tenant.chain.entity?.applicationId ?: 0
                        } catch (e: Exception) {
                            0
                        }
                        // A missing table key or malformed payload throws and lands in the catch
                        // below.
                        val tableNumber = JSONObject(it.payload)["table"].toString()
                        val storage = AppStorage.getInstance(CFApp.getStoredContext())
                        storage.load()

                        Log.d(TAG, "memberApplicationId=$memberApplicationId")
                        Log.d(TAG, "memberEntityId=$memberEntityId")
                        Log.d(TAG, "groupApplicationId=$groupApplicationId")
                        Log.d(TAG, "tableNumber=$tableNumber")

                        // Stored under the member entity id, which is 0 when the entity has no id.
                        storage.set(FormFieldType.TABLE_NUMBER::class.java.simpleName, tableNumber, memberEntityId)
                        if (groupApplicationId > 0) {
                            Log.d(TAG, "It is a group member")
                            Log.d(TAG, "changeEntityWithAppId($groupApplicationId,this)")

                            // Group 12 with member 34 stores 34 here and switches to 12.
                            storage.set("deeplinkChosenEntity", memberApplicationId)
                            Pin.changeEntityWithAppId(groupApplicationId, this)
                        } else {
                            Log.d(TAG, "It is a individual member")
                            Log.d(TAG, "changeEntityWithAppId($memberApplicationId,this)")
                            Pin.changeEntityWithAppId(memberApplicationId, this)
                        }
                    } catch (e: Exception) {
                        showLogAndTrace(TAG, e)
                        finish()
                        exitProcess(1)
                    }
                }, Consumer {
                    showLogAndTrace(TAG, it)
                    finish()
                    exitProcess(1)
                })
            }
        }
    }

    override fun onDestroy() {
        lookup?.dispose()
        super.onDestroy()
    }

}
