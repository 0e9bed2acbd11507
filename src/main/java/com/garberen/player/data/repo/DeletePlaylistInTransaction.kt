/*
 * Deletes a playlist's tracks first, then the playlist row itself.
 */
package com.garberen.player.data.repo

internal suspend fun MusicRepository.deletePlaylistInTransaction(id: Long) {
        playlistDao.deleteTracksOf(id)
        playlistDao.deletePlaylist(id)
    }
