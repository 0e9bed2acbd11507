/*
 * Hides a track's menu, then marks that track as the add-to-playlist target by writing two shared
 * Compose states, menu first.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState
import com.garberen.player.data.model.Track

internal class AddToPlaylistAction(
    private val track: Track,
    private val menu: MutableState<Boolean>,
    private val addTarget: MutableState<Track?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        addTarget.value = track
    }
}
