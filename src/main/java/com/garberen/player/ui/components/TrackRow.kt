/*
 * Builds the standard song row and the header used at the top of song menus. Both use
 * artistAlbumLine for their second text line. TrackRow keeps no state of its own. It lays out the
 * number and title block, and callers fill the optional cover, trailing and menu slots, which
 * appear in that order around the text.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garberen.player.data.model.Track

/**
 * 一行歌曲：序号（index 从 0 起，显示 index + 1）、可选封面、歌名和「歌手 · 专辑」，
 * 末尾依次是 trailing 和 menu。正在播放的那行用主色标出。点按 onClick，长按 onLongClick。
 */
@Composable
fun TrackRow(
    track: Track,
    index: Int,
    isPlaying: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    menu: (@Composable () -> Unit)? = null,
    cover: (@Composable () -> Unit)? = null,
) {
    val accent = MaterialTheme.colorScheme.primary
    // The caller's modifier comes first, so any size or padding it sets wraps the click area. When
    // onLongClick is null, combinedClickable handles only taps.
    Row(
        modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(start = 12.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum width lets short numbers such as 1 and 12 line up their titles. A number
        // wider than 28dp widens only its own row.
        Text(
            "${index + 1}",
            modifier = Modifier.widthIn(min = 28.dp),
            color = if (isPlaying) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // The 10dp spacer is added only along with a cover, so rows without a cover keep the text
        // right next to the number.
        if (cover != null) {
            cover()
            Spacer(Modifier.size(10.dp))
        }
        // weight(1f) gives the text column whatever space trailing and menu leave. Long titles are
        // ellipsized instead of pushing those slots off the row.
        Column(Modifier.weight(1f)) {
            Text(
                track.name,
                color = if (isPlaying) accent else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (isPlaying) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                artistAlbumLine(track),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // trailing runs with the row's RowScope, so it can use weight or align. menu is called
        // without a scope.
        trailing?.invoke(this)
        menu?.invoke()
    }
}

/** 歌曲菜单顶部：歌名 + 「歌手 · 专辑」。 */
@Composable
fun TrackMenuHeader(track: Track) {
    // The 260dp cap stops a long title from widening the whole dropdown. Text past that width is
    // cut with an ellipsis.
    Column(Modifier.widthIn(max = 260.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(track.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
        Text(
            artistAlbumLine(track),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 「歌手 · 专辑」，没有专辑就只有歌手。 */
private fun artistAlbumLine(track: Track): String =
    listOf(track.artistText.ifBlank { "未知歌手" }, track.album).filter { it.isNotBlank() }.joinToString(" · ")
