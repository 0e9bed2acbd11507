/*
 * Persists a track as one row per playlist, flattening its artist list into one slash-joined
 * string and rebuilding the list on read.
 */
package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import com.garberen.player.data.model.Track

/**
 * The composite key allows each track key once per playlist, and deleting a playlist also deletes
 * its rows.
 */
@Entity(
    tableName = "playlist_track",
    primaryKeys = ["playlistId", "trackKey"],
    foreignKeys = [ForeignKey(entity = PlaylistEntity::class, parentColumns = ["id"],
        childColumns = ["playlistId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("playlistId")],
)
data class PlaylistTrackEntity(
    val playlistId: Long, val trackKey: String,
    val id: String, val name: String, val artists: String, val album: String,
    val picId: String, val lyricId: String, val source: String,
    val addedAt: Long,
) {
    /**
     * Splitting on "/" turns "A/B" into [A, B]; blanks are dropped so an empty list round-trips,
     * but an artist name containing "/" comes back split.
     */
    fun toTrack(): Track = Track(
        id = id, name = name, artists = artists.split("/").filter { it.isNotBlank() },
        album = album, picId = picId, lyricId = lyricId, source = source,
    )
    companion object {
        fun from(playlistId: Long, t: Track, now: Long = System.currentTimeMillis()) =
            PlaylistTrackEntity(playlistId, t.key, t.id, t.name, t.artists.joinToString("/"),
                t.album, t.picId, t.lyricId, t.source, now)
    }
}
