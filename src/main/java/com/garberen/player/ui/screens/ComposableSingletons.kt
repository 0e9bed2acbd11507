/*
 * Holds fixed pieces of Compose UI content as lambda values that screens pass into content slots
 * such as card bodies, button contents, labels and placeholders. Each value is created once when
 * the object initializes, so callers reuse the same lambda instance instead of building a new one
 * each time they run. The ColumnScope and RowScope receivers limit where each value can be placed,
 * while the unscoped lambdas fit any slot typed as a plain composable.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

object ComposableSingletons {
    /**
     * Needs a ColumnScope receiver, so it can only be passed where column content is expected, and
     * its 16.dp padding sits inside that container.
     */
    val noRecordsCardContent: @Composable ColumnScope.() -> Unit = { ->
        Text(
            text = "还没有记录。随便放一首，听满 30 秒就会记上。",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }

    /**
     * Each RowScope button content places an icon, a gap and a label in sequence within the row.
     * The icon's null contentDescription leaves the label text as the only thing accessibility
     * reads. All four clear buttons share a 16.dp icon and a 6.dp gap and differ only in their
     * label.
     */
    val clearPlayStatsButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text("清空累计数据")
    }

    val clearAudioCacheButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text("清空音频")
    }

    val clearImageAndLyricCacheButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text("清空封面歌词")
    }

    val clearSearchCacheButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.size(6.dp))
        Text("清空搜索与曲目信息缓存")
    }

    /**
     * These lambdas hold only a Text and need no receiver scope.
     */
    val syncUrlLabel: @Composable () -> Unit = { ->
        Text("服务端地址")
    }

    val syncUrlPlaceholder: @Composable () -> Unit = { ->
        Text("http://192.168.1.10:8080")
    }

    val loginNameLabel: @Composable () -> Unit = { ->
        Text("用户名（设备标识）")
    }

    val loginNameSupportingText: @Composable () -> Unit = { ->
        Text("默认手机型号 + 首次启动时间戳，只在本机生成一次")
    }

    val syncTokenLabel: @Composable () -> Unit = { ->
        Text("登录 token（自动填入）")
    }

    /**
     * ABOUT_TEXT is capped at 12 lines with an ellipsis, so long text cannot stretch the column
     * without bound.
     */
    val aboutCardContent: @Composable ColumnScope.() -> Unit = { ->
        Text(
            text = ABOUT_TEXT,
            modifier = Modifier.padding(14.dp),
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 12,
            overflow = TextOverflow.Ellipsis
        )
    }

    /**
     * Uses an 18.dp icon and an 8.dp gap, both larger than those on the delete buttons.
     */
    val shareApkButtonContent: @Composable RowScope.() -> Unit = { ->
        Icon(imageVector = Icons.Rounded.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(8.dp))
        Text("分享安装包")
    }
}
