/*
 * Builds the player app's root screen: a wallpaper, a three-tab content area, a mini player bar
 * and a bottom navigation bar, with a full-screen player and dialogs drawn on top. Data comes from
 * MainViewModel state flows collected with the lifecycle, and user actions are passed back to the
 * model. Three local flags drive navigation: the selected tab, whether the full player is shown,
 * and whether the player should come back once group overlays are closed. Back presses close the
 * player first, then groups one at a time. Switching tabs always clears both group overlays and
 * the pending restore.
 */
package com.garberen.player.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garberen.player.ui.components.CoverImage
import com.garberen.player.ui.components.formatDuration
import com.garberen.player.ui.screens.FavoritesScreen
import com.garberen.player.ui.screens.GroupDetailScreen
import com.garberen.player.ui.screens.NowPlayingScreen
import com.garberen.player.ui.screens.PartyReportDialog
import com.garberen.player.ui.screens.SearchScreen
import com.garberen.player.ui.screens.SettingsScreen
import com.garberen.player.ui.theme.AppWallpaper

/**
 * Root composable. The default model comes from viewModel(), so it is shared with the screens it
 * is passed to. The layout and navigation flags are remembered here and are not saved across
 * configuration changes.
 */
@Composable
fun AppRoot(model: MainViewModel = viewModel()) {
    // 0 shows search, 1 shows favorites, and any other value shows settings, matching the three
    // navigation items.
    var selectedTab by remember { mutableIntStateOf(0) }
    var nowPlayingOpen by remember { mutableStateOf(false) }
    // Set when the full player is hidden through its third callback. It is consumed by the back
    // handler once no group is left open, and cleared by tab switches or by closing the last group
    // from the overlay.
    var restorePlayer by remember { mutableStateOf(false) }
    // Each flow is collected with the lifecycle, so collection pauses while the UI is stopped and
    // resumes with the latest value.
    val group by model.group.collectAsStateWithLifecycle()
    val pattern by model.pattern.collectAsStateWithLifecycle()
    val overlayPattern by model.overlayPattern.collectAsStateWithLifecycle()
    val appBackdrop by model.appBackdrop.collectAsStateWithLifecycle()
    val partyReport by model.partyReport.collectAsStateWithLifecycle()
    val updateInfo by model.updateInfo.collectAsStateWithLifecycle()
    val updateDownloading by model.updateDownloading.collectAsStateWithLifecycle()
    val updateProgress by model.updateProgress.collectAsStateWithLifecycle()
    // App 进入前台时自动登录并检查更新。
    LifecycleStartEffect(Unit) { model.autoLoginOnStart(); model.checkUpdateOnStart(); onStopOrDispose { } }
    // A message from the model is shown once as a short Android toast.
    val toast by model.toast.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The effect restarts only when the toast value changes. After showing the message it calls
    // clearToast, so the model can emit the next message.
    LaunchedEffect(toast) {
        toast?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.clearToast()
        }
    }
    // Closing every group and dropping the pending restore before changing tabs means a new tab
    // never opens under a stale overlay and never reopens the player.
    val selectTab: (Int) -> Unit = { tab ->
        model.closeAllGroups()
        restorePlayer = false
        selectedTab = tab
    }

    // Only active while the player or a group is showing. Otherwise back goes to the system. The
    // player is drawn above everything, so it is closed first.
    BackHandler(enabled = nowPlayingOpen || group != null) {
        if (nowPlayingOpen) {
            nowPlayingOpen = false
        } else {
            model.closeGroup()
            // Reads model.group.value right after closeGroup instead of the composed `group`
            // value. The composed value still holds the state from before this back press until
            // the next recomposition.
            if (model.group.value == null && restorePlayer) {
                restorePlayer = false
                nowPlayingOpen = true
            }
        }
    }

    // Children are drawn in order, so the wallpaper is at the bottom, then the content column,
    // then the sliding player, then the dialogs.
    Box(Modifier.fillMaxSize()) {
        AppWallpaper(pattern, Modifier.fillMaxSize(), appBackdrop, overlayPattern)
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content all the height left after the mini player and the
            // navigation bar.
            Box(Modifier.fillMaxWidth().weight(1f).statusBarsPadding()) {
                when (selectedTab) {
                    // Tapping a search result starts it playing directly without opening the full
                    // player.
                    0 -> SearchScreen(model) { track -> model.playTrack(track) }
                    // Favorites opens a group through the model. That makes `group` non-null, so
                    // the overlay below appears over this tab.
                    1 -> FavoritesScreen(model) { type, name, source, artist -> model.openGroup(type, name, source, artist) }
                    else -> SettingsScreen(model)
                }
                // 详情页叠在当前 Tab 页之上。
                if (group != null) GroupOverlay(model) { if (model.group.value == null) restorePlayer = false }
            }
            // The bar takes no space when there is no current track, because MiniPlayer returns
            // early.
            MiniPlayer(model) { nowPlayingOpen = true }
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.90f), tonalElevation = 0.dp) {
                // The three items map to tab indices 0, 1 and 2. Every click goes through
                // selectTab, so clicking the tab already selected still closes open groups.
                NavigationBarItem(selected = selectedTab == 0, onClick = { selectTab(0) }, icon = { Icon(Icons.Rounded.Search, null) }, label = { Text("搜索") }, colors = navColors())
                NavigationBarItem(selected = selectedTab == 1, onClick = { selectTab(1) }, icon = { Icon(Icons.Rounded.FavoriteBorder, null) }, label = { Text("收藏") }, colors = navColors())
                NavigationBarItem(selected = selectedTab == 2, onClick = { selectTab(2) }, icon = { Icon(Icons.Rounded.Settings, null) }, label = { Text("设置") }, colors = navColors())
            }
        }
        // 全屏播放器从底部整块滑入滑出。
        AnimatedVisibility(
            visible = nowPlayingOpen,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it })
        ) {
            // The callbacks, in order: close the player; close it and go to settings; hide it and
            // mark it for restoring; or go to settings and ask for the party screen.
            NowPlayingScreen(model, { nowPlayingOpen = false }, {
                nowPlayingOpen = false
                selectTab(2)
            }, {
                // Hides the player but remembers to reopen it once back has closed every group.
                restorePlayer = true
                nowPlayingOpen = false
            }, {
                // 切到设置页并请求打开联机。
                nowPlayingOpen = false
                // selectTab runs before requestOpenParty, so groups are already closed when
                // settings receives the request.
                selectTab(2)
                model.requestOpenParty()
            })
        }
        // 一起听报告弹窗。
        partyReport?.let { rep -> PartyReportDialog(rep) { model.dismissPartyReport() } }

        // 版本更新弹窗：下载期间不可关闭。
        updateInfo?.let { info ->
            AlertDialog(
                onDismissRequest = { if (!updateDownloading) model.dismissUpdate() },
                title = { Text("发现新版本 ${info.versionName}") },
                text = {
                    Column {
                        // Release notes are shown only when they contain visible text.
                        if (info.notes.isNotBlank()) Text(info.notes, style = MaterialTheme.typography.bodyMedium)
                        if (updateDownloading) {
                            Spacer(Modifier.height(12.dp))
                            // updateProgress is a percentage: 45 gives a bar filled to 0.45.
                            LinearProgressIndicator(progress = { updateProgress / 100f }, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(6.dp))
                            Text("正在下载 $updateProgress%", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { model.startUpdate() }, enabled = !updateDownloading) {
                        // The button stays visible but disabled while downloading, and with the
                        // dismiss button also disabled the dialog cannot be left mid-download.
                        Text(if (updateDownloading) "下载中…" else "更新")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { model.dismissUpdate() }, enabled = !updateDownloading) { Text("取消") }
                }
            )
        }
    }
}

