/*
 * Shows the settings tab. The main list has one entry per SettingsPage plus the sync account
 * fields. Choosing an entry stores it in a local page state, and the tab then swaps in that page;
 * back sets the state to null again. The party page draws its own frame, while every other page is
 * wrapped in SubPage and titled by titleOf. An open-party request coming from the view model jumps
 * straight to the party page. PanelCard, StatLine and SectionTitle give all the pages the same
 * card and row layout.
 */
package com.garberen.player.ui.screens

import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garberen.player.BuildConfig
import com.garberen.player.data.stats.StatsRange
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.ChangeColor
import com.garberen.player.ui.components.ListeningLineChart
import com.garberen.player.ui.components.SubPage
import com.garberen.player.ui.components.changeText
import com.garberen.player.ui.components.formatListeningTime
import com.garberen.player.ui.theme.PatternSwatch
import com.garberen.player.ui.theme.PlayStyle
import com.garberen.player.ui.theme.Skin
import com.garberen.player.ui.theme.SkinPattern

/**
 * 设置页：六个子页的入口 + 同步账号三项。一起听（PartyScreen）也可由 requestOpenParty 直接打开。
 */
@Composable
fun SettingsScreen(vm: MainViewModel) {
    // page uses remember, not rememberSaveable, so recreating the activity returns the tab to the
    // list.
    var page by remember { mutableStateOf<SettingsPage?>(null) }
    val openParty by vm.openPartyRequest.collectAsStateWithLifecycle()
    // The effect restarts whenever openParty changes. When it is true, the effect sets the page
    // first and then calls consumeOpenPartyRequest, so each request is acted on once.
    LaunchedEffect(openParty) {
        if (openParty) {
            page = SettingsPage.PARTY
            vm.consumeOpenPartyRequest()
        }
    }
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val appBackdrop by vm.appBackdrop.collectAsStateWithLifecycle()
    val overlayPattern by vm.overlayPattern.collectAsStateWithLifecycle()
    // One back lambda is shared by the party page and every SubPage, and all of them return to the
    // list.
    val back = { page = null }

    // Binding page to p gives a stable value to branch on; page itself is a delegated var that can
    // change between reads.
    when (val p = page) {
        null -> SettingsList(vm) { page = it }
        SettingsPage.PARTY -> PartyScreen(vm, back)
        else -> SubPage(titleOf(p), back, pattern, appBackdrop, overlayPattern) {
            when (p) {
                SettingsPage.PERSONALIZE -> PersonalizeOptions(vm)
                SettingsPage.STATS -> StatsPage(vm)
                SettingsPage.TOTAL -> TotalPage(vm)
                SettingsPage.CACHE -> CachePage(vm)
                else -> AboutPage(vm)
            }
        }
    }
}

/**
 * This when has no else and is used as a value, so it must cover every SettingsPage entry. PARTY
 * has a title here because the main list shows it, even though its page does not use SubPage.
 */
private fun titleOf(page: SettingsPage): String = when (page) {
    SettingsPage.PARTY -> "一起听"
    SettingsPage.PERSONALIZE -> "个性化"
    SettingsPage.STATS -> "统计"
    SettingsPage.TOTAL -> "累计"
    SettingsPage.CACHE -> "缓存"
    SettingsPage.ABOUT -> "关于"
}

/**
 * Draws the main settings list: one card of page entries and one card of sync fields, inside a
 * scrolling column.
 */
