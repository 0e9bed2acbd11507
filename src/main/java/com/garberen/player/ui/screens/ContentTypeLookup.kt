/*
 * Turns a content-type function of items into one that takes a list index.
 */
package com.garberen.player.ui.screens

class ContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<*>): (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
