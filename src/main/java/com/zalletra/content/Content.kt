/*
 * A Serializable sealed wrapper, so shown items can be put in intents, and PointContent holds a
 * Point.
 */
package com.zalletra.content

import pt.beware.RouteCore.Point
import java.io.Serializable

/** Something the app shows, wrapping the object it came from. */
sealed class Content : Serializable {
    class PointContent(val original: Point) : Content()
}
