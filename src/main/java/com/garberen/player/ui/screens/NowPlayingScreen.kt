/*
 * The full-screen player, built on MainViewModel. It collects the view model's flows as state,
 * keeps local flags for which overlays are open, and sends playback, seek and favourite actions
 * back through vm calls. The lyrics page is drawn inside the same Box, on top of the player. The
 * cover preview, the queue sheet and the personalize sheet are separate windows composed after it.
 * StyledCover, CoverPreview, QueueSheet and QueueRow are the parts the main composable hands work
 * to, and the tap handlers share coverState, showCover and showLyrics as State objects.
 */
@file:JvmName("NowPlayingScreenUi")
@file:OptIn(ExperimentalMaterial3Api::class)

package com.garberen.player.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.garberen.player.R
import com.garberen.player.data.model.PlayMode
import com.garberen.player.data.model.Track
import com.garberen.player.data.party.PartyRole
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.CoverImage
import com.garberen.player.ui.components.LyricStrip
import com.garberen.player.ui.components.PartyBadge
import com.garberen.player.ui.components.formatDuration
import com.garberen.player.ui.theme.PlayStyle
import com.garberen.player.ui.theme.SkinBackdrop
import com.garberen.player.util.ShareText
import java.io.File

/**
 * 全屏播放页：封面（按播放样式）、歌名与歌手 / 专辑（点开详情）、收藏歌曲 / 专辑 / 歌手、歌词条、
 * 进度、播放模式与上一首 / 播放 / 下一首、播放列表。点封面看整页歌词，长按看大图（可保存）。
 */
