package com.garberen.player.data.stats

/** 图表上的一个点（一天 / 一个月）。 */
data class StatPoint(val label: String, val sub: String, val ms: Long, val plays: Int = 0)
