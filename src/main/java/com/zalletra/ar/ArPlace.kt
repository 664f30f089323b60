/*
 * A mutable holder whose name and location start as null; ArFragment prints both.
 */
package com.zalletra.ar

import android.location.Location

/** A named place shown in augmented reality. */
class ArPlace {
    var name: String? = null
    var location: Location? = null
}
