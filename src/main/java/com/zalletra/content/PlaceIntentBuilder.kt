/*
 * Reads back the Content an intent carries. It returns null when the "content" extra is absent,
 * and the cast throws if the extra holds some other type.
 */
package com.zalletra.content

import android.content.Intent

object PlaceIntentBuilder {
    /** The [Content] an intent carries to the screen that shows it, under "content". */
    @JvmStatic fun getContentFromIntent(intent: Intent): Content? = intent.getSerializableExtra("content") as Content?
}
