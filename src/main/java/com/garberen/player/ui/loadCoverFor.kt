/*
 * Loads a track's cover, publishing it only if that track is still current.
 */
package com.garberen.player.ui

import com.garberen.player.data.model.Track

internal suspend fun MainViewModel.loadCoverFor(track: Track) {
  val f = repo.loadCover(track)
  if (f != null && _current.value?.key == track.key) _cover.value = f
}
