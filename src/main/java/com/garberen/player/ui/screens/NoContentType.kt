/*
 * Content-type function that returns null for any item, typed as Nothing?.
 */
package com.garberen.player.ui.screens

object NoContentType: (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
