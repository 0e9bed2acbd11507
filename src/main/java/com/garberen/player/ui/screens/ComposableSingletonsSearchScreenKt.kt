/*
 * Holds fixed pieces of search-screen UI (icons, menu labels, texts, spacers and a loading row) as
 * Compose lambdas stored in one object, so each lambda is created once and the same instance is
 * passed on every recomposition. The receiver type of each lambda shows where it fits: plain ones
 * fill icon, label or text slots, LazyItemScope ones are emitted as lazy list items, and the
 * RowScope one is button content. None takes parameters, so text or state that varies cannot come
 * from here.
 */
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
 * The suppressions silence lint warnings about function naming, bare numeric literals such as the
 * dp sizes, and unused properties.
 */
@Suppress("FunctionName", "MagicNumber", "UnusedPrivateProperty")
internal object ComposableSingletonsSearchScreenKt {
  /**
   * Each icon sets a fixed contentDescription, so screen readers announce it.
   */
  internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Search,
        contentDescription = "搜索",
    )
  }

  internal val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = "清空",
    )
  }

  /**
   * The tint is read from MaterialTheme when the lambda composes, so the shared instance still
   * follows theme changes.
   */
  internal val playIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "播放",
        tint = MaterialTheme.colorScheme.primary,)
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "更多",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,)
  }

  internal val playNextMenuLabel: @Composable () -> Unit = {
    MenuLabel(text = "下一首播放")
  }

  internal val addToPlaylistMenuLabel: @Composable () -> Unit = {
    MenuLabel(text = "加入到歌单")
  }

  /**
   * This gives 96 dp of blank space as a list item. The identical
   * resultsBottomSpacer below is its own property, so the two stay separate instances.
   */
  internal val homeFeedBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(96.dp))
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Refresh,
        contentDescription = "换一批",
    )
  }

  /**
   * The 48 dp top padding sets the hint apart from whatever sits above it in the list.
   */
  internal val emptyFeedHint: @Composable LazyItemScope.() -> Unit = {
    EmptyHint(
        text = "先听几首、收藏几首，这里就会按你的喜好推荐",
        modifier = Modifier.padding(top = 48.dp),
    )
  }

  internal val allText: @Composable () -> Unit = {
    Text(text = "全部")
  }

  /**
   * The RowScope receiver matches button content slots, whose children are laid out in a Row.
   */
  internal val loadMoreButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "加载更多")
  }

  /**
   * It gives the same 96 dp of blank space at the end of the results list.
   */
  internal val resultsBottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(96.dp))
  }

  /**
   * The row fills the list width with 16 dp side and 14 dp vertical padding, and centers its label
   * and spinner vertically.
   */
  internal val findingSimilarSongsItem: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

      Text(
          text = "正在找同类型的新歌…",
          style = MaterialTheme.typography.titleSmall,
      )
      // The 10 dp gap keeps the spinner from touching the end of the label.
      Spacer(modifier = Modifier.width(10.dp))
      // No progress value is passed, so the 16 dp spinner runs indeterminately for as long as this
      // item stays in the list.
      CircularProgressIndicator(
          modifier = Modifier.size(16.dp),
          strokeWidth = 2.dp,
      )
    }
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text(text = "搜索歌曲 / 歌手 / 专辑")
  }
}
