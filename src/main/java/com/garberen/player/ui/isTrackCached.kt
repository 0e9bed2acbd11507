/*
 * Answers whether a track's audio is cached by asking the repository.
 */
package com.garberen.player.ui

import com.garberen.player.data.model.Track

internal suspend fun MainViewModel.isTrackCached(track: Track): Boolean = repo.isAudioCached(track)