// 详情覆盖层，关闭时回到当前 Tab 页。
@Composable
private fun GroupOverlay(model: MainViewModel, onClosed: () -> Unit) {
    // Back and this close action both go through closeGroup. When no group is left, AppRoot stops
    // drawing the overlay; closing the last group here drops a pending player restore (onClosed).
    GroupDetailScreen(model) { model.closeGroup(); onClosed() }
}

/**
 * Shared item colors: primary for the selected icon and label, with a faint primary indicator
 * behind the selected item.
 */
@Composable
private fun navColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor = MaterialTheme.colorScheme.primary,
    selectedTextColor = MaterialTheme.colorScheme.primary,
    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.18f),
    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
)

// 底部迷你播放条。
@Composable
private fun MiniPlayer(model: MainViewModel, onOpen: () -> Unit) {
    // Each value is collected separately, so a position tick recomposes only this bar and not
    // AppRoot.
    val current by model.current.collectAsStateWithLifecycle()
    val cover by model.cover.collectAsStateWithLifecycle()
    val isPlaying by model.isPlaying.collectAsStateWithLifecycle()
    val buffering by model.buffering.collectAsStateWithLifecycle()
    val position by model.position.collectAsStateWithLifecycle()
    val duration by model.duration.collectAsStateWithLifecycle()
    val buffered by model.buffered.collectAsStateWithLifecycle()
    // With no current track nothing is drawn, and the animations below are never started.
    val track = current ?: return
    // Position 30 with duration 120 gives 0.25. A duration of 0 or less gives 0 and avoids
    // dividing by zero. The result is clamped to 0..1 in case position runs past duration.
    val progress = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
    // 进度条平滑插值，避免进度瞬跳。
    val animProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = tween(durationMillis = 480, easing = LinearEasing),
        label = "miniProgress"
    )
    // buffered is a percentage: 60 becomes 0.6, and out-of-range values are clamped.
    val animBuffer by animateFloatAsState(
        targetValue = (buffered / 100f).coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 300),
        label = "miniBuffer"
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 2.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f),
        tonalElevation = 6.dp,
        shadowElevation = 10.dp
    ) {
        // The whole bar opens the full player. The play and next buttons inside handle their own
        // clicks.
        Column(Modifier.clickable(onClick = onOpen)) {
            // Three stacked 2 dp layers: a faint full-width track, the buffered part, then the
            // played part on top.
            Box(Modifier.fillMaxWidth().height(2.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))) {
                Box(Modifier.fillMaxWidth(animBuffer).height(2.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)))
                Box(Modifier.fillMaxWidth(animProgress).height(2.dp).background(MaterialTheme.colorScheme.primary))
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                CoverImage(cover, Modifier.size(44.dp), 10.dp, 18.dp)
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(track.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank artist shows a placeholder. With fill = false the artist can
                        // shrink and ellipsize, which keeps the time text beside it visible.
                        Text(track.artistText.ifBlank { "未知歌手" }, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, modifier = Modifier.weight(1f, fill = false))
                        Text(
                            " · ${formatDuration(position)} / ${formatDuration(duration)}",
                            maxLines = 1,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                // While buffering, a spinner replaces play/pause, so play/pause cannot be toggled
                // until buffering ends.
                if (buffering) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.size(10.dp))
                } else {
                    IconButton(onClick = { model.togglePlayPause() }) {
                        Icon(if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "播放/暂停", modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                }
                // Next stays available even while buffering.
                IconButton(onClick = { model.next() }) {
                    Icon(Icons.Rounded.SkipNext, "下一首")
                }
            }
        }
    }
}
