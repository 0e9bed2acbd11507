/*
 * Seeks to one lyric line's timeMs, clearing followPaused first so the flag is already false when
 * onSeek runs.
 */
package com.garberen.player.ui.screens

import androidx.compose.runtime.MutableState
import com.garberen.player.data.model.LyricLine

internal class LyricsLineSeekAction(
    private val onSeek: (Long) -> Unit,
    private val line: LyricLine,
    private val followPaused: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        followPaused.value = false
        onSeek(line.timeMs)
    }
}
