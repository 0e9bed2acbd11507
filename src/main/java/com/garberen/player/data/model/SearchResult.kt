/*
 * Search tracks, whether they came from cache, and an optional error message.
 */
package com.garberen.player.data.model

data class SearchResult(
    val tracks: List<Track>,
    val fromCache: Boolean,
    val error: String? = null,
)
