/*
 * Adapts an (index, line) key function to the lazy-list key signature by looking up items[index].
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.LyricLine

class LyricsListKey(
    private val key: (Int, LyricLine) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
