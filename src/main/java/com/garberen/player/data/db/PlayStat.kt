/*
 * Holds one track's play statistics as a Room row keyed by the track's key, with the artist list
 * flattened into one "/"-joined string. from builds a row from a Track and caller-supplied totals,
 * and toTrack turns it back into a Track.
 */
package com.garberen.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.garberen.player.data.model.Track

/** 一首歌的播放统计：播放次数 + 累计时长 + 最近播放时间。 */
@Entity(tableName = "play_stats")
data class PlayStat(
    @PrimaryKey val key: String,
    val id: String,
    val name: String,
    val artists: String,               // "/" 连接
    val album: String,
    val picId: String,
    val lyricId: String,
    val source: String,
    val playCount: Int,
    val totalMs: Long,
    val lastPlayedAt: Long,
) {
    /**
     * Blank pieces are dropped, so an empty artists string yields an empty list; the statistics
     * fields are not carried over to the Track.
     */
    fun toTrack() = Track(
        id = id, name = name,
        artists = artists.split("/").filter { it.isNotBlank() },
        album = album, picId = picId, lyricId = lyricId, source = source,
    )

    companion object {
        fun from(t: Track, playCount: Int, totalMs: Long, now: Long = System.currentTimeMillis()) =
            PlayStat(
                key = t.key, id = t.id, name = t.name,
                artists = t.artists.joinToString("/"),
                album = t.album, picId = t.picId, lyricId = t.lyricId, source = t.source,
                playCount = playCount, totalMs = totalMs, lastPlayedAt = now,
            )
    }
}