@Composable
private fun SettingsList(vm: MainViewModel, onOpen: (SettingsPage) -> Unit) {
    val syncUrl by vm.syncUrl.collectAsStateWithLifecycle()
    val loginName by vm.loginName.collectAsStateWithLifecycle()
    val syncToken by vm.syncToken.collectAsStateWithLifecycle()
    val syncStatus by vm.syncStatus.collectAsStateWithLifecycle()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PanelCard {
            // Entries appear in the enum's declared order. A divider goes in front of each row
            // except the first, so dividers only sit between rows.
            SettingsPage.entries.forEachIndexed { i, p ->
                if (i > 0) HorizontalDivider()
                Row(
                    Modifier.fillMaxWidth().clickable { onOpen(p) }.padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(titleOf(p), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Each onValueChange setter is remembered per vm, so recomposition reuses the same
        // instance instead of creating a new lambda on every keystroke.
        PanelCard {
            OutlinedTextField(
                value = syncUrl,
                onValueChange = remember(vm) { SyncUrlSetter(vm) },
                label = ComposableSingletons.syncUrlLabel,
                placeholder = ComposableSingletons.syncUrlPlaceholder,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = loginName,
                onValueChange = remember(vm) { LoginNameSetter(vm) },
                label = ComposableSingletons.loginNameLabel,
                supportingText = ComposableSingletons.loginNameSupportingText,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = syncToken,
                onValueChange = remember(vm) { SyncTokenSetter(vm) },
                label = ComposableSingletons.syncTokenLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The status text is shown only while syncStatus is non-null.
            syncStatus?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** 皮肤、播放样式、背景图案、图案叠加、App 背景图和播放页背景图；设置页和播放页的换肤面板共用。 */
@Composable
internal fun PersonalizeOptions(vm: MainViewModel) {
    // These reads make the panel recompose whenever any of these settings changes, both here and
    // in the player's skin panel.
    val skin by vm.skin.collectAsStateWithLifecycle()
    val playStyle by vm.playStyle.collectAsStateWithLifecycle()
    val pattern by vm.pattern.collectAsStateWithLifecycle()
    val overlayPattern by vm.overlayPattern.collectAsStateWithLifecycle()
    val appBackdrop by vm.appBackdrop.collectAsStateWithLifecycle()
    val backdrop by vm.backdrop.collectAsStateWithLifecycle()
    // GetContent returns null when the user cancels the picker; the let skips that case, so the
    // current backdrop stays unchanged.
    val pickApp = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { vm.setAppBackdrop(it) } }
    val pickPlayer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? -> uri?.let { vm.setBackdrop(it) } }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle("皮肤")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Skin.ALL.forEach { s ->
                Column(Modifier.clickable { vm.setSkin(s) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Skins are matched by id. The selected swatch gets a 3dp border, and the
                    // others get a 0dp border, which draws none.
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(s.swatch)
                            .border(if (s.id == skin.id) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape),
                    )
                    Text(s.label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        SectionTitle("播放样式")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PlayStyle.ALL.forEach { s ->
                FilterChip(selected = s == playStyle, onClick = { vm.setPlayStyle(s) }, label = { Text(s.label) })
            }
        }
        // The hint under the chips always follows the currently selected play style.
        Text(playStyle.hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        SectionTitle("背景图案")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SkinPattern.ALL.forEach { p ->
                Column(Modifier.clickable { vm.setPattern(p) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Patterns are compared by equality. The selected one gets a 3dp primary
                    // border, and the others a 1dp outline border.
                    PatternSwatch(
                        p,
                        Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
                            .border(if (p == pattern) 3.dp else 1.dp, if (p == pattern) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp)),
                    )
                    Text(p.label, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("背景图上也叠图案", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Switch(checked = overlayPattern, onCheckedChange = { vm.setOverlayPattern(it) })
        }
        // The set flag is true when a backdrop exists, and only then does the remove button
        // appear. The pickers are filtered to image MIME types.
        ImageRow("App 背景图", appBackdrop != null, { pickApp.launch("image/*") }, { vm.removeAppBackdrop() })
        ImageRow("播放页背景图", backdrop != null, { pickPlayer.launch("image/*") }, { vm.removeBackdrop() })
    }
}

/**
 * One image setting row: the label fills the free width, "选图片" is always shown, and "移除" appears
 * only when set is true.
 */
@Composable
private fun ImageRow(label: String, set: Boolean, onPick: () -> Unit, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onPick) { Text("选图片") }
        if (set) TextButton(onClick = onRemove) { Text("移除") }
    }
}

/**
 * Draws the stats page: range chips stay at the top, and the figures below follow the selected
 * range.
 */
@Composable
private fun StatsPage(vm: MainViewModel) {
    val range by vm.statsRange.collectAsStateWithLifecycle()
    val stats by vm.rangeStats.collectAsStateWithLifecycle()
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        StatsRange.entries.forEach { r ->
            FilterChip(selected = r == range, onClick = { vm.setStatsRange(r) }, label = { Text(r.label) })
        }
    }
    val s = stats
    // While rangeStats is null, only the range chips and a spinner are shown. The early return
    // skips both cards.
    if (s == null) {
        CircularProgressIndicator()
        return
    }
    PanelCard {
        Text(s.title, style = MaterialTheme.typography.titleSmall)
        if (s.subtitle.isNotBlank()) Text(s.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(formatListeningTime(s.totalMs), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
        // changePercent feeds both the text and its color, so the two always agree.
        Text(changeText(s.changePercent), color = ChangeColor(s.changePercent), style = MaterialTheme.typography.labelMedium)
        Text("${s.totalPlays} 次 · 活跃 ${s.activeCount} ${s.unit}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        ListeningLineChart(s.points, Modifier.padding(top = 8.dp))
    }
    if (s.top.isNotEmpty()) {
        PanelCard {
            // Ranks start at 1. Artist strings have their slashes spaced out, so "A/B" becomes "A
            // / B".
            s.top.forEachIndexed { i, t ->
                StatLine("${i + 1}. ${t.name}", t.artists.replace("/", " / "), "${formatListeningTime(t.ms)} · ${t.plays} 次")
            }
        }
    }
}

/**
 * Draws the all-time totals page: a summary card, the top and recent lists, and a clear button.
 */
@Composable
private fun TotalPage(vm: MainViewModel) {
    val totalPlays by vm.totalPlays.collectAsStateWithLifecycle()
    val totalMs by vm.totalPlayedMs.collectAsStateWithLifecycle()
    val top by vm.topPlayed.collectAsStateWithLifecycle()
    val recent by vm.recentPlayed.collectAsStateWithLifecycle()
    PanelCard {
        Text("$totalPlays 次", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
        Text(formatListeningTime(totalMs), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
    // The no-records card appears only when plays, top and recent are all empty. If any one of
    // them has data, the lists are drawn instead.
    if (totalPlays == 0 && top.isEmpty() && recent.isEmpty()) {
        Card(Modifier.fillMaxWidth(), content = ComposableSingletons.noRecordsCardContent)
    } else {
        // Each list gets its own title and card, and a list that is empty is skipped completely.
        listOf("最常听" to top, "最近听过" to recent).forEach { (title, list) ->
            if (list.isNotEmpty()) {
                SectionTitle(title)
                PanelCard {
                    list.forEach { st -> StatLine(st.name, st.artists.replace("/", " / "), "${st.playCount} 次 · ${formatListeningTime(st.totalMs)}") }
                }
            }
        }
    }
    // The clear button is always shown, even when there is nothing to clear.
    OutlinedButton(onClick = { vm.clearPlayStats() }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.clearPlayStatsButtonContent)
}

@Composable
private fun CachePage(vm: MainViewModel) {
    // cacheStats starts out however the view model provides it. While it is null, only the three
    // clear buttons appear.
    val stats by vm.cacheStats.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // LaunchedEffect(Unit) runs once each time this page enters composition and asks for fresh
    // sizes.
    LaunchedEffect(Unit) { vm.refreshCacheStats() }
    stats?.let { c ->
        PanelCard {
            // formatShortFileSize turns raw byte counts into short, locale-aware size text. The
            // two count rows use "条" instead.
            StatLine("音频", "", Formatter.formatShortFileSize(context, c.audioBytes))
            StatLine("封面", "", Formatter.formatShortFileSize(context, c.imageBytes))
            StatLine("歌词", "", Formatter.formatShortFileSize(context, c.lyricBytes))
            StatLine("搜索缓存", "", "${c.apiCount} 条")
            StatLine("曲目信息", "", "${c.trackCount} 条")
        }
    }
    OutlinedButton(onClick = { vm.clearAudioCache() }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.clearAudioCacheButtonContent)
    OutlinedButton(onClick = { vm.clearImageAndLyricCache() }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.clearImageAndLyricCacheButtonContent)
    OutlinedButton(onClick = { vm.clearSearchCache() }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.clearSearchCacheButtonContent)
}

@Composable
private fun AboutPage(vm: MainViewModel) {
    val context = LocalContext.current
    // The version text comes from the build configuration, not from anything stored at runtime.
    Text("版本 ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleSmall)
    Card(Modifier.fillMaxWidth(), content = ComposableSingletons.aboutCardContent)
    // shareApk is given the composition's context, since it needs a context to act.
    Button(onClick = { vm.shareApk(context) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.shareApkButtonContent)
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/** 一行数据：左边主次两行文字，右边数值。 */
@Composable
private fun StatLine(title: String, sub: String, value: String) {
    // The value column has no weight, so it keeps its natural width, and the text column takes the
    // rest and ellipsizes first.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // A blank sub, as the cache page passes, leaves a single line instead of an empty
            // second row.
            if (sub.isNotBlank()) {
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
            }
        }
        Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun PanelCard(content: @Composable () -> Unit) {
    // surfaceVariant at 0.9 alpha lets a backdrop show faintly through every panel. The column
    // inside gives all children 14dp padding and 6dp spacing.
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f))) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
    }
}
