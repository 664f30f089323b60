/*
 * Lets Java callers build a Kotlin mutable list from varargs.
 */
package com.carlosefonseca.common.utils

object CFListUtils {
    /** A mutable list of [items]. */
    @JvmStatic fun <T> list(vararg items: T): MutableList<T> = mutableListOf(*items)
}
