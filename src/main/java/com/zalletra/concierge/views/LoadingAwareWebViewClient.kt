/*
 * Reports a WebView's page loading as an Rx stream that turns true when a page starts and false
 * when it finishes.
 */
package com.zalletra.concierge.views

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import io.reactivex.subjects.BehaviorSubject

/** A WebViewClient whose [isLoading] tells whether a page is loading. */
open class LoadingAwareWebViewClient : WebViewClient() {
    /**
     * The BehaviorSubject starts at false and replays its latest value, so a subscriber that
     * arrives late gets the current state at once.
     */
    val isLoading: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoading.onNext(true)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        isLoading.onNext(false)
    }
}
