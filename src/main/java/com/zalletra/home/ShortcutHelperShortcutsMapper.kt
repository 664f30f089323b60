/*
 * Combines twelve upstream values, passed in as an untyped array, into one ordered list of home
 * shortcuts, with fixed shortcuts given at construction placed before and after them.
 */
package com.zalletra.home

import com.carlosefonseca.common.extensions.Optional
import com.zalletra.common.ShortcutItem
import io.reactivex.functions.Function

internal class ShortcutHelperShortcutsMapper(
        private val changeMember: ShortcutItem?,
        private val entityScreensShortcuts: List<ShortcutItem>,
        private val requestsShortcuts: List<ShortcutItem>) : Function<Array<Any>, List<ShortcutItem>> {
    /**
     * Indexes 0 to 10 must hold Optional values and index 11 a list; a shorter array or a value of
     * another type at any of these indexes throws.
     */
    override fun apply(it: Array<Any>): List<ShortcutItem> {
        val newRequestOptional = it[0] as Optional<ShortcutItem>
        val dine          = it[1] as Optional<ShortcutItem>
        val fitness       = it[2] as Optional<ShortcutItem>
        val directory     = it[3] as Optional<ShortcutItem>
        val newsOptional  = it[4] as Optional<ShortcutItem>
        val events        = it[5] as Optional<ShortcutItem>
        val lex           = it[6] as Optional<ShortcutItem>
        val entities      = it[7] as Optional<ShortcutItem>
        val places        = it[8] as Optional<ShortcutItem?>
        val rooms         = it[9] as Optional<ShortcutItem>
        val viewingsShortcut = it[10] as Optional<ShortcutItem>
        val myRequestsShortcut   = it[11] as List<ShortcutItem>
        val predefined = listOf(changeMember)
                .filterNotNull().toList()
        // The order is change member, my requests, the present optionals from rooms to fitness,
        // entity screens, then requests; with only rooms and dine present and no change member,
        // the middle part is [rooms, dine].
        return predefined + myRequestsShortcut + listOf(rooms.item, directory.item, events.item, newsOptional.item, newRequestOptional.item, entities.item, places.item, lex.item, viewingsShortcut.item, dine.item, fitness.item).filterNotNull() + entityScreensShortcuts + requestsShortcuts
    }
}
