/*
 * Shows the user's favorites as three tabs: songs, albums and artists, with the selected tab index
 * held in local state. Each tab draws from flows on MainViewModel that are collected as Compose
 * state, so the lists redraw when the view model emits. The song tab also lets the user pick,
 * create, rename, delete and play playlists. Album and artist lists build their rows from the view
 * model's data and report taps through onOpenGroup. FavoriteGroupRow is the shared row layout with
 * a cover, two lines of text and a remove button.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.data.model.GroupType
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.AddToPlaylistDialog
import com.garberen.player.ui.components.CoverImage
import com.garberen.player.ui.components.EmptyHint
import com.garberen.player.ui.components.NamePlaylistDialog
import com.garberen.player.ui.components.PlaylistAddChip
import java.io.File

/**
 * Favorites screen with three tabs: songs (with playlists), favorite albums and favorite artists.
 * Album and artist rows call onOpenGroup with a GroupType, the name, the source and the album's
 * artist (empty for an artist), as AppRoot passes them on to openGroup.
 */
@Composable
fun FavoritesScreen(
    vm: MainViewModel,
    onOpenGroup: (GroupType, name: String, source: String, artist: String) -> Unit,
) {
    // Held with remember, so the chosen tab goes back to 0 whenever this screen leaves
    // composition.
    var tab by remember { mutableIntStateOf(0) }
    // These flows are collected only while the lifecycle is at least STARTED; current is the
    // playing track, handed down to the song tab.
    val favTracks by vm.favoriteTracks.collectAsStateWithLifecycle()
    val albums by vm.albums.collectAsStateWithLifecycle()
    val artists by vm.artists.collectAsStateWithLifecycle()
    val current by vm.current.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TabRow(selectedTabIndex = tab, containerColor = Color.Transparent, divider = {}) {
            // The count is appended only when the list is non-empty, for example "(3)" for three
            // favorite tracks; an empty list leaves just the label and its trailing space.
            Tab(selected = tab == 0, onClick = { tab = 0 }, icon = { }, text = { Text("歌曲 " + if (favTracks.isEmpty()) "" else "(${favTracks.size})") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, icon = { }, text = { Text("专辑 " + if (albums.isEmpty()) "" else "(${albums.size})") })
            Tab(selected = tab == 2, onClick = { tab = 2 }, icon = { }, text = { Text("歌手 " + if (artists.isEmpty()) "" else "(${artists.size})") })
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Index 2 and any other value fall to the else branch, so the artist tab is the
            // default for unknown indices.
            when (tab) {
                0 -> SongTab(vm, current)
                1 -> {
                    // Aligned to the top centre of the Box, so the hint sits under the tab row
                    // instead of in the middle of the screen.
                    if (albums.isEmpty()) EmptyHint("还没有收藏专辑\n播放页点「收藏专辑」即可添加", Modifier.align(Alignment.TopCenter))
                    else LazyColumn(Modifier.fillMaxSize()) {
                        // The row content is built once per LazyColumn content pass and reused for
                        // every index; items are keyed from the albumKey selector passed here.
                        val row = AlbumLazyItemContent(albums, vm, onOpenGroup)
                        items(albums.size, key = AlbumLazyItemKey({ it.albumKey }, albums), contentType = AlbumLazyContentType(AlbumLazyNullContentType, albums)) { row(this, it) }
                        // Adds 12dp of empty space after the last row.
                        item { Spacer(Modifier.height(12.dp)) } }
                }
                else -> {
                    if (artists.isEmpty()) EmptyHint("还没有收藏歌手\n播放页点「收藏歌手」即可添加", Modifier.align(Alignment.TopCenter))
                    else LazyColumn(Modifier.fillMaxSize()) {
                        val row = ArtistLazyItemContent(artists, vm, onOpenGroup)
                        // Same layout as the album list, but the key selector uses each entry's
                        // artist field.
                        items(artists.size, key = ArtistLazyItemKey({ it.artist }, artists), contentType = ArtistLazyContentType(ArtistLazyNullContentType, artists)) { row(this, it) }
                        item { Spacer(Modifier.height(12.dp)) } }
                }
            }
        }
    }
}

/**
 * Song tab: a horizontally scrolling chip row picks either the favorites list (selected id null)
 * or a playlist. The list shown is derived from that choice. Playlist actions and all dialogs are
 * driven by local flags that the buttons set and the dialogs clear.
 */
