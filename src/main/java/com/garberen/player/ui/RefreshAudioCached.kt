package com.garberen.player.ui

import com.garberen.player.data.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.refreshAudioCached(cur: Track) {
            val cached = withContext(Dispatchers.IO) { repo.isAudioCached(cur) }
            // Only apply the result if the track is still the current one
            if (_current.value?.key == cur.key) _audioCached.value = cached
            // Cleared whether or not the result was applied, including when the track changed
            // meanwhile.
            cacheChecking = false
        }
