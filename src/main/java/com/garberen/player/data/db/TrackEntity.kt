/*
 * Flattens a Track into a storage row with artists joined by "/", rebuilds it, and stamps each row
 * with its write time.
 */
package com.garberen.player.data.db

import com.garberen.player.data.model.Track

data class TrackEntity(
    val key: String,
    val id: String,
    val name: String,
    val artists: String,          // "/" 拼接
    val album: String,
    val picId: String,
    val lyricId: String,
    val source: String,
    val updatedAt: Long,
) {
    /**
     * Splitting and dropping blanks undoes the join: ["A","B"] stored as "A/B" returns ["A","B"],
     * and an empty list stored as "" returns empty.
     */
    fun toTrack(): Track = Track(
        id = id, name = name,
        artists = artists.split("/").filter { it.isNotBlank() },
        album = album, picId = picId, lyricId = lyricId, source = source,
    )

    companion object {
        fun from(t: Track, now: Long = System.currentTimeMillis()) = TrackEntity(
            key = t.key, id = t.id, name = t.name,
            artists = t.artists.joinToString("/"),
            album = t.album, picId = t.picId, lyricId = t.lyricId,
            source = t.source, updatedAt = now,
        )
    }
}
