/*
 * Playlist dialogs and the overflow menu for a song row. TrackMoreButton opens a dropdown whose
 * "add to playlist" item shows AddToPlaylistDialog, and that dialog can open NamePlaylistDialog to
 * create a playlist. Every change goes through MainViewModel. Which playlists hold the track is
 * read again from vm.repo rather than tracked locally. Whether each dialog is visible is a
 * remembered boolean held by its caller.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.R
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel

/**
 * 加入到歌单：每个歌单一行，已含这首歌的打勾；点一行就加进或移出（vm.toggleInPlaylist，带提示），
 * 歌单的首数一变就重读打勾；末尾的「+」可以当场建一个歌单。
 */
@Composable
fun AddToPlaylistDialog(vm: MainViewModel, track: Track, onDismiss: () -> Unit) {
    // Each new playlists value recomposes the rows. Because the list is also a key of the
    // membership lookup below, it restarts that lookup too.
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    // Keyed on track.key, so a different track starts with an empty set instead of keeping the
    // last track's ticks. No row is ticked until the lookup returns.
    var contained by remember(track.key) { mutableStateOf<Set<Long>>(emptySet()) }
    var showCreate by remember { mutableStateOf(false) }
    // A toggle never writes to contained directly. The ticks change only after the view model
    // publishes a new playlists value, which restarts this effect, and the lookup then rereads
    // membership for the same track.
    LaunchedEffect(track.key, playlists) { contained = vm.repo.playlistIdsOf(track.key) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_to_playlist)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                playlists.forEach { item ->
                    val p = item.playlist
                    // Read at composition and passed to toggleInPlaylist, so the view model is
                    // told which way to toggle based on the tick the user can see.
                    val isIn = p.id in contained
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable { vm.toggleInPlaylist(p.id, p.name, track, isIn) }
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The count follows the name after one space: a playlist named Road with
                        // 12 tracks reads "Road 12".
                        Text("${p.name} ${item.trackCount}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        if (isIn) Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
                // The chip only sets showCreate. The name dialog itself is drawn after the
                // AlertDialog, outside its content.
                PlaylistAddChip(onClick = { showCreate = true })
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsPlaylistDialogsKt.doneTextButtonContent) },
    )
    // This dialog opens on top of the add dialog without replacing it. After it closes the user is
    // back in the list, and a newly created playlist appears there once playlists emits it.
    if (showCreate) {
        // The callback given to createPlaylist is empty, so the new playlist is not ticked for
        // this track automatically. NamePlaylistDialog calls onDismiss after onConfirm, and that
        // resets showCreate.
        NamePlaylistDialog(title = "新建歌单", confirmText = "建好", onDismiss = { showCreate = false }, onConfirm = { n -> vm.createPlaylist(n) { } })
    }
}

/** 起名 / 改名对话框；确定时先交出名字再关闭。 */
@Composable
fun NamePlaylistDialog(
    title: String,
    initial: String = "",
    confirmText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // initial is read only on first composition. If initial changes while the dialog is shown, the
    // text field is not reset.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                placeholder = ComposableSingletonsPlaylistDialogsKt.playlistNamePlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = { TextButton(onClick = { onConfirm(name); onDismiss() }) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsPlaylistDialogsKt.cancelTextButtonContent) },
    )
}

/** 歌单条里的「+」：新建歌单。 */
@Composable
fun PlaylistAddChip(onClick: () -> Unit) {
    // selected is always false, so the chip looks like a plain button. The icon's description
    // doubles as its accessibility label.
    FilterChip(selected = false, onClick = onClick, label = { Icon(Icons.Rounded.Add, "新建歌单") })
}

/** 歌曲行的 ⋮：下一首播放、加入到歌单、去歌手（每位歌手一项，交给 onArtist）。 */
@Composable
fun TrackMoreButton(vm: MainViewModel, track: Track, onArtist: (String) -> Unit) {
    // open drives the dropdown and showAdd drives the playlist dialog. Every menu item clears open
    // before it acts, so the menu closes first.
    var open by remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { open = true }, content = ComposableSingletonsPlaylistDialogsKt.moreIcon)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            TrackMenuHeader(track)
            HorizontalDivider()
            DropdownMenuItem(text = ComposableSingletonsPlaylistDialogsKt.playNextLabel, onClick = { open = false; vm.playNext(track) })
            DropdownMenuItem(text = ComposableSingletonsPlaylistDialogsKt.addToPlaylistLabel, onClick = { open = false; showAdd = true })
            // Adds one entry per artist, in the track's artist order. A track with no artists gets
            // no artist entries. The chosen name is passed to onArtist unchanged.
            track.artists.forEach { a ->
                DropdownMenuItem(text = { MenuLabel("${stringResource(R.string.go_artist)}: $a") }, onClick = { open = false; onArtist(a) })
            }
        }
    }
    // This sits outside the Box and depends only on showAdd, so the dialog stays up after the menu
    // closes. Dismissing it just clears showAdd.
    if (showAdd) AddToPlaylistDialog(vm, track) { showAdd = false }
}
