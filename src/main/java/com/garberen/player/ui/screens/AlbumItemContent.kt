/*
 * Renders one album card for the item at a given index in a lazy list, supplying its cover file
 * and a click action. Covers come first from the shared picCoversState map and otherwise from
 * vm.albumCover. Clicking opens that album as a group, using the source and name of the
 * surrounding GroupDetail.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.garberen.player.data.model.GroupDetail
import com.garberen.player.data.model.GroupType
import com.garberen.player.ui.MainViewModel
import java.io.File

internal class AlbumItemContent(
  private val items: List<AlbumGroup>,
  private val vm: MainViewModel,
  private val data: GroupDetail,
  private val picCoversState: State<Map<String, File?>>
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // items[index] throws if the index is outside the list, so the caller must pass a valid
    // lazy-list index.
    val group = items[index]
    // Covers are keyed by picture id, or by track id when the picture id is blank
    val cover = picCoversState.value[group.track.picId.ifBlank { group.track.id }]
      ?: vm.albumCover(group.track.picId.ifBlank { group.track.id })
    // The elvis fallback also runs when the map holds the key with a null File. The click lambda
    // is remembered on vm, group and data, so it is rebuilt only when one of these changes.
    AlbumCard(
      group,
      cover,
      remember(vm, group, data) { { vm.openGroup(GroupType.ALBUM, group.name, data.source, data.name) } }
    )
  }
}
