package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

class TrackItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    // Every item shares the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Kept so an out-of-range index throws here as in the key lookup.
        items[index]
        return null
    }
}
