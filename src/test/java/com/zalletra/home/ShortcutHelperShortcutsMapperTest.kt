/*
 * Checks that ShortcutHelperShortcutsMapper puts the change shortcut first and the screen and
 * request lists last, drops empty optionals, and arranges the rest in its own fixed order rather
 * than the order of the sources.
 */
package com.zalletra.home

import com.carlosefonseca.common.extensions.Optional
import com.zalletra.common.ShortcutItem
import org.junit.Assert.assertEquals
import org.junit.Test

class ShortcutHelperShortcutsMapperTest {
    private fun item(label: String) = ShortcutItem(label, 0, {})

    @Test
    fun ordersTheShortcutsAndDropsEmptyOptionals() {
        val names = listOf("newRequest", "dine", "fitness", "directory", "news", "events", "lex", "entities", "places", "rooms", "viewings")
        // fitness and lex are empty optionals and must be missing from the result; the list-valued
        // source comes last in the array.
        val sources = names.map { Optional(if (it == "fitness" || it == "lex") null else item(it)) } + listOf(listOf(item("myRequests")))
        val mapped = ShortcutHelperShortcutsMapper(item("change"), listOf(item("screen")), listOf(item("request"))).apply(sources.toTypedArray())
        assertEquals(listOf("change", "myRequests", "rooms", "directory", "events", "news", "newRequest", "entities", "places", "viewings", "dine", "screen", "request"),
            mapped.map { it.shortLabel })
    }
}
