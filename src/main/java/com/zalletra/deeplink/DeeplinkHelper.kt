/*
 * Checks restaurant links against the restaurant_deeplink string resource and takes the code out
 * of them.
 */
package com.zalletra.deeplink

import android.net.Uri
import com.carlosefonseca.common.CFApp
import com.zalletra.R

/** Reads restaurant links: the app's `restaurant_deeplink` setting, an http(s) address ending in "/", then a code. */
object DeeplinkHelper {
    /**
     * Needs http or https, a host of word characters, dots or hyphens, optional path segments, and
     * a closing slash.
     */
    private val SETTING_FORM = Regex("https?://[\\w.-]+(/[\\w.-]+)*/")

    /**
     * Read again on every use. If the setting is S, then S+"AB12" passes isLinkValid, while
     * S+"AB-12" and S alone fail. The setting is escaped, so its dots match only dots.
     */
    private val setting: String get() = CFApp.getStoredContext().getString(R.string.restaurant_deeplink)

    /** True when the setting has the form links are read with. */
    @JvmStatic fun isLinkSettingValid() = SETTING_FORM.matches(setting)

    /** True when [link] is the setting's address followed by a code of letters and digits. */
    @JvmStatic fun isLinkValid(link: String) = Regex(Regex.escape(setting) + "[A-Za-z0-9]+").matches(link)

    /** The code: the link's last path segment. */
    @JvmStatic fun getCodeFromLink(link: String): String? = Uri.parse(link).lastPathSegment
}
