/*
 * Serves one process-wide instance that loads icon drawables through the stored application
 * context.
 */
package com.zalletra.common

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.carlosefonseca.common.CFApp

/** The app's shared images. */
class ImageCache private constructor() {
    /** Icons, each a plain placeholder drawable. */
    enum class Icon(val res: Int) { CLOSE(android.R.drawable.ic_menu_close_clear_cancel) }

    /**
     * Loads a new drawable on every call, and the !! turns a null result into an exception.
     */
    fun getIcon(icon: Icon): Drawable = ContextCompat.getDrawable(CFApp.getStoredContext(), icon.res)!!

    companion object {
        private val instance = ImageCache()

        @JvmStatic fun getInstance() = instance
    }
}
