/*
 * Small shared pieces for list screens: a millisecond-to-clock formatter, a muted centred hint
 * text, and the text style used for dropdown menu items.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** 毫秒 → 「m:ss」，如 83_000 → "1:23"；负数按 0。 */
fun formatDuration(ms: Long): String {
    // Integer division drops the sub-second part, so 59_999 ms gives 59 s and shows "0:59", not
    // "1:00". Minutes are not wrapped into hours, so 3_600_000 ms shows "60:00".
    val total = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(total / 60, total % 60)
}

/** 列表为空时的居中提示，可多行。 */
@Composable
fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
}

/** 下拉菜单项的文字。 */
@Composable
fun MenuLabel(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}
