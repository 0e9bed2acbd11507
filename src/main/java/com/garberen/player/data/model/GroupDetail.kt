/*
 * Holds one album or artist page; a fresh value starts loading, with no tracks and no error.
 */
package com.garberen.player.data.model

data class GroupDetail(
    val type: GroupType,
    val name: String,
    val source: String,
    val artist: String = "",
    val tracks: List<Track> = emptyList(),
    val loading: Boolean = true,
    val fromCache: Boolean = false,
    val error: String? = null,
)
