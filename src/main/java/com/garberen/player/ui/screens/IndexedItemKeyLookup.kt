/*
 * Turns a key function of index and item into one that takes only the index.
 */
package com.garberen.player.ui.screens

class IndexedItemKeyLookup(private val key: (Int, Any?) -> Any, private val items: List<*>): (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