@Composable
fun NowPlayingScreen(
    vm: MainViewModel,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenDetail: () -> Unit,
    onOpenParty: () -> Unit,
) {
    val track by vm.current.collectAsStateWithLifecycle()
    // The State object is kept as well as its value, so the tap handlers remembered below read the
    // cover at the moment a gesture fires, not the value from when they were created.
    val coverState = vm.cover.collectAsStateWithLifecycle()
    val cover by coverState
    val isPlaying by vm.isPlaying.collectAsStateWithLifecycle()
    val buffering by vm.buffering.collectAsStateWithLifecycle()
    val position by vm.position.collectAsStateWithLifecycle()
    val duration by vm.duration.collectAsStateWithLifecycle()
    val lyrics by vm.lyrics.collectAsStateWithLifecycle()
    val lyricsLoading by vm.lyricsLoading.collectAsStateWithLifecycle()
    val playMode by vm.playMode.collectAsStateWithLifecycle()
    val audioCached by vm.audioCached.collectAsStateWithLifecycle()
    val favKeys by vm.favKeys.collectAsStateWithLifecycle()
    val albumFav by vm.currentAlbumFav.collectAsStateWithLifecycle()
    val artistFav by vm.currentArtistFav.collectAsStateWithLifecycle()
    val playStyle by vm.playStyle.collectAsStateWithLifecycle()
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val backdrop by vm.backdrop.collectAsStateWithLifecycle()
    val overlayPattern by vm.overlayPattern.collectAsStateWithLifecycle()
    val role by vm.partyRole.collectAsStateWithLifecycle()
    val roomCode by vm.partyRoomCode.collectAsStateWithLifecycle()
    val latency by vm.partyLatency.collectAsStateWithLifecycle()
    val members by vm.partyMembers.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // These two are plain State objects rather than delegated vars because they are passed to the
    // tap handlers, which open the overlays through them.
    val showLyrics = remember { mutableStateOf(false) }
    val showCover = remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    var showSkin by remember { mutableStateOf(false) }
    // Non-null only while the slider is being dragged. It holds the thumb position in
    // milliseconds, so playback position updates do not move the thumb under the finger.
    var dragPos by remember { mutableStateOf<Float?>(null) }
    // t is a local copy of the delegated track, so the null checks in the lambdas below smart-cast
    // it to Track.
    val immersive = playStyle == PlayStyle.IMMERSIVE
    val t = track

    // Back is taken over only while the lyrics page is open. Otherwise this handler is disabled
    // and back goes to other handlers.
    BackHandler(enabled = showLyrics.value) { showLyrics.value = false }

    Box(Modifier.fillMaxSize()) {
        // 沉浸样式把封面铺成背景。
        SkinBackdrop(pattern, Modifier.fillMaxSize(), if (immersive) cover ?: backdrop else backdrop, overlayPattern)
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose, content = NowPlayingScreenKt.collapseIcon)
                Spacer(Modifier.weight(1f))
                // The badge shows for any role except NONE. Only the member count is passed, not
                // the member list.
                if (role != PartyRole.NONE) PartyBadge(role, roomCode, latency, members.size, onOpenParty)
                IconButton(onClick = {
                    if (t != null) {
                        // Nothing happens while no track is loaded. Otherwise a plain-text
                        // ACTION_SEND carrying ShareText.song is wrapped in a chooser, so the user
                        // picks the app that receives it.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ShareText.song(t))
                        context.startActivity(Intent.createChooser(send, "分享歌曲"))
                    }
                }, content = NowPlayingScreenKt.shareIcon)
                IconButton(onClick = { showSkin = true }, content = NowPlayingScreenKt.paletteIcon)
            }

            // Tapping anywhere here opens the lyrics page; in immersive style a long press shows the cover.
            Box(
                Modifier.weight(1f).fillMaxWidth()
                    .pointerInput(immersive, remember(immersive) { CoverTapHandler(immersive, coverState, showCover, showLyrics) }),
                contentAlignment = Alignment.Center,
            ) {
                // In immersive style no cover is drawn here, so only the outer box takes gestures.
                // Its handler is keyed on immersive both in pointerInput and in remember, so
                // switching style rebuilds it with the new flag. In other styles the cover carries
                // its own handler. That handler is remembered once with no keys, because it holds
                // only State objects.
                if (!immersive) {
                    StyledCover(
                        playStyle,
                        cover,
                        Modifier.pointerInput(Unit, remember { LyricsTapHandler(coverState, showCover, showLyrics) }),
                    )
                }
            }

            // An empty string, rather than leaving the text out, keeps the layout height the same
            // when no track is loaded.
            Text(t?.name ?: "", maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The link is enabled only when the track has at least one artist, and it opens
                // the first one with the track's source. openArtist runs before onOpenDetail, so
                // the view model is pointed at the artist before the screen changes.
                Text(
                    t?.artistText?.ifBlank { "未知歌手" } ?: "",
                    Modifier.weight(1f, fill = false).clickable(enabled = t?.artists?.isNotEmpty() == true) {
                        if (t != null) {
                            vm.openArtist(t.artists.first(), t.source)
                            onOpenDetail()
                        }
                    },
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The album part appears only for a non-blank album. Both texts carry weight 1
                // with fill = false, so each takes at most half the row. A text shorter than that
                // shrinks to its content, and a longer one is ellipsized.
                if (t != null && t.album.isNotBlank()) {
                    Text(
                        " · ${t.album}",
                        Modifier.weight(1f, fill = false).clickable {
                            // A track with no artists opens its album with an empty artist string.
                            vm.openAlbum(t.album, t.source, t.artists.firstOrNull() ?: "")
                            onOpenDetail()
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // The row scrolls sideways, so the three chips and the cached label stay reachable on
            // narrow screens. The chips appear only when a track is loaded.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (t != null) {
                    // The song chip's state comes from whether the track key is in favKeys. The
                    // album and artist chips read separate flows that describe the current track.
                    FilterChip(selected = t.key in favKeys, onClick = { vm.toggleFavorite(t) }, label = { Text("收藏歌曲") })
                    FilterChip(selected = albumFav, onClick = { vm.toggleAlbumFavorite(t) }, label = { Text("收藏专辑") })
                    FilterChip(selected = artistFav, onClick = { vm.toggleArtistFavorite(t) }, label = { Text("收藏歌手") })
                }
                if (audioCached) Text("已缓存", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
            }

            // Taps on the strip seek directly through the view model. The full lyrics page is
            // opened from the cover area instead.
            LyricStrip(lyrics, position, lyricsLoading, onSeekTo = { vm.seekTo(it) }, modifier = Modifier.fillMaxWidth(), height = 110.dp)

            // A duration of zero or below becomes 1 ms, so the slider range is never empty. For
            // example, duration 0 gives the range 0..1, and any position is clamped to 1.
            val max = duration.coerceAtLeast(1L).toFloat()
            // During a drag the thumb and the elapsed label show dragPos. Otherwise they show the
            // playback position clamped into the range, so a position past the duration sits at
            // the end.
            val shown = dragPos ?: position.toFloat().coerceIn(0f, max)
            // The seek is sent only when the drag finishes, then dragPos is cleared so the thumb
            // follows playback again. A finish with no value change leaves dragPos null and sends
            // nothing.
            Slider(
                value = shown,
                onValueChange = { dragPos = it },
                onValueChangeFinished = {
                    dragPos?.let { vm.seekTo(it.toLong()) }
                    dragPos = null
                },
                valueRange = 0f..max,
            )
            Row {
                // The elapsed label uses shown, so it follows the thumb during a drag. The total
                // uses the raw duration, which formatDuration shows as 0:00 when it is negative.
                Text(formatDuration(shown.toLong()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                Text(formatDuration(duration), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            }
            Row(
                Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button shows the current mode and asks the view model for the next one. The
                // when has no else branch, so as an expression it must cover every PlayMode value.
                TextButton(onClick = { vm.cyclePlayMode() }) {
                    val icon = when (playMode) {
                        PlayMode.LOOP_ALL -> Icons.Rounded.Repeat
                        PlayMode.LOOP_ONE -> Icons.Rounded.RepeatOne
                        PlayMode.SHUFFLE -> Icons.Rounded.Shuffle
                    }
                    Icon(icon, playMode.label, Modifier.size(18.dp))
                    Spacer(Modifier.size(4.dp))
                    Text(playMode.short, style = MaterialTheme.typography.labelMedium)
                }
                IconButton(onClick = { vm.previous() }, content = NowPlayingScreenKt.previousIcon)
                // While buffering, a spinner replaces the icon, but the button still toggles play
                // and pause.
                FilledIconButton(onClick = { vm.togglePlayPause() }, modifier = Modifier.size(64.dp)) {
                    if (buffering) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    else Icon(if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "播放/暂停", Modifier.size(36.dp))
                }
                IconButton(onClick = { vm.next() }, content = NowPlayingScreenKt.nextIcon)
                IconButton(onClick = { showQueue = true }, content = NowPlayingScreenKt.queueIcon)
            }
        }

        // Drawn last inside the Box, so the lyrics page covers the whole player. It gets the same
        // seek, previous and next calls, and it closes by clearing showLyrics.
        if (showLyrics.value) {
            LyricsScreen(t, lyrics, position, { vm.seekTo(it) }, { vm.previous() }, { vm.next() }, { showLyrics.value = false })
        }
    }

    // These windows are outside the Box and open in their own layers. The preview gets the cover
    // value from this composition, which can be null. Saving goes to the view model and leaves the
    // preview open.
    if (showCover.value) CoverPreview(cover, onSave = { vm.saveCover() }, onClose = { showCover.value = false })
    // QueueSheet collects its own flows, so they are collected only while the sheet is shown.
    if (showQueue) QueueSheet(vm) { showQueue = false }
    if (showSkin) {
        // Tapping Done and dismissing the sheet both clear showSkin. The column scrolls so every
        // option in PersonalizeOptions can be reached.
        ModalBottomSheet(onDismissRequest = { showSkin = false }) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                PersonalizeOptions(vm)
                TextButton(onClick = { showSkin = false }, modifier = Modifier.align(Alignment.End), content = NowPlayingScreenKt.doneTextButtonContent)
            }
        }
    }
}

/** 播放样式决定封面的形态：黑胶 / 光盘 / 声波是圆的，拍立得带白边，天使 / 恶魔两侧有翅膀。 */
@Composable
private fun StyledCover(style: PlayStyle, cover: File?, modifier: Modifier) {
    // VINYL, CD and WAVE use a circle. Every other style uses a rounded square with a 2dp corner
    // for POLAROID and 16dp otherwise.
    val round = style == PlayStyle.VINYL || style == PlayStyle.CD || style == PlayStyle.WAVE
    val shape = if (round) CircleShape else RoundedCornerShape(if (style == PlayStyle.POLAROID) 2.dp else 16.dp)
    // The frame sits before clip in the modifier chain. The vinyl border is drawn inside the
    // circle's outer 14dp. The polaroid white background lies under padding that leaves 10dp on
    // three sides and 34dp at the bottom.
    val frame = when (style) {
        PlayStyle.VINYL -> Modifier.border(14.dp, Color(0xFF111111), shape)
        PlayStyle.POLAROID -> Modifier.background(Color.White, shape).padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 34.dp)
        else -> Modifier
    }
    // With wings, the cover takes 70% of the width left after the 56dp left wing, instead of 80%
    // of the row without wings. The right wing gets what remains.
    val wings = style == PlayStyle.ANGEL || style == PlayStyle.STAR
    // 恶魔样式把同一对翅膀压暗。
    val wingTint = if (style == PlayStyle.STAR) ColorFilter.tint(Color(0x99000000), BlendMode.SrcAtop) else null
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (wings) Image(painterResource(R.drawable.angel_wing_left), null, Modifier.size(56.dp, 120.dp), colorFilter = wingTint)
        Box(Modifier.fillMaxWidth(if (wings) 0.7f else 0.8f).aspectRatio(1f).then(frame).clip(shape)) {
            // The corner is 0dp because the surrounding Box already clips to the style's shape.
            CoverImage(cover, Modifier.fillMaxSize(), corner = 0.dp, iconSize = 64.dp)
        }
        if (wings) Image(painterResource(R.drawable.angel_wing_right), null, Modifier.size(56.dp, 120.dp), colorFilter = wingTint)
    }
}

