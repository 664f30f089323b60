package com.zalletra.content

import android.content.Intent

/** Carries a [Content] in an intent to the screen that shows it. */
object PlaceIntentBuilder {
    private const val EXTRA_CONTENT = "content"

    @JvmStatic fun putContent(intent: Intent, content: Content): Intent = intent.putExtra(EXTRA_CONTENT, content)

    @JvmStatic fun getContentFromIntent(intent: Intent): Content? = intent.getSerializableExtra(EXTRA_CONTENT) as Content?
}
