/*
 * Keeps finished party sessions as one JSON array string in a preference. load parses it leniently
 * and skips malformed entries. append reloads that list, adds the new record at the end, trims
 * from the front and rewrites the whole array, so records are stored oldest first.
 */
package com.garberen.player.data.party

import com.garberen.player.data.prefs.AppPrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persisted history of finished party sessions, stored as JSON in [AppPrefs].
 * Only the most recent [KEEP] sessions are kept.
 */
class PartyHistory(private val prefs: AppPrefs) {

    /**
     * A null preference returns an empty list straight away, and any parse failure, such as a
     * string that is not a JSON array, also gives an empty list instead of throwing.
     */
    fun load(): List<PartyRecord> = runCatching {
        val arr = JSONArray(prefs.partySessions ?: return emptyList())
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Sessions without a positive start or end time are skipped.
            val start = o.optLong("startAt", 0L).takeIf { it > 0 } ?: return@mapNotNull null
            val end = o.optLong("endAt", 0L).takeIf { it > 0 } ?: return@mapNotNull null
            val songs = o.optJSONArray("songs")?.let { sa ->
                (0 until sa.length()).mapNotNull { j ->
                    val so = sa.optJSONObject(j) ?: return@mapNotNull null
                    // Songs with a blank or missing title are dropped, while other missing fields
                    // fall back to an empty string or 0.
                    val title = so.optString("title").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    PartySong(title, so.optString("artist"), so.optInt("count", 0), so.optLong("ms", 0L))
                }
            } ?: emptyList()
            PartyRecord(start, end, o.optLong("activeMs", 0L), o.optString("partner"), o.optString("room"), songs)
        }
    }.getOrDefault(emptyList())

    fun append(record: PartyRecord) {
        val all = load().toMutableList()
        all += record
        // Removes from the front, so with 60 records stored, appending a 61st drops the oldest.
        while (all.size > KEEP) all.removeAt(0)
        save(all)
    }

    fun clear() { prefs.partySessions = null }

    private fun save(list: List<PartyRecord>) {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(JSONObject().apply {
                put("startAt", r.startAt); put("endAt", r.endAt); put("activeMs", r.activeMs)
                // These keys must match the ones read in load, where roomCode is stored under
                // room.
                put("partner", r.partner); put("room", r.roomCode)
                put("songs", JSONArray().apply {
                    r.songs.forEach { s ->
                        put(JSONObject().apply {
                            put("title", s.title); put("artist", s.artist)
                            put("count", s.count); put("ms", s.durationMs)
                        })
                    }
                })
            })
        }
        // Overwrites the whole stored string, so entries that load skipped are gone after the next
        // append.
        prefs.partySessions = arr.toString()
    }

    private companion object { const val KEEP = 60 }
}
