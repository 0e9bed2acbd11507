/*
 * Turns a per-album key function into an index-based one, so each row's key comes from its album.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.db.FavAlbum

internal class AlbumLazyItemKey(
    private val key: (FavAlbum) -> String,
    private val items: List<FavAlbum>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
