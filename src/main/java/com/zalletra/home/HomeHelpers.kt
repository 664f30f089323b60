/*
 * Shows a privacy-consent gate before location permission is requested. checkOpenGDPR reads the
 * "AgreedToGDPR" flag from shared preferences named after the package. If the flag is missing or
 * false, it opens a non-cancelable dialog with a WebView policy page and an accept button;
 * otherwise it goes straight to ensureLocationPermission. Accepting stores the flag, logs an
 * analytics event, closes the dialog and then chains into ensureLocationPermission. A
 * CompositeDisposable holds the page-loading subscription that drives the progress bar, and it is
 * cleared on accept or on dispose.
 */
package com.zalletra.home

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.extensions.canLog
import com.carlosefonseca.common.extensions.isGone
import com.carlosefonseca.common.utils.CodeUtils
import com.carlosefonseca.common.utils.Log
import com.zalletra.BuildConfig
import com.zalletra.R
import com.zalletra.app.BaseApp
import com.zalletra.app.ensureLocationPermission
import com.zalletra.app.t
import com.zalletra.common.keys.StatisticConstants
import com.zalletra.concierge.views.LoadingAwareWebViewClient
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import io.reactivex.rxkotlin.plusAssign
import pt.beware.common.Localization

/**
 * openGDPR runs when this function is called, not on subscription, so the dialog is already
 * showing before anyone subscribes; firstOrError then keeps only the first Boolean from whichever
 * path was chosen.
 */
fun Activity.checkOpenGDPR() : Single<Boolean> {
    val prefs = CFApp.getStoredContext().getSharedPreferences(CFApp.getStoredContext().packageName, Context.MODE_PRIVATE)!!
    // Once the flag is true, later calls skip the dialog entirely.
    return (if (!prefs.getBoolean("AgreedToGDPR", false)) openGDPR()
    else ensureLocationPermission()).firstOrError()
}

private fun Activity.openGDPR(): Observable<Boolean> {
    val dView = LayoutInflater.from(this).inflate(R.layout.b2b_gdpr_popup, null)
    // Not cancelable, so back presses and outside taps cannot close it; only the accept button or
    // disposal dismisses it.
    val dialog = AlertDialog.Builder(this)
            .setView(dView)
            .setCancelable(false)
            .create()

    val textView: TextView = dView.findViewById(R.id.text_view)
    textView.typeface = ResourcesCompat.getFont(textView.context, R.font.opensansregular)
    // The localized title holds line breaks as a literal backslash followed by n, which are turned
    // into real newlines here.
    textView.text = Localization.tOtherLangs("gdpr_title").replace("\\n", "\n")

    val progressBar = dView.findViewById<ProgressBar>(R.id.policy_loading)!!
    // indeterminateTintList exists only from API 21; older devices tint through a colour filter on
    // the drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        progressBar.indeterminateTintList = ColorStateList.valueOf(Color.GRAY)
    } else {
        progressBar.indeterminateDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
    }

    val webView = dView.findViewById<WebView>(R.id.policy_webview)!!
    val wvClient = object : LoadingAwareWebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Strip the page's own buttons and footer inside the popup
            view.evaluateJavascript("""
                    document.getElementsByClassName("bottom-corner-btns")[0].remove();
                    document.getElementById("mk-footer").remove();""".trimIndent()) { }

        }
    }
    // Required for the evaluateJavascript call in onPageFinished that removes page elements.
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = wvClient

    val disposables = CompositeDisposable()

    // The progress bar stays visible only while the client reports that a load is in progress.
    var loading = wvClient.isLoading
            .doOnNext { isLoading -> progressBar.isGone = !isLoading }
    if (canLog) {
        loading = loading.doOnSubscribe {
            Log.v("openGDPR", "Policy Loading" + " [Subscribe]" + if (CodeUtils.isMainThread()) " [MainThread]" else "")
        }
    }
    // Kept in disposables so the loading stream stops when the user accepts or the result is
    // disposed; errors are only logged.
    disposables += loading.subscribe(
            Functions.emptyConsumer(),
            Consumer<Throwable> { e ->
                if (e is CompositeException) {
                    Log.w("openGDPR", "Policy Loading" + ": error: " + e.message)
                    for (inner in e.exceptions) {
                        Log.w("openGDPR", "  \\--> " + "Policy Loading" + ": error " + inner.message, inner)
                    }
                } else {
                    Log.w("openGDPR", "Policy Loading" + ": error: " + e, e)
                }
            },
            Action { Log.d("openGDPR", "Policy Loading" + ": completed") })

    val url = Localization.tOtherLangs(BuildConfig.GDPR_URL_LABEL ?: "gdpr_url", "https://policies.example/privacy/EN")

    webView.loadUrl(url)

    val button = dView.findViewById<AppCompatButton>(R.id.button)!!
    button.text = t("accept_continue")
    button.typeface = ResourcesCompat.getFont(button.context, R.font.opensansregular)
    button.textSize = 14f
    BaseApp.theme().setColorsOnButtonOverWhite(button)
    // View.foreground is available only from API 23, so older devices get no touch overlay.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // Touch feedback on the button from the theme's selectable background
        try {
            var drawable: Drawable?
            val array = obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
            try {
                drawable = array.getDrawable(0)
            } finally {
                array.recycle()
            }
            // Any failure while reading the attribute is caught below, and the button is simply
            // left without the overlay.
            button.foreground = drawable
        } catch (e: Exception) {
        }

    }

    StatisticConstants.analytics.event("HOME", "SHOW_POLICY", null)
    dialog.show()

    // Every click stores the flag, dismisses the dialog and switches to ensureLocationPermission;
    // the caller's firstOrError ends the chain after the first Boolean.
    return button.clicks().flatMap {
        CFApp.getStoredContext().getSharedPreferences(CFApp.getStoredContext().packageName, Context.MODE_PRIVATE)!!.edit {
            putBoolean("AgreedToGDPR", true)
        }
        StatisticConstants.analytics.event("HOME", "ACCEPT_POLICY", null)
        dialog.dismiss()
        // The dialog is gone at this point, so the loading subscription is no longer needed.
        disposables.clear()
        ensureLocationPermission()
    }.doOnDispose {
        // Disposed before accepting (the activity destroyed): the dialog and the loading go too.
        dialog.dismiss()
        disposables.clear()
    }
}
