package com.garberen.player.data.api

import com.garberen.player.data.model.LyricLine

/**
 * LRC 解析：[mm:ss.xx] 时间戳，一行可带多个时间戳；[ar:] 之类的标签行忽略。
 * Gives one line per time stamp (the lyrics list keys on timeMs), sorted by time; a translation
 * is attached to the line with the same time stamp.
 */
object LrcParser {

    private val STAMP = Regex("""^\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    fun parse(lyric: String, tlyric: String?): List<LyricLine> {
        val lines = timed(lyric)
        if (lines.isEmpty()) return emptyList()
        val translations = if (tlyric.isNullOrBlank()) emptyMap() else timed(tlyric)
        return lines.entries.sortedBy { it.key }.map { (time, text) ->
            LyricLine(time, text, translations[time])
        }
    }

    /** time -> text; the first non-blank text at a time stamp wins, blank lines are dropped. */
    private fun timed(text: String): Map<Long, String> {
        val out = HashMap<Long, String>()
        text.lineSequence().forEach { raw ->
            var rest = raw.trim()
            val times = ArrayList<Long>()
            while (true) {
                val m = STAMP.find(rest) ?: break
                val (min, sec, frac) = m.destructured
                val ms = when (frac.length) {
                    0 -> 0L
                    1 -> frac.toLong() * 100
                    2 -> frac.toLong() * 10
                    else -> frac.toLong()
                }
                times += min.toLong() * 60_000 + sec.toLong() * 1_000 + ms
                rest = rest.substring(m.value.length)
            }
            val body = rest.trim()
            if (body.isEmpty()) return@forEach
            times.forEach { t -> out.putIfAbsent(t, body) }
        }
        return out
    }
}
