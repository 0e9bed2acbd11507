/*
 * Creates a playlist under the trimmed name, reusing an existing playlist with that name.
 */
package com.garberen.player.data.repo

import com.garberen.player.data.db.PlaylistEntity

/** 同名已存在就直接返回它的 id（防重复）。 */
internal suspend fun MusicRepository.createPlaylist(name: String): Long {
        // Blank names fall back to a default title.
        val n = name.trim().ifBlank { "未命名歌单" }
        playlistDao.byName(n)?.let { return it.id }
        return playlistDao.insert(PlaylistEntity(name = n, createdAt = System.currentTimeMillis()))
    }
