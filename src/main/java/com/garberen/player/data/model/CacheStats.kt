package com.garberen.player.data.model

/** Cache sizes in bytes plus cached entry counts. */
data class CacheStats(
    val audioBytes: Long = 0L,
    val imageBytes: Long = 0L,
    val lyricBytes: Long = 0L,
    val apiCount: Int = 0,
    val trackCount: Int = 0,
)
