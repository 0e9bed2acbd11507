/*
 * Checks LrcParser.parse: timed lines come out sorted by time, tags and untimed text are dropped,
 * and a translation is attached only to an original line with the same timestamp.
 */
package com.garberen.player.data

import com.garberen.player.data.api.LrcParser
import com.garberen.player.data.model.LyricLine
import org.junit.Assert.assertEquals
import org.junit.Test

class LrcParserTest {
    @Test fun linesAreSortedWithOneLinePerStampAndTagsSkipped() {
        // Worked cases: "[00:01.2]" gives 1,200 ms and "[00:03]" gives 3,000 ms. The line with two
        // stamps appears at both times, and the repeated 10.5 s stamp keeps the first text,
        // "second". The stamp with no text yields no line.
        val lrc = """
            [ar:Someone]
            [ti:Title]
            [00:10.50]second
            [00:01.2][01:00.000]chorus
            [00:10.500]same stamp again
            [00:20.00]
            [00:03]third
        """.trimIndent()
        assertEquals(
            listOf(1_200L to "chorus", 3_000L to "third", 10_500L to "second", 60_000L to "chorus"),
            LrcParser.parse(lrc, null).map { it.timeMs to it.text },
        )
    }

    @Test fun translationsAttachToTheLineWithTheSameStamp() {
        // The 2 s translation matches "world" although it is written with three fraction digits;
        // the 9 s translation has no original line and is dropped.
        val lines = LrcParser.parse("[00:01.00]hello\n[00:02.00]world\n", "[by:x]\n[00:02.000]世界\n[00:09.00]孤儿\n")
        assertEquals(listOf(LyricLine(1_000, "hello", null), LyricLine(2_000, "world", "世界")), lines)
    }

    @Test fun blankInputGivesNoLines() {
        assertEquals(emptyList<LyricLine>(), LrcParser.parse("", null))
        assertEquals(emptyList<LyricLine>(), LrcParser.parse("  \n", "[00:01.00]x"))
        // A blank original gives no lines even with a translation, and untimed text alone gives
        // none either.
        assertEquals(emptyList<LyricLine>(), LrcParser.parse("[ar:x]\nplain text", ""))
    }
}
