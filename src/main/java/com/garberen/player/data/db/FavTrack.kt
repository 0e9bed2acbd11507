/*
 * Stores a favourited track as one self-contained Room row, flattening the artist list into a
 * single "/"-joined string. from builds a row from a Track and stamps the time, and toTrack
 * rebuilds the Track from the row.
 */
package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garberen.player.data.model.Track

/** 收藏的歌：自包含 */
@Entity(tableName = "favorite")
data class FavTrack(
    /** 稳定标识，用于相同判定 */
    @PrimaryKey val key: String,
    val id: String,
    val name: String,
    val artists: String,   // "/" 连接
    val album: String,
    val picId: String,
    val lyricId: String,
    val source: String,
    val createdAt: Long
) {
    /**
     * Splitting on "/" and dropping blank parts turns an empty artists string into an empty list,
     * and an artist name containing "/" comes back as two entries.
     */
    fun toTrack(): Track = Track(
        id = id,
        name = name,
        artists = artists.split("/").filter { it.isNotBlank() },
        album = album,
        picId = picId,
        lyricId = lyricId,
        source = source
    )

    companion object {
        // now defaults to the current wall-clock milliseconds, and key comes from t.key, the
        // table's primary key.
        fun from(t: Track, now: Long = System.currentTimeMillis()) = FavTrack(
            key = t.key,
            id = t.id,
            name = t.name,
            artists = t.artists.joinToString("/"),
            album = t.album,
            picId = t.picId,
            lyricId = t.lyricId,
            source = t.source,
            createdAt = now
        )
    }
}
