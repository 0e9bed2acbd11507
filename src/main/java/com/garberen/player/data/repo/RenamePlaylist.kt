/*
 * Renames a playlist to the trimmed name; blank names leave it unchanged.
 */
package com.garberen.player.data.repo

internal suspend fun MusicRepository.renamePlaylist(id: Long, newName: String) {
        val n = newName.trim()
        if (n.isNotEmpty()) playlistDao.rename(id, n)
    }
