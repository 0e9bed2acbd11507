/*
 * Builds one row of a lazy track list from the track at a given index. The row shows as playing
 * when its key matches the current track's key. Tapping the row or the play button calls onPlay,
 * while a long press toggles the favorite. An overflow button opens a menu of track actions, each
 * of which closes the menu after it runs. The add to playlist action only writes the track into
 * the shared addTarget state.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.garberen.player.R
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.TrackMenuHeader
import com.garberen.player.ui.components.TrackRow

class TrackItemContent(
    private val items: List<Track>,
    private val onPlay: (Track) -> Unit,
    private val vm: MainViewModel,
    private val current: State<Track?>,
    private val addTarget: MutableState<Track?>,
    private val favKeys: Set<String>,
) {
    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val t = items[index]
        // Keyed on the track key, so the open flag resets to closed when a different track lands
        // at this position.
        val menuOpen = remember(t.key) { mutableStateOf(false) }
        // A null current track leaves every row not playing.
        val playing = current.value?.key == t.key
        TrackRow(
            track = t,
            index = index,
            isPlaying = playing,
            onClick = { onPlay(t) },
            onLongClick = { vm.toggleFavorite(t) },
            trailing = {
                IconButton(onClick = { onPlay(t) }) { Icon(Icons.Default.PlayArrow, null) }
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menuOpen.value = true }) { Icon(Icons.Default.MoreVert, null) }
                    // Dismissing outside the menu clears the flag without running an action.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        TrackMenuHeader(t)
                        HorizontalDivider()
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.play_next)) },
                            onClick = { vm.playNext(t); menuOpen.value = false },
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.add_to_playlist)) },
                            onClick = { addTarget.value = t; menuOpen.value = false },
                        )
                        DropdownMenuItem(
                            text = {
                                Text(stringResource(if (favKeys.contains(t.key)) R.string.remove_favorite else R.string.favorites))
                            },
                            onClick = { vm.toggleFavorite(t); menuOpen.value = false },
                        )
                        // Shown only when the track has an artist; only the first artist is
                        // offered, opened together with the track's source.
                        t.artists.firstOrNull()?.let { a ->
                            DropdownMenuItem(
                                text = { Text("${stringResource(R.string.go_artist)}: $a") },
                                onClick = { vm.openArtist(a, t.source); menuOpen.value = false },
                            )
                        }
                    }
                }
            },
        )
    }
}
