/*
 * Adapts a per-artist content-type function for lazy lists, which ask by index, by looking up the
 * artist in items.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.db.FavArtist

internal class ArtistLazyContentType(
    private val contentType: (FavArtist) -> Any?,
    private val items: List<FavArtist>,
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
