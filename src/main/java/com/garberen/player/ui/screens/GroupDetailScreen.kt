/*
 * Shows the tracks of one artist or album group held in MainViewModel's flows, and shows nothing
 * while that group is null. For an artist page it builds an album strip by grouping tracks by
 * trimmed album name, asks for up to five album covers, asks for the artist cover and reads the
 * stored follow flag into local state. The header cover comes from artistCovers first, then from
 * the first track's own cover. Below the header sit a play-all button, an album row shown only for
 * two or more albums, and a body that shows a spinner, an empty hint or a lazy track list, checked
 * in that order.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cached
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.data.model.GroupType
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.CoverImage
import com.garberen.player.ui.components.EmptyHint
import com.garberen.player.ui.theme.AppWallpaper
import java.io.File

/** 歌手 / 专辑的曲目列表。歌手页顶部支持「关注歌手」（再点取消）。
 *  页面背景沿用当前皮肤，所以放在 Box 里铺一层 AppWallpaper。 */
@Composable
fun GroupDetailScreen(vm: MainViewModel, onClose: () -> Unit) {
    val group by vm.group.collectAsStateWithLifecycle()
    // Kept as a State object instead of being unwrapped with by, so GroupDetailItem receives the
    // State itself rather than a value read here.
    val currentState = vm.current.collectAsStateWithLifecycle()
    val artistCovers by vm.artistCovers.collectAsStateWithLifecycle()
    val appBackdrop by vm.appBackdrop.collectAsStateWithLifecycle()
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val drawPattern by vm.overlayPattern.collectAsStateWithLifecycle()
    // Like currentState, this stays a State object so it can be passed whole to AlbumItemContent.
    val picCoversState = vm.picCovers.collectAsStateWithLifecycle()
    // If the group is null, nothing below runs, including both LaunchedEffects.
    val detail = group ?: return
    val isArtist = detail.type == GroupType.ARTIST
    // Keyed on detail.name, so opening another artist resets the flag to false until the effect
    // below loads the stored value.
    var following by remember(detail.name) { mutableStateOf(false) }

    // 专辑区（仅歌手页）：把歌曲按 album 分组，按首数降序、同数按名称排序；≥2 张才显示。
    val albums = remember(detail.tracks, isArtist) {
        // Blank album names are dropped, and names are trimmed before grouping, so "Live " and
        // "Live" merge. The first track of each group stands for it. For example, tracks on albums
        // A, B, A give [A (2), B (1)], and equal counts fall back to ascending name order.
        if (!isArtist) emptyList()
        else detail.tracks.filter { it.album.isNotBlank() }
            .groupBy { it.album.trim() }
            .map { (album, list) -> AlbumGroup(album, list.size, list.first()) }
            .sortedWith(compareByDescending<AlbumGroup> { it.count }.thenBy { it.name })
    }
    // 预取前 5 张专辑的封面。
    LaunchedEffect(albums) {
        // This reruns whenever the albums list changes. A track with a blank picId uses its own id
        // as the cover id, and an empty list does nothing.
        albums.take(5).forEach { al ->
            val pid = al.track.picId.ifBlank { al.track.id }
            vm.ensurePicCover(pid, al.track)
        }
    }

    // isArtist is not a key but comes from detail, so it is read fresh on each run. When the
    // tracks change, following is read again and replaces any local flip.
    LaunchedEffect(detail.name, detail.tracks) {
        if (isArtist) {
            vm.ensureArtistCover(detail.name, detail.tracks.firstOrNull())
            following = vm.isArtistFavorite(detail.name)
        }
    }

    // 顶栏封面：优先 artistCovers，拿不到才退回第一首歌自己的 pic_id 封面。
    val coverPicId = remember(detail.tracks, detail.name, artistCovers) {
        // The artist name is looked up first. With no entry and no tracks, the result is null.
        // Because artistCovers is a key, this is recomputed once ensureArtistCover fills the map.
        artistCovers[detail.name]
            ?: detail.tracks.firstOrNull()?.let { first ->
                vm.albumCover(first.picId.ifBlank { first.id })
            }
    }

    // 整屏铺底图案 + 自定义背景图；正文浮在上面。
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // The wallpaper is drawn first inside the Box, so the Column that follows is painted on top of
    // it.
    AppWallpaper(pattern, Modifier.fillMaxSize(), appBackdrop, drawPattern)
    Column(Modifier.fillMaxSize()) {
        // 顶部栏：关闭 + 封面 + 名称（单行）+ 关注按钮（仅歌手）
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose, content = ComposableSingletonsGroupDetailScreen.backIcon)
            // A 23dp corner on a 46dp image makes the artist cover a circle, while album covers
            // get 10dp rounded corners.
            if (coverPicId != null) {
                CoverImage(coverPicId, Modifier.size(46.dp), corner = if (isArtist) 23.dp else 10.dp, iconSize = 18.dp)
                Spacer(Modifier.size(10.dp))
            } else if (isArtist) {
                Box(
                    Modifier.size(46.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) { Text(detail.name.take(1), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary) }
                Spacer(Modifier.size(10.dp))
            }
            // weight(1f) takes the width left over, which keeps the follow button at the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(detail.name, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val sub = if (isArtist) "歌手" else "专辑"
                    // With 12 tracks this reads "歌手 · 12 首". With no tracks, only "歌手" is shown.
                    Text(sub + if (detail.tracks.isNotEmpty()) " · ${detail.tracks.size} 首" else "",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    if (detail.fromCache) {
                        Spacer(Modifier.size(6.dp))
                        Icon(Icons.Rounded.Cached, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.size(2.dp))
                        Text("缓存", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            if (isArtist) {
                // The local flag is flipped before the call so the icon changes at once. If there
                // are no tracks, an empty string is passed as the picture id.
                IconButton(onClick = {
                    following = !following
                    vm.toggleArtistFollow(detail.name, detail.source, detail.tracks.firstOrNull()?.picId ?: "")
                }) {
                    Icon(
                        if (following) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        if (following) "已关注" else "关注歌手",
                        tint = if (following) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // The play button is only shown when there is at least one track.
        if (detail.tracks.isNotEmpty()) {
            FilledTonalButton(
                onClick = { vm.playGroupAll() },
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            ) {
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(18.dp))
                Spacer(Modifier.size(4.dp))
                // Only GroupType.ALBUM gets the album wording, and every other type shows "播放全部".
                Text(if (detail.type == GroupType.ALBUM) "播放专辑" else "播放全部",
                    style = MaterialTheme.typography.labelMedium)
            }
        }

        // 专辑列表：≥2 张才显示，放歌曲列表之上。
        if (albums.size >= 2) {
            // The album count is shown on the left and the hint is pushed to the right by the
            // weighted spacer.
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("专辑 ${albums.size} 张",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.weight(1f))
                Text("点一张看整张",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall)
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // This is built once for the row's content and then called for each index.
                val albumItem = AlbumItemContent(albums, vm, detail, picCoversState)
                // Album names serve as keys. They are unique because groupBy gives one entry per
                // trimmed name, and LazyRow requires unique keys.
                items(albums.size, key = { albums[it].name }) { albumItem(this, it) }
            }
            Spacer(Modifier.height(14.dp))
        }

        // weight(1f) gives this body all the height left under the header, button and album row.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Loading is checked before emptiness, so detail.error only appears once loading has
            // finished with no tracks. Without an error, a fixed message is shown.
            if (detail.loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else if (detail.tracks.isEmpty()) {
                EmptyHint(detail.error ?: "没有找到曲目", Modifier.align(Alignment.TopCenter))
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    val row = GroupDetailItem(detail.tracks, vm, detail, currentState)
                    // Each track's key must be unique within detail.tracks, because the lazy list
                    // rejects duplicate keys.
                    items(detail.tracks.size, key = { detail.tracks[it].key }) { row(this, it) }
                    // A trailing item added after the last track row.
                    item(content = ComposableSingletonsGroupDetailScreen.bottomSpacer)
                }
            }
        }
    }
    }
}

/** 专辑卡片：96dp 封面 + 专辑名 + 首数，点击交给父级。 */
@Composable
internal fun AlbumCard(group: AlbumGroup, cover: File?, onClick: () -> Unit) {
    // clip comes before clickable, so the press effect stays inside the 12dp rounded shape.
    Column(
        Modifier.width(96.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick),
    ) {
        CoverImage(cover, Modifier.size(96.dp), corner = 12.dp, iconSize = 26.dp)
        Spacer(Modifier.height(6.dp))
        // Long album names are cut to a single line with an ellipsis, so every card in the row
        // keeps the same height.
        Text(group.name, style = MaterialTheme.typography.labelMedium,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${group.count} 首", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall)
    }
}
