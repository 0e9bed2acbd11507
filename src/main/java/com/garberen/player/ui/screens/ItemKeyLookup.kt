/*
 * Turns a key function of items into one that takes a list index.
 */
package com.garberen.player.ui.screens

class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<*>): (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
