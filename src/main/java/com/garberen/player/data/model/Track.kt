/*
 * Models a track and converts it to and from org.json objects; from() reads the same keys toJson()
 * writes and tolerates missing values or the literal string "null". The derived keys combine
 * source and id.
 */
package com.garberen.player.data.model

import org.json.JSONArray
import org.json.JSONObject

data class Track(
    val id: String,
    val name: String,
    val artists: List<String>,
    val album: String,
    val picId: String,
    val lyricId: String,
    val source: String
) {
    /**
     * For source "x" and id "7", key is "x:7" and cacheKey is "song_x_7".
     */
    val key: String get() = "$source:$id"
    val cacheKey: String get() = "song_${source}_$id"
    val artistText: String get() = artists.joinToString(" / ")

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("artist", JSONArray(artists))
        put("album", album)
        put("pic_id", picId)
        put("lyric_id", lyricId)
        put("source", source)
    }

    companion object {
        fun from(o: JSONObject, fallbackSource: String): Track {
            // Artist may be a JSON array with blank entries dropped, or a single non-blank string;
            // otherwise the list is empty.
            val arts = o.optJSONArray("artist")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
            } ?: o.optString("artist").takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
            val id = o.optString("id")
            // A blank or "null" lyric id falls back to the track id.
            val lid = o.optString("lyric_id").let { if (it.isBlank() || it == "null") id else it }
            return Track(
                id = id,
                name = o.optString("name"),
                artists = arts,
                album = o.optString("album").let { if (it == "null") "" else it },
                picId = o.optString("pic_id").let { if (it == "null") "" else it },
                lyricId = lid,
                source = o.optString("source").takeIf { it.isNotBlank() && it != "null" } ?: fallbackSource
            )
        }
    }
}
