/*
 * Ignores its argument and returns null, giving any artist the content type null.
 */
package com.garberen.player.ui.screens

internal object ArtistLazyNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
