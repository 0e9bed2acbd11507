/*
 * Runs the stat update in one Room transaction, so both tables change together.
 */
package com.garberen.player.data.repo

import androidx.room.withTransaction
import com.garberen.player.data.model.Track

/** 加累计时长；countAsPlay 时再 +这一次播放。 */
internal suspend fun MusicRepository.addPlayTime(ms: Long, countAsPlay: Boolean, track: Track) {
        // Nothing to record: no time and no play.
        if (ms <= 0 && !countAsPlay) return
        db.withTransaction { addPlayTimeInTransaction(track, countAsPlay, ms) }
    }
