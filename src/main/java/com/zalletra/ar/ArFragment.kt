/*
 * Lists the names of its points and places in a TextView. Setting either list re-renders it, but
 * before the view exists label is null, so nothing renders until onViewCreated.
 */
package com.zalletra.ar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import pt.beware.RouteCore.Point

/**
 * Shows points and places in augmented reality. The camera and sensor renderer is not in this build:
 * the view is a plain stand-in listing what it shows.
 */
class ArFragment : Fragment() {
    enum class ARMode { MANUAL }

    /** Sets the fragment up once its view exists. */
    interface ARDataSourceDelegate {
        fun getArMode(): ARMode
        fun setupAr(arFragment: ArFragment)
        fun getPoints(): List<Point>?
    }

    /**
     * Its setupAr runs once the view exists, so it can fill points and arLocations at that point.
     */
    var delegate: ARDataSourceDelegate? = null
    var points: List<Point> = emptyList()
        set(value) { field = value; show() }
    var arLocations: List<ArPlace> = emptyList()
        set(value) { field = value; show() }
    private var label: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).also { label = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        delegate?.setupAr(this)
        show()
    }

    private fun show() {
        // Points give their names and places give their name plus coordinates, one per line. Point
        // A and place B at 38.7, -9.1 give "A\nB (38.7, -9.1)"; a place without a location shows
        // "(null, null)".
        label?.text = (points.map { it.name } + arLocations.map { "${it.name} (${it.location?.latitude}, ${it.location?.longitude})" }).joinToString("\n")
    }
}
