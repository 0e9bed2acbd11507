/*
 * Immutable value holding a song's title, artist, integer count and millisecond duration, compared
 * by field values.
 */
package com.garberen.player.data.party

data class PartySong(
    val title: String,
    val artist: String,
    val count: Int,
    val durationMs: Long
)
