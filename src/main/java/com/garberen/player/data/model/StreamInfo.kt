/*
 * Immutable holder pairing a stream URL with br and a kilobyte size.
 */
package com.garberen.player.data.model

data class StreamInfo(
    val url: String,
    val br: Int,
    val sizeKb: Long
)
