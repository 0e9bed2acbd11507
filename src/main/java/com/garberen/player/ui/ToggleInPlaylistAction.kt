/*
 * Adds a track to a playlist or removes it, depending on contained, and then posts a toast that
 * names the playlist.
 */
package com.garberen.player.ui

import com.garberen.player.data.model.Track

/**
 * 加进/移出歌单，两边逻辑对称，差别只是命令和提示文案：
 *
 *  - contained == false → addToPlaylist
 *  - contained == true  → removeFromPlaylist
 */
internal class ToggleInPlaylistAction(
    private val contained: Boolean,
    private val viewModel: MainViewModel,
    private val playlistId: Long,
    private val track: Track,
    private val playlistName: String,
) {
    suspend operator fun invoke() {
        if (!contained) {
            viewModel.repo.addToPlaylist(playlistId, track)
            // The toast is set only after the repository call returns, so a thrown failure skips
            // it.
            viewModel._toast.value = "已加入《$playlistName》"
        } else {
            // Removal passes only track.key, while adding passes the whole track.
            viewModel.repo.removeFromPlaylist(playlistId, track.key)
            viewModel._toast.value = "已从《$playlistName》移除"
        }
    }
}
