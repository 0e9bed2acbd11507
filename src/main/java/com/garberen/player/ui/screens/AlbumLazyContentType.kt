/*
 * Adapts a per-album content-type function for lazy lists, which ask by index, by looking up the
 * album in items.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.db.FavAlbum

internal class AlbumLazyContentType(
    private val contentType: (FavAlbum) -> Any?,
    private val items: List<FavAlbum>,
) : (Int) -> Any? {
    /**
     * An index outside items throws rather than returning null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
