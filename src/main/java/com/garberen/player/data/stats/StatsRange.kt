/*
 * Enumerates the week, month and year ranges; byId maps a null or unknown id to WEEK.
 */
package com.garberen.player.data.stats

/** 统计时间范围。 */
enum class StatsRange(val id: String, val label: String) {
    WEEK("week", "周"), MONTH("month", "月"), YEAR("year", "年");

    companion object {
        fun byId(id: String?) = entries.firstOrNull { it.id == id } ?: WEEK
    }
}
