package pt.beware

import java.io.Serializable

/** The maker's route library. */
class RouteCore {
    /** A point of interest. */
    class Point(val name: String?) : Serializable
}
