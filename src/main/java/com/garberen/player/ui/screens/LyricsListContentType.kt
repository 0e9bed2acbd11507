/*
 * Gives each lyric row a null content type after indexing items, which throws when out of range.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.LyricLine

class LyricsListContentType(
    private val items: List<LyricLine>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
