/*
 * Gives each favorites row a null content type after indexing items, which throws when the index
 * is out of range.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

class FavoritesSongTabContentType(
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
