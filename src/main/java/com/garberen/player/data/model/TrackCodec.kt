/*
 * Serializes track lists to a JSON array string and parses them back through Track.from.
 */
package com.garberen.player.data.model

import org.json.JSONArray

object TrackCodec {
    fun encode(list: List<Track>): String {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        return arr.toString()
    }

    /**
     * Any parse failure yields an empty list, and entries that are not objects are skipped.
     */
    fun decode(text: String, fallbackSource: String): List<Track> = runCatching {
        val arr = JSONArray(text)
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Track.from(it, fallbackSource) }
        }
    }.getOrDefault(emptyList())
}
