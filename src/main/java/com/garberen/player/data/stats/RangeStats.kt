/*
 * Holds the aggregated listening figures for one week, month or year range and derives emptiness,
 * the peak point, the change against the previous period and the average from them.
 */
package com.garberen.player.data.stats

import com.garberen.player.data.db.PeriodTrack

/** 某一时间范围（周/月/年）的聚合结果：总时长 / 总次数 / 每档桶 / 环比 / 峰值 / Top / 活跃度。 */
data class RangeStats(
    val range: StatsRange = StatsRange.WEEK,
    val title: String = "本周",
    val subtitle: String = "",
    val totalMs: Long = 0L,
    val totalPlays: Int = 0,
    val activeCount: Int = 0,
    val points: List<StatPoint> = emptyList(),
    val prevMs: Long = 0L,            // 上一同等时段，用于环比
    val peakIndex: Int = -1,
    val top: List<PeriodTrack> = emptyList(),
) {
    /**
     * Empty only when time and plays are both zero or less; either one being positive makes it
     * non-empty.
     */
    val isEmpty: Boolean get() = totalMs <= 0 && totalPlays <= 0
    /**
     * With the default peakIndex of -1, or any index outside points, this is null.
     */
    val peak: StatPoint? get() = points.getOrNull(peakIndex)
    /** 图表单位词：周/月 → 天，年 → 个月。 */
    val unit: String get() = if (range == StatsRange.YEAR) "个月" else "天"
    /** 较上一同等时段的变化百分比；无上一周期数据时返回 null。 */
    val changePercent: Int?
        get() = if (prevMs <= 0) null else (((totalMs - prevMs) * 100.0) / prevMs).toInt()
    /** 平均每段（每天/每月）收听时长，用于「平均」摘要。 */
    val averageMs: Long get() = if (points.isEmpty()) 0L else totalMs / points.size
}