@Composable
private fun SongTab(vm: MainViewModel, current: Track?) {
    // Collected here as well, since the tab needs the favorites along with playlists, the selected
    // playlist id and that playlist's tracks.
    val favTracks by vm.favoriteTracks.collectAsStateWithLifecycle()
    val playlists by vm.playlists.collectAsStateWithLifecycle()
    val selectedId by vm.selectedPlaylist.collectAsStateWithLifecycle()
    val plTracks by vm.playlistTracks.collectAsStateWithLifecycle()

    var showCreate by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    val pendingAdd = remember { mutableStateOf<Track?>(null) }
    var pendingDelete by remember { mutableStateOf(false) }

    // Null when no playlist is selected or when no playlist in the list has the selected id.
    val selectedPlaylist = playlists.firstOrNull { it.playlist.id == selectedId }
    // Recomputed only when the selected id or either source list changes: a null id maps the
    // favorite tracks, any other id maps the playlist's tracks, each through toTrack.
    val list: List<Track> = remember(selectedId, favTracks, plTracks) {
        if (selectedId == null) favTracks.map { it.toTrack() } else plTracks.map { it.toTrack() }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // This chip stands for the favorites list and is selected while no playlist id is set.
            FilterChip(selected = selectedId == null, onClick = { vm.selectPlaylist(null) }, label = { Text("收藏夹") })
            playlists.forEach { item ->
                val carrier = item.playlist
                val sel = selectedId == carrier.id
                // Each playlist chip shows its name followed by its track count and selects that
                // playlist's id on tap.
                FilterChip(selected = sel, onClick = { vm.selectPlaylist(carrier.id) }, label = {
                    Text("${carrier.name} ${item.trackCount}", style = MaterialTheme.typography.labelMedium)
                })
            }
            PlaylistAddChip(onClick = { showCreate = true })
        }
        // The play, rename and delete actions appear only while a real playlist is selected.
        if (selectedId != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Starts playback at index 0, and only when the list has tracks.
                TextButton(onClick = { if (list.isNotEmpty()) vm.playList(list, 0) }, content = { Text("播放列表") })
                // The weighted spacer pushes the rename and delete buttons to the end of the row.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { showRename = true }, content = { Text("改名") })
                TextButton(onClick = { pendingDelete = true }, content = { Text("删除") })
            }
        }
        if (list.isEmpty()) {
            // The hint text depends on whether a playlist or the favorites list is empty.
            EmptyHint(if (selectedId != null) "这个歌单还是空的\n在任意歌曲的「更多」里加入进来" else "还没有收藏歌曲\n播放页点「收藏歌曲」即可添加", Modifier.align(Alignment.CenterHorizontally))
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // A row's index is the same index passed to playQueue, so playback starts at the
                // tapped track. The row menu puts its track into pendingAdd for the dialog below.
                favoritesSongTabItems(list, current, vm, list, selectedId, selectedPlaylist, pendingAdd)
                item { Spacer(Modifier.height(12.dp)) }
            }
        }
    }

    // On confirm, the new playlist's id is passed to a callback that selects it, so the tab
    // switches to the new playlist.
    if (showCreate) NamePlaylistDialog(title = "新建歌单", confirmText = "建好", onDismiss = { showCreate = false }, onConfirm = { n -> vm.createPlaylist(n) { id -> vm.selectPlaylist(id) } })
    // Checking selectedId again means the dialog shows only while a playlist is selected; the
    // initial name falls back to an empty string when that playlist isn't in the list.
    if (showRename && selectedId != null) {
        NamePlaylistDialog(title = "歌单改名", initial = selectedPlaylist?.playlist?.name ?: "", confirmText = "保存", onDismiss = { showRename = false }, onConfirm = { n -> vm.renamePlaylist(selectedId, n) })
    }
    if (pendingDelete && selectedId != null) {
        // Confirming clears the flag and then deletes the selected playlist; cancel or an outside
        // tap only clears the flag.
        AlertDialog(onDismissRequest = { pendingDelete = false }, confirmButton = { TextButton(onClick = { pendingDelete = false; vm.deletePlaylist(selectedId) }) { Text("删除") } }, dismissButton = { TextButton(onClick = { pendingDelete = false }) { Text("取消") } }, title = { Text("删除歌单") }, text = { Text("确定要删除这个歌单吗？") })
    }
    // The dialog stays open while a track is pending, and its dismiss callback resets pendingAdd
    // to null to close it.
    pendingAdd.value?.let { AddToPlaylistDialog(vm, it) { pendingAdd.value = null } }
}

/**
 * One row for a favorite album or artist: a 52dp cover with the given corner radius, a primary and
 * a secondary line of text, and a delete icon. Tapping the row calls onClick, and the icon calls
 * onRemove.
 */
@Composable
internal fun FavoriteGroupRow(
    primary: String,
    secondary: String,
    cover: File?,
    corner: Dp,
    onClick: () -> Unit,
    onRemove: () -> Unit,
) {
    // clickable comes before padding in the modifier chain, so the padded margin is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Albums pass 10.dp and artists 26.dp (half of 52dp, a round avatar).
        CoverImage(cover, Modifier.size(52.dp), corner)
        // The weighted column takes the width left after the cover and icon, so long texts end
        // with an ellipsis on one line and the icon stays at the end.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(primary, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(secondary, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The icon button consumes its own tap, so removing doesn't also trigger the row's
        // onClick.
        IconButton(onClick = onRemove) {
            Icon(Icons.Filled.Delete, contentDescription = "取消收藏")
        }
    }
}
