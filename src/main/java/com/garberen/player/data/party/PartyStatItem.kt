/*
 * Immutable value tying a who string to a title, artist, integer count and millisecond duration.
 */
package com.garberen.player.data.party

data class PartyStatItem(
    val who: String,
    val title: String,
    val artist: String,
    val count: Int,
    val durationMs: Long
)
