/*
 * Builds week, month and year listening summaries from per-day totals keyed by local YYYY-MM-DD
 * strings. rangeStartDay gives the first day of the current window, while build also sums the
 * equally long window before it into prevMs, so daily should cover both spans. Otherwise prevMs
 * counts only the days present. build fills every slot, using zero where no entry exists, then
 * assemble derives totals, active slots and the peak index. All dates use the default Calendar
 * time zone.
 */
package com.garberen.player.data.stats

import com.garberen.player.data.db.DayTotal
import com.garberen.player.data.db.PeriodTrack
import java.util.Calendar
import java.util.Locale

/**
 * 周 / 月 / 年聚合算法。
 * 纯函数：把 [DayTotal] 日聚合成按时间顺序的 [StatPoint]。
 */
object ListeningStats {

    /**
     * Indexed by DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
     */
    private val WEEK_LABELS = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    /** 本地日期键 YYYY-MM-DD */
    fun dayKey(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return String.format(
            Locale.US,
            "%04d-%02d-%02d",
            c.get(Calendar.YEAR),
            c.get(Calendar.MONTH) + 1,
            c.get(Calendar.DAY_OF_MONTH),
        )
    }

    /** 本地月份键 YYYY-MM */
    private fun monthKey(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    /**
     * Truncates to local midnight so the day and month offsets below land on day boundaries.
     */
    private fun startOfDay(at: Long): Calendar =
        Calendar.getInstance().apply {
            timeInMillis = at
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

    private fun dayOffset(at: Long, offset: Int): Long =
        startOfDay(at).apply { add(Calendar.DAY_OF_YEAR, offset) }.timeInMillis

    /**
     * Sets day 1 before adding months, so stepping back one month from the 31st gives the 1st of
     * the prior month rather than a clamped end-of-month day.
     */
    private fun monthOffset(at: Long, offset: Int): Long =
        startOfDay(at).apply {
            set(Calendar.DAY_OF_MONTH, 1)
            add(Calendar.MONTH, offset)
        }.timeInMillis

    private fun md(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return "${c.get(Calendar.MONTH) + 1}/${c.get(Calendar.DAY_OF_MONTH)}"
    }

    private fun ym(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return "${c.get(Calendar.YEAR)}年${c.get(Calendar.MONTH) + 1}月"
    }

    private fun mLabel(at: Long): String {
        val c = Calendar.getInstance().apply { timeInMillis = at }
        return "${c.get(Calendar.MONTH) + 1}月"
    }

    /** 聚合窗口起始日（YYYY-MM-DD） */
    fun rangeStartDay(range: StatsRange, now: Long): String =
        when (range) {
            // Seven days including today: offsets -6 through 0.
            StatsRange.WEEK -> dayKey(dayOffset(now, -6))
            StatsRange.MONTH -> dayKey(dayOffset(now, -29))
            // Eleven whole months back plus the current month, for example now in June gives the
            // first of July a year earlier.
            StatsRange.YEAR -> dayKey(monthOffset(now, -11))
        }

    /**
     * @param daily 覆盖对比段的日聚合；@param top 区间内曲目聚合
     */
    fun build(
        range: StatsRange,
        daily: List<DayTotal>,
        top: List<PeriodTrack> = emptyList(),
        now: Long = System.currentTimeMillis(),
    ): RangeStats {
        // Matching is by exact string, so day values must use dayKey's zero-padded format; for a
        // duplicate day the last entry wins.
        val dayMap = daily.associateBy { it.day }

        return when (range) {
            StatsRange.WEEK -> {
                // Runs from oldest to newest so points are chronological, with index 6 being
                // today.
                val points = (6 downTo 0).map { i ->
                    val t = dayOffset(now, -i)
                    val cal = Calendar.getInstance().apply { timeInMillis = t }
                    val d = dayMap[dayKey(t)]
                    StatPoint(WEEK_LABELS[cal.get(Calendar.DAY_OF_WEEK) - 1], md(t), d?.ms ?: 0, d?.plays ?: 0)
                }
                var prevMs = 0L
                // The seven days just before the current week, 13 to 7 days back.
                for (i in 13 downTo 7) prevMs += dayMap[dayKey(dayOffset(now, -i))]?.ms ?: 0L
                assemble(range, points, prevMs, top, "本周", "${md(dayOffset(now, -6))} — ${md(now)}")
            }

            StatsRange.MONTH -> {
                val points = (29 downTo 0).map { i ->
                    val t = dayOffset(now, -i)
                    val cal = Calendar.getInstance().apply { timeInMillis = t }
                    val d = dayMap[dayKey(t)]
                    StatPoint(cal.get(Calendar.DAY_OF_MONTH).toString(), md(t), d?.ms ?: 0, d?.plays ?: 0)
                }
                var prevMs = 0L
                // The thirty days before the current window, 59 to 30 days back.
                for (i in 59 downTo 30) prevMs += dayMap[dayKey(dayOffset(now, -i))]?.ms ?: 0L
                assemble(range, points, prevMs, top, "近 30 天", "${md(dayOffset(now, -29))} — ${md(now)}")
            }

            StatsRange.YEAR -> {
                // take(7) cuts YYYY-MM-DD to the same YYYY-MM key that monthKey builds, so daily
                // values roll up per month.
                val monthMs = daily.groupBy { it.day.take(7) }.mapValues { (_, v) -> v.sumOf { it.ms } }
                val monthPlays = daily.groupBy { it.day.take(7) }.mapValues { (_, v) -> v.sumOf { it.plays } }
                val points = (11 downTo 0).map { i ->
                    val t = monthOffset(now, -i)
                    val k = monthKey(t)
                    StatPoint(mLabel(t), ym(t), monthMs[k] ?: 0, monthPlays[k] ?: 0)
                }
                var prevMs = 0L
                // The twelve months before the window, 23 to 12 months back.
                for (i in 23 downTo 12) prevMs += monthMs[monthKey(monthOffset(now, -i))] ?: 0L
                assemble(range, points, prevMs, top, "近 12 个月", "${ym(monthOffset(now, -11))} — ${ym(now)}")
            }
        }
    }

    private fun assemble(
        range: StatsRange,
        points: List<StatPoint>,
        prevMs: Long,
        top: List<PeriodTrack>,
        title: String,
        subtitle: String,
    ): RangeStats {
        // On ties maxByOrNull keeps the first index; it gives -1 only for an empty list.
        val peakIdx = points.indices.maxByOrNull { points[it].ms } ?: -1
        return RangeStats(
            range = range,
            title = title,
            subtitle = subtitle,
            totalMs = points.sumOf { it.ms },
            totalPlays = points.sumOf { it.plays },
            activeCount = points.count { it.ms > 0 },
            points = points,
            prevMs = prevMs,
            peakIndex = if (points.any { it.ms > 0 }) peakIdx else -1,
            top = top,
        )
    }
}
