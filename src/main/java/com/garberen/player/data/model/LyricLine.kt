/*
 * One lyric line, starting at timeMs milliseconds, with optional translated text.
 */
package com.garberen.player.data.model

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String? = null,
)
