package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garberen.player.ui.components.EmptyHint
import com.garberen.player.ui.components.MenuLabel

/**
 * Each property holds one composable lambda built once and reused, so every call site gets the
 * same instance on each recomposition. None of the bodies read outside state, which is what lets
 * one instance be shared.
 */
@Suppress("ObjectPropertyName", "FunctionName", "MagicNumber", "UnusedPrivateProperty", "UNCHECKED_CAST")
internal object ComposableSingletonsSearchScreenKt {
  /**
   * The number in each property name was the lambda's group key, where a leading underscore stands
   * for a minus sign; the lambdas are plain values like those of the other singleton objects.
   */
  internal val `lambda$_2025195582`: @Composable () -> Unit = {
    // contentDescription is the text accessibility services announce for the icon, so it must
    // stay a readable label.
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = "搜索",
    )
  }

  internal val `lambda$390436446`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "清空",
    )
  }

  internal val `lambda$_883934372`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "播放",
        tint = MaterialTheme.colorScheme.primary,)
  }

  internal val `lambda$_366449566`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "更多",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,)
  }

  internal val `lambda$_805593959`: @Composable () -> Unit = {
    MenuLabel(text = "下一首播放")
  }

  internal val `lambda$1031523970`: @Composable () -> Unit = {
    MenuLabel(text = "加入到歌单")
  }

  /**
   * This gives 96 dp of blank space as a list item. The identical spacer at the other
   * LazyItemScope entry has its own key, so the two stay separate instances.
   */
  internal val `lambda$101147941`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(96.dp))
  }

  internal val `lambda$_360283450`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = "换一批",
    )
  }

  /**
   * The 48 dp top padding moves the empty-list hint down from the top of the list.
   */
  internal val `lambda$_406832993`: @Composable LazyItemScope.() -> Unit = {
    EmptyHint(
        text = "先听几首、收藏几首，这里就会按你的喜好推荐",
        modifier = Modifier.padding(top = 48.dp),
    )
  }

  internal val `lambda$1563014554`: @Composable () -> Unit = {
    Text(text = "全部")
  }

  /**
   * The RowScope receiver means this runs inside a container that supplies a row scope, such as a
   * button's content slot.
   */
  internal val `lambda$1591898764`: @Composable RowScope.() -> Unit = {
    Text(text = "加载更多")
  }

  internal val `lambda$2023831163`: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(96.dp))
  }

  /**
   * This is a list row showing a loading message with a small spinner after it.
   */
  internal val `lambda$_869365570`: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

      Text(
          text = "正在找同类型的新歌…",
          style = MaterialTheme.typography.titleSmall,
      )
      Spacer(modifier = Modifier.width(10.dp))
      CircularProgressIndicator(
          modifier = Modifier.size(16.dp),
          strokeWidth = 2.dp,
      )
    }
  }

  internal val `lambda$_2936541`: @Composable () -> Unit = {
    // This fully qualified name resolves to the same material3 Text as the import.
    androidx.compose.material3.Text(text = "搜索歌曲 / 歌手 / 专辑")
  }
}
