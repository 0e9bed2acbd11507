/*
 * Lays out a settings sub-page as a Box. The wallpaper is drawn first, and on top sits a column
 * with a back-and-title bar and a scrolling body that receives the caller's content in
 * ColumnScope. The pattern, backdrop and overlay arguments are passed only to AppWallpaper.
 */
package com.garberen.player.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garberen.player.ui.theme.AppWallpaper
import com.garberen.player.ui.theme.SkinPattern
import java.io.File

/** 设置里的二级页：铺一层 AppWallpaper，顶栏「返回 + 标题」，正文可滚动、块与块之间留 12dp。 */
@Composable
fun SubPage(
    title: String,
    onBack: () -> Unit,
    pattern: SkinPattern,
    appBackdrop: File?,
    overlayPattern: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // It comes first in the Box, so it draws behind the column.
        AppWallpaper(pattern, Modifier.fillMaxSize(), appBackdrop, overlayPattern)
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack, content = ComposableSingletonsSubPageKt.backIcon)
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            // fillMaxSize before verticalScroll gives the scroll area the height left under the
            // title bar. The padding comes after the scroll, so it applies inside the scrolled
            // content: the 24dp bottom gap scrolls with the last block instead of staying fixed on
            // screen.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}
