/*
 * Adds one listening span to a track's all-time stats and to today's per-day row, reading each row
 * and then upserting the sum; callers run it inside a transaction so the reads and writes stay
 * together.
 */
package com.garberen.player.data.repo

import com.garberen.player.data.db.PlayDailyEntity
import com.garberen.player.data.db.PlayStat
import com.garberen.player.data.model.Track
import com.garberen.player.data.stats.ListeningStats

internal suspend fun MusicRepository.addPlayTimeInTransaction(
        track: Track,
        countAsPlay: Boolean,
        ms: Long
    ) {
        val key = track.key
        // A missing row is built from the track via PlayStat.from, and the name, artists and other
        // metadata are overwritten from the current Track each time.
        val old = playStatDao.find(key) ?: PlayStat.from(track, 0, 0L)
        playStatDao.upsert(
            old.copy(
                id = track.id,
                name = track.name,
                artists = track.artists.joinToString("/"),
                album = track.album,
                picId = track.picId,
                lyricId = track.lyricId,
                source = track.source,
                playCount = old.playCount + if (countAsPlay) 1 else 0,
                totalMs = old.totalMs + ms.coerceAtLeast(0),
                lastPlayedAt = System.currentTimeMillis()
            )
        )
        val day = ListeningStats.dayKey(System.currentTimeMillis())
        val oldDay = playDailyDao.find(day, key)
        // Example: with an existing day row of ms=60000 and plays=2, ms=-5 with countAsPlay gives
        // ms=60000 and plays=3.
        playDailyDao.upsert(
            PlayDailyEntity(
                day = day,
                trackKey = key,
                name = track.name,
                artists = track.artists.joinToString("/"),
                picId = track.picId,
                ms = (oldDay?.ms ?: 0L) + ms.coerceAtLeast(0),
                plays = (oldDay?.plays ?: 0) + if (countAsPlay) 1 else 0
            )
        )
    }
