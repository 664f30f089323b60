/*
 * Builds the bar in code as a horizontal row: a back button, a weighted title and a right-hand
 * space the size of the button. Callers choose the buttons after construction through noButtons,
 * setBackButton or setSpaceOnRight.
 */
package com.zalletra.app

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

/** A screen's top bar: an optional back button, the title, and an optional space on the right to keep it centred. */
class NavBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * 48 dp in pixels, truncated: a density of 1.5 gives 72.
     */
    private val size = (48 * resources.displayMetrics.density).toInt()
    val backButton = ImageButton(context).apply { setBackgroundColor(Color.TRANSPARENT) }
    private val title = TextView(context).apply { gravity = Gravity.CENTER; setTextColor(Color.WHITE) }
    /**
     * GONE takes no room, so the title stretches to the right edge. INVISIBLE keeps 48 dp free to
     * balance the back button, so the title sits centred.
     */
    private val space = Space(context).apply { visibility = GONE }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(backButton, size, size)
        addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(space, size, size)
    }

    /** Hides every button. */
    fun noButtons() { backButton.visibility = GONE }

    /** Keeps a button's width free on the right. */
    fun setSpaceOnRight() { space.visibility = INVISIBLE }

    /** Shows the back button, which closes the screen. */
    fun setBackButton() {
        backButton.visibility = VISIBLE
        // The screen closes only when the context is an Activity; with a wrapped context the click
        // does nothing.
        backButton.setOnClickListener { (context as? Activity)?.finish() }
    }

    fun setBackButtonDrawable(drawable: Drawable?) = backButton.setImageDrawable(drawable)

    fun setTitle(text: CharSequence?) { title.text = text }
}