/** 封面大图：双指缩放 / 拖动，双击复原；「保存封面」存进相册。 */
@Composable
private fun CoverPreview(cover: File?, onSave: () -> Unit, onClose: () -> Unit) {
    // Scale and offset are shared by both gesture handlers below. They go back to 1 and zero each
    // time the preview opens, because closing removes it from composition.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Turning off the platform default width lets the black content fill the full screen width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = cover,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize()
                    .graphicsLayer {
                        // The transform is applied in graphicsLayer, so zooming and panning redraw
                        // without a new layout pass.
                        scaleX = scale.floatValue
                        scaleY = scale.floatValue
                        translationX = offset.value.x
                        translationY = offset.value.y
                    }
                    .pointerInput(Unit) {
                        // Each zoom step multiplies the scale, and the result is clamped to 1..5.
                        // For example, 4 × 1.5 gives 6, which is held at 5. Pan is added to offset
                        // as it comes.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                            offset.value += pan
                        }
                    }
                    .pointerInput(Unit, remember { CoverPreviewTapHandler(scale, offset) }),
            )
            // Close and Done both call onClose.
            IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding(), content = NowPlayingScreenKt.closeIconWhite)
            Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Button(onClick = onSave, content = NowPlayingScreenKt.downloadButtonContent)
                TextButton(onClick = onClose, content = NowPlayingScreenKt.doneTextButtonContent)
            }
        }
    }
}

