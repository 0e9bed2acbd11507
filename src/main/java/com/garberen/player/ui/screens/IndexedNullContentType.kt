/*
 * Index-based content type that always gives null, after reading the item.
 */
package com.garberen.player.ui.screens

class IndexedNullContentType(private val items: List<*>): (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Reading the item keeps an out-of-range index failing, as in the other lookups.
        items[index]
        return null
    }
}
