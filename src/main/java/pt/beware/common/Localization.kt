/*
 * Looks up string resources by resource name at run time, so a key is the name of a string
 * resource and the text comes in the device's current locale. t falls back to the key itself and
 * tOtherLangs(key, default) to the given default.
 */
package pt.beware.common

import com.carlosefonseca.common.CFApp
import com.zalletra.R
import java.util.Locale

/** The app's texts by key: its string resources, in the current language. */
object Localization {
    val currentLanguage: String get() = Locale.getDefault().language

    /** The text of [key], or null when the app has none. */
    fun tOrNull(key: String): String? {
        val context = CFApp.storedContext
        // getIdentifier gives 0 when no string resource has that name, which becomes null below.
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }

    fun t(key: String) = tOrNull(key) ?: key

    fun tOtherLangs(key: String) = t(key)

    fun tOtherLangs(key: String, default: String) = tOrNull(key) ?: default

    /** Every text, by key. */
    fun translations(): Map<String, String> =
        R.string::class.java.fields.associate { it.name to CFApp.storedContext.getString(it.getInt(null)) }
}
