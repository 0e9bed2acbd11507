/*
 * Returns the key function's result for each index and the track stored there.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

class TrackItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
