/*
 * Forwards a track to the repository's dropPartialAudio and returns nothing.
 */
package com.garberen.player.ui

import com.garberen.player.data.model.Track

internal suspend fun MainViewModel.dropPartialAudio(track: Track) { repo.dropPartialAudio(track) }
