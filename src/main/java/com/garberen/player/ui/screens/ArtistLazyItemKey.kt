/*
 * Turns a per-artist key function into an index-based one, so each row's key comes from its
 * artist.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.db.FavArtist

internal class ArtistLazyItemKey(
    private val key: (FavArtist) -> String,
    private val items: List<FavArtist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
