package com.garberen.player.data.party

/**
 * Aggregated party statistics. [buckets] holds one value per time-of-day
 * label in [BUCKET_LABELS], in the same order: 清晨 / 白天 / 傍晚 / 夜里 / 深夜.
 */
data class PartySummary(
        val sessions: Int = 0,
        val totalMs: Long = 0,
        val usualHour: Int? = null,
        val latestText: String? = null,
        val uniqueSongs: Int = 0,
        val playCount: Int = 0,
        val topSong: PartySong? = null,
        val firstSong: PartySong? = null,
        val firstAt: Long = 0,
        val lastAt: Long = 0,
        val longestMs: Long = 0,
        /** Display text for when the longest party ended. */
        val longestEndText: String? = null,
        val pastMidnight: Int = 0,
        val buckets: List<Int> = List(BUCKET_LABELS.size) { 0 },
        val streakDays: Int = 0,
        val moods: List<PartyMood> = emptyList(),
        val genres: List<PartyGenre> = emptyList(),
        val genreLine: String = "",
        val artists: List<PartyArtist> = emptyList(),
        val topSongs: List<PartySong> = emptyList(),
        val recent: List<PartySessionBrief> = emptyList(),
) {
    companion object {
        /**
         * The size of this list sets the length of the default buckets, and index i of buckets
         * belongs to label i. Reordering, adding or removing a label changes what each bucket
         * position means.
         */
        val BUCKET_LABELS = listOf("清晨", "白天", "傍晚", "夜里", "深夜")
    }
}
