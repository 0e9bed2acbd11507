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
import androidx.compose.runtime.internal.composableLambdaInstance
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
internal object `ComposableSingletons$SearchScreenKt` {
  /**
   * The first argument is the group key and matches the number in the property name, where a
   * leading underscore stands for a minus sign. False marks the lambda as not tracked for
   * recomposition.
   */
  internal val `lambda$_2025195582`: @Composable () -> Unit =
      composableLambdaInstance(
          -2025195582,
          false,
      ) @Composable {
        // contentDescription is the text accessibility services announce for the icon, so it must
        // stay a readable label.
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = "搜索",
        )
      } as @Composable () -> Unit

  internal val `lambda$390436446`: @Composable () -> Unit =
      composableLambdaInstance(
          390436446,
          false,
      ) @Composable {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "清空",
        )
      } as @Composable () -> Unit

  internal val `lambda$_883934372`: @Composable () -> Unit =
      composableLambdaInstance(
          -883934372,
          false,
      ) @Composable {
        Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = "播放",
            tint = MaterialTheme.colorScheme.primary,)
      } as @Composable () -> Unit

  internal val `lambda$_366449566`: @Composable () -> Unit =
      composableLambdaInstance(
          -366449566,
          false,
      ) @Composable {
        Icon(imageVector = Icons.Rounded.MoreVert, contentDescription = "更多",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,)
      } as @Composable () -> Unit

  internal val `lambda$_805593959`: @Composable () -> Unit =
      composableLambdaInstance(
          -805593959,
          false,
      ) @Composable {
        MenuLabel(text = "下一首播放")
      } as @Composable () -> Unit

  internal val `lambda$1031523970`: @Composable () -> Unit =
      composableLambdaInstance(
          1031523970,
          false,
      ) @Composable {
        MenuLabel(text = "加入到歌单")
      } as @Composable () -> Unit

  /**
   * This gives 96 dp of blank space as a list item. The identical spacer at the other
   * LazyItemScope entry has its own key, so the two stay separate instances.
   */
  internal val `lambda$101147941`: @Composable LazyItemScope.() -> Unit =
      composableLambdaInstance(
          101147941,
          false,
      ) @Composable { _: LazyItemScope ->
        Spacer(modifier = Modifier.height(96.dp))
      } as @Composable LazyItemScope.() -> Unit

  internal val `lambda$_360283450`: @Composable () -> Unit =
      composableLambdaInstance(
          -360283450,
          false,
      ) @Composable {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "换一批",
        )
      } as @Composable () -> Unit

  /**
   * The 48 dp top padding moves the empty-list hint down from the top of the list.
   */
  internal val `lambda$_406832993`: @Composable LazyItemScope.() -> Unit =
      composableLambdaInstance(
          -406832993,
          false,
      ) @Composable { _: LazyItemScope ->
        EmptyHint(
            text = "先听几首、收藏几首，这里就会按你的喜好推荐",
            modifier = Modifier.padding(top = 48.dp),
        )
      } as @Composable LazyItemScope.() -> Unit

  internal val `lambda$1563014554`: @Composable () -> Unit =
      composableLambdaInstance(
          1563014554,
          false,
      ) @Composable {
        Text(text = "全部")
      } as @Composable () -> Unit

  /**
   * The RowScope receiver means this runs inside a container that supplies a row scope, such as a
   * button's content slot.
   */
  internal val `lambda$1591898764`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          1591898764,
          false,
      ) @Composable { _: RowScope ->
        Text(text = "加载更多")
      } as @Composable RowScope.() -> Unit

  internal val `lambda$2023831163`: @Composable LazyItemScope.() -> Unit =
      composableLambdaInstance(
          2023831163,
          false,
      ) @Composable { _: LazyItemScope ->
        Spacer(modifier = Modifier.height(96.dp))
      } as @Composable LazyItemScope.() -> Unit

  /**
   * This is a list row showing a loading message with a small spinner after it.
   */
  internal val `lambda$_869365570`: @Composable LazyItemScope.() -> Unit =
      composableLambdaInstance(
          -869365570,
          false,
      ) @Composable { _: LazyItemScope ->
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
      } as @Composable LazyItemScope.() -> Unit

  internal val `lambda$_2936541`: @Composable () -> Unit =
      composableLambdaInstance(
          -2936541,
          false,
      ) @Composable {
        // This fully qualified name resolves to the same material3 Text as the import.
        androidx.compose.material3.Text(text = "搜索歌曲 / 歌手 / 专辑")
      } as @Composable () -> Unit
}
