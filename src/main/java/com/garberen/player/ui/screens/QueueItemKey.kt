/*
 * Lazy-list key function that maps an index to the supplied key of the track at that index.
 */
package com.garberen.player.ui.screens

import com.garberen.player.data.model.Track

internal class QueueItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
