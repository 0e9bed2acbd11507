/*
 * Draws a more-icon button whose dropdown is opened and closed through the caller's menu state, so
 * the row that owns that state decides when it shows. Two items always appear. The third depends
 * on pid: with a playlist id it takes the track out of that playlist through toggleInPlaylist,
 * otherwise it drops the track from favourites.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garberen.player.data.db.PlaylistWithCount
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

/**
 * The ⋮ menu of a row in the favorites song tab: 下一首播放, 加入到歌单 (sets addTarget), then
 * 从这个歌单移除 while a playlist is shown (pid != null), otherwise 取消收藏.
 */
@Composable
internal fun songTabRowMenu(
    menu: MutableState<Boolean>,
    track: Track,
    vm: MainViewModel,
    pid: Long?,
    selectedInfo: PlaylistWithCount?,
    addTarget: MutableState<Track?>,
) {
    Box {
        // remember keyed on menu keeps one handler object across recompositions for as long as the
        // same state holder is passed in.
        IconButton(onClick = remember(menu) { ShowMenuAction(menu) }, content = FavoritesScreenSingletons.moreIcon)
        DropdownMenu(expanded = menu.value, onDismissRequest = remember(menu) { HideMenuAction(menu) }) {
            DropdownMenuItem(text = FavoritesScreenSingletons.playNextMenuLabel, onClick = remember(vm, track, menu) { PlayNextAction(vm, track, menu) })
            DropdownMenuItem(text = FavoritesScreenSingletons.addToPlaylistMenuLabel, onClick = remember(track, menu, addTarget) { AddToPlaylistAction(track, menu, addTarget) })
            if (pid != null) {
                // Closes the menu first, then asks the view model to take the track out of
                // playlist pid.
                DropdownMenuItem(text = FavoritesScreenSingletons.removeFromPlaylistMenuLabel, onClick = {
                    menu.value = false
                    vm.toggleInPlaylist(pid, selectedInfo?.playlist?.name ?: "", track, true)
                })
            } else {
                DropdownMenuItem(text = FavoritesScreenSingletons.unfavoriteMenuLabel, onClick = {
                    menu.value = false
                    vm.removeFromFavorites(track)
                })
            }
        }
    }
}
