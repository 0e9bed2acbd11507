package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

internal class QueueItemType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // No content type; the lookup only touches the item at the index.
        items[i]
        // Null gives every row the same content type, so any row can reuse another's slot.
        return null
    }
}