/** 播放列表：点一行放那一首，⋮ 里「下一首播放」。 */
@Composable
private fun QueueSheet(vm: MainViewModel, onDismiss: () -> Unit) {
    // current is kept as a State and passed to QueueRowItem, so rows read the playing track as
    // they compose rather than a value taken here.
    val queue by vm.queue.collectAsStateWithLifecycle()
    val queueIndex by vm.queueIndex.collectAsStateWithLifecycle()
    val current = vm.current.collectAsStateWithLifecycle()
    // The list opens at the current index, and a negative index is raised to 0. The index is used
    // only for the first composition, so later track changes do not scroll the list.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = queueIndex.coerceAtLeast(0))
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("播放列表 (${queue.size})", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onDismiss, content = NowPlayingScreenKt.closeIcon)
        }
        val row = QueueRowItem(queue, vm, current)
        LazyColumn(state = listState) {
            // The key lambda joins the position and the track key: index 3 with key K gives "3:K".
            // A track queued twice still gets two distinct keys.
            items(queue.size, key = QueueItemKey({ i, t -> "$i:${t.key}" }, queue), contentType = QueueItemType(queue)) { row(this, it) }
            item(content = NowPlayingScreenKt.spacerLazyItem)
        }
    }
}

/** 播放列表的一行：封面、歌名 / 歌手，正在放的那首用主色。 */
@Composable
internal fun QueueRow(index: Int, item: Track, playing: Boolean, cover: File?, onPlay: () -> Unit, onPlayNext: () -> Unit) {
    // Each row has its own menu flag, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onPlay).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller passes the cover, and it may be null. CoverImage then shows only the note
        // placeholder.
        CoverImage(cover, Modifier.size(40.dp), corner = 8.dp, iconSize = 16.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                item.name,
                color = if (playing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (playing) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank artist text falls back to the unknown-artist label, the same rule the
            // player's artist link uses.
            Text(item.artistText.ifBlank { "未知歌手" }, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
        Box {
            IconButton(onClick = { menu = true }, content = NowPlayingScreenKt.moreIcon)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // The menu closes before onPlayNext runs. A tap on the row itself calls onPlay
                // instead.
                DropdownMenuItem(text = NowPlayingScreenKt.nextPlayText, onClick = { menu = false; onPlayNext() })
            }
        }
    }
}
