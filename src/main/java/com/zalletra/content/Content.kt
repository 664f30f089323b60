package com.zalletra.content

import pt.beware.RouteCore.Point
import java.io.Serializable

/** Something the app shows, wrapping the [original] object it came from. */
sealed class Content : Serializable {
    abstract val original: Any

    class PointContent(override val original: Point) : Content()
}
