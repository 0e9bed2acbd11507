/*
 * Pins how ListeningStats.build turns per-day totals into a week, month or year chart. Each chart
 * has a total, the total of the equal-length period just before it, an active count, a peak and a
 * change percent, all taken relative to the fixed now. Offsets from now's day are turned into day
 * keys by day. The year test writes its keys as literal "yyyy-MM-dd" strings to hit month edges.
 */
package com.garberen.player.data

import com.garberen.player.data.db.DayTotal
import com.garberen.player.data.stats.ListeningStats
import com.garberen.player.data.stats.StatsRange
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ListeningStatsTest {
    /**
     * A fixed instant at noon, so adding whole days never crosses a day boundary.
     */
    private val now = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 15, 12, 0, 0) }.timeInMillis

    /**
     * Day key of now shifted by offset days; day(0) is now's day.
     */
    private fun day(offset: Int) =
        ListeningStats.dayKey(Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, offset) }.timeInMillis)

    private fun totals(vararg d: Pair<String, Long>) = d.map { DayTotal(it.first, it.second, 1) }

    @Test fun weekIsTodayAndSixDaysBackComparedWithTheSevenBefore() {
        // day(-6)..day(0) is the week (1,000 + 2,000 = 3,000); day(-13)..day(-7) is the previous
        // week (300 + 500 = 800); day(-14) falls outside both.
        val daily = totals(day(-14) to 9_999, day(-13) to 300, day(-7) to 500, day(-6) to 1_000, day(0) to 2_000)
        val s = ListeningStats.build(StatsRange.WEEK, daily, now = now)
        assertEquals(7, s.points.size)
        assertEquals(listOf(1_000L, 2_000L), listOf(s.points.first().ms, s.points.last().ms))
        assertEquals(Triple(3_000L, 800L, 2), Triple(s.totalMs, s.prevMs, s.activeCount))
        // The peak is day(0), the last of the seven points, index 6.
        assertEquals(6, s.peakIndex)
        // (3,000 − 800) / 800 × 100 = 275.
        assertEquals(275, s.changePercent)
        assertEquals(day(-6), ListeningStats.rangeStartDay(StatsRange.WEEK, now))
    }

    @Test fun monthIsThirtyDaysComparedWithTheThirtyBefore() {
        // day(-29)..day(0) is the month (400 + 100 = 500); day(-59)..day(-30) is the previous
        // month (100 + 200 = 300); day(-60) is in neither.
        val daily = totals(day(-60) to 9_999, day(-59) to 100, day(-30) to 200, day(-29) to 400, day(0) to 100)
        val s = ListeningStats.build(StatsRange.MONTH, daily, now = now)
        assertEquals(30, s.points.size)
        // The largest day, day(-29) with 400, is the first point, so peakIndex is 0.
        assertEquals(Triple(500L, 300L, 0), Triple(s.totalMs, s.prevMs, s.peakIndex))
        assertEquals(day(-29), ListeningStats.rangeStartDay(StatsRange.MONTH, now))
    }

    @Test fun yearRollsDaysIntoTwelveMonthsComparedWithTheTwelveBefore() {
        val daily = totals(
            "2022-03-31" to 9_999, "2022-04-01" to 50, "2023-03-31" to 70,
            "2023-04-01" to 100, "2024-03-01" to 200, "2024-03-15" to 300,
        )
        // Year points are calendar months from the first of the month eleven months back to now's
        // month. The last month sums its two days (200 + 300 = 500), the first holds 100, and the
        // total is 600. The previous twelve months hold 50 + 70 = 120. The day before that window
        // is left out, and only two months had any listening.
        val s = ListeningStats.build(StatsRange.YEAR, daily, now = now)
        assertEquals(12, s.points.size)
        assertEquals(listOf(100L, 500L), listOf(s.points.first().ms, s.points.last().ms))
        assertEquals(Triple(600L, 120L, 2), Triple(s.totalMs, s.prevMs, s.activeCount))
        assertEquals("2023-04-01", ListeningStats.rangeStartDay(StatsRange.YEAR, now))
    }

    @Test fun noListeningHasNoPeakAndNoChange() {
        // With no totals there is no peak (index -1, peak null) and no change percent, instead of
        // a division by a zero previous total.
        val s = ListeningStats.build(StatsRange.WEEK, emptyList(), now = now)
        assertEquals(-1, s.peakIndex)
        assertNull(s.peak)
        assertNull(s.changePercent)
    }
}
