/*
 * Lays out two controls for one track in a vertically centred Row. The play button's action and
 * the artist-opening action are kept across recompositions by remember.
 */
package com.garberen.player.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.garberen.player.data.model.GroupDetail
import com.garberen.player.data.model.Track
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.components.TrackMoreButton

// Trailing actions of a track row: play from this position and the more menu
internal class TrackRowContent(
  private val vm: MainViewModel,
  private val index: Int,
  private val track: Track,
  private val data: GroupDetail
) {
  @Composable
  operator fun invoke() {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Keyed on vm and index, so recomposition keeps the same onClick object until the row
      // position changes.
      IconButton(
        onClick = remember(vm, index) { PlayGroupFromAction(vm, index) },
        content = ComposableSingletonsGroupDetailScreen.playIcon
      )
      // The artist action uses only vm and data, so track is not among its remember keys.
      TrackMoreButton(
        vm,
        track,
        remember(vm, data) { OpenGroupArtistAction(vm, data) }
      )
    }
  }
}
