/*
 * Turns raw numbers from a shared listening session (month, hour, minute, duration, timestamps and
 * counts) into short fixed Chinese phrases for a recap. Every function is a pure lookup or
 * arithmetic mapping, so the same input always yields the same text. Some functions build on
 * others: scene joins season, period and moment; meetLine builds on hourWord; stamp builds on
 * clock; togetherLine builds on dateWord. The timestamp functions read fields through a default
 * Calendar, so their output follows the device's time zone.
 */
package com.garberen.player.data.party

/**
 * 复盘里那些「有人味」的措辞 —— 把时间折成节气与时段、把时长折成一句人话、
 * 把日期 / 频率 / 留恋化成一句柔软的旁白。
 *
 * 全是确定性派生：同一份真实数据永远写出同一句，没有随机。
 */
object PartyPoetry {

    // ================= 时间 → 诗意坐标 =================

    /** 月 → 节气（公历近似） */
    fun season(month: Int): String = when (month) {
        // Any month outside 1..12 falls to the generic else phrase.
        1 -> "隆冬"; 2 -> "残冬"; 3 -> "初春"; 4 -> "仲春"; 5 -> "暮春"; 6 -> "初夏"
        7 -> "盛夏"; 8 -> "夏末"; 9 -> "初秋"; 10 -> "仲秋"; 11 -> "深秋"; 12 -> "初冬"
        else -> "某个季节"
    }

    /** 小时 → 一天里的位置词 */
    fun period(hour: Int): String = when (hour) {
        in 5..6 -> "破晓"
        in 7..8 -> "清晨"
        in 9..10 -> "上午"
        in 11..12 -> "正午"
        in 13..14 -> "午后"
        in 15..16 -> "斜阳"
        in 17..18 -> "傍晚"
        in 19..20 -> "入夜"
        in 21..22 -> "夜里"
        in 23..24 -> "深夜"
        else -> "凌晨"
    }

    /** 小时 → 一刻里的「景致」 */
    fun moment(hour: Int): String = when (hour) {
        in 5..6 -> "天光"
        in 7..8 -> "晨风"
        in 9..10 -> "晴光"
        in 11..12 -> "日头最盛"
        in 13..14 -> "影子偏斜"
        in 15..16 -> "光线变软"
        in 17..18 -> "日暮"
        in 19..20 -> "灯上"
        in 21..22 -> "人声渐远"
        in 23..24 -> "灯还亮着"
        // Hour 0 gets its own scene here, while period sends 0 to its else branch; hours 3..4 and
        // any out-of-range hour fall through to the last branch.
        0 -> "万籁俱静"
        in 1..2 -> "夜色最浓"
        else -> "天将亮"
    }

    /**
     * 一段时间起点的「季节 · 时段」场景句。
     * 例：「盛夏的深夜，灯还亮着」/「初春的清晨，晨风」。
     */
    fun scene(month: Int, hour: Int): String = "${season(month)}的${period(hour)}，${moment(hour)}"

    /** 一句环境写实，标定这个时辰屋外大概是什么光景。 */
    fun ambience(hour: Int): String = when (hour) {
        in 6..9 -> "窗外的光刚铺进来，一天还没真正开始"
        in 10..13 -> "日光正好，连歌都显得亮一些"
        in 14..16 -> "太阳开始往西边滑，影子被拉得很长"
        in 17..19 -> "天色一点点暗下去，路灯是后来才亮的"
        in 20..22 -> "屋里只开着几盏灯，街上已经安静了"
        in 23..24 -> "楼下偶尔有车经过，声音很远"
        else -> "整座城市都睡了，只剩你们还在放歌"
    }

    // ================= 时长 → 一句人话 =================

    /** 毫秒 → 「1 小时 20 分」 */
    fun duration(ms: Long): String {
        // Zero or negative durations return early, before the division.
        if (ms <= 0) return "0 分钟"
        // Integer division truncates. For example, 4,850,000 ms gives m=80, h=1 and rest=20, which
        // yields "1 小时 20 分". Any positive value under 60,000 ms gives m=0 and reaches the last
        // branch.
        val m = ms / 60_000
        val h = m / 60
        val rest = m % 60
        return when {
            h > 0 && rest > 0 -> "$h 小时 $rest 分"
            h > 0 -> "$h 小时"
            m > 0 -> "$m 分钟"
            else -> "不到 1 分钟"
        }
    }

    /** 把时段长短说成一句闲话：「一杯水的时间」/「半个钟头」/「一整个晚上」 */
    fun durationPhrase(ms: Long): String = when {
        // Each bound is exclusive, so exactly 5 minutes already reads as "一小段路".
        ms < 60_000L -> "还没来得及坐下"
        ms < 5 * 60_000L -> "一杯水的时间"
        ms < 15 * 60_000L -> "一小段路"
        ms < 30 * 60_000L -> "半个钟头"
        ms < 60 * 60_000L -> "一整个钟头"
        ms < 2 * 3600_000L -> "一整个晚上"
        ms < 3 * 3600_000L -> "一整夜的前半段"
        else -> "把夜过成了长篇"
    }

    // ================= 时间点 → 钟面 =================

    private val CN_NUM = arrayOf(
        "零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十",
        "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
        "二十一", "二十二", "二十三"
    )

    /** 小时 → 「晚上八点」/「凌晨三点」/「早上六点」（12 小时制读法，比数字温和） */
    fun hourWord(hour: Int): String {
        // Maps 0..23 onto 1..12: 0→12, 13→1, 20→8. getOrElse falls back to plain digits if the
        // index ever leaves the table.
        val h12 = (hour + 11) % 12 + 1
        val num = CN_NUM.getOrElse(h12) { h12.toString() }
        // 0 and 12 are matched before the ranges, and any hour outside 0..23 ends up in the "晚上"
        // branch.
        return when (hour) {
            0 -> "午夜十二点"
            12 -> "正午十二点"
            in 1..5 -> "凌晨${num}点"
            in 6..8 -> "早上${num}点"
            in 9..11 -> "上午${num}点"
            in 13..17 -> "下午${num}点"
            else -> "晚上${num}点"
        }
    }

    /** 「你们」的习性：这对人最常坐下来听歌的时辰 → 一句共渡的想象。 */
    fun meetLine(hour: Int): String {
        val slot = hourWord(hour)
        // Hours 0..5 and out-of-range hours take the else nuance.
        val nuance = when (hour) {
            in 20..23 -> "那是一天里最安静的一段"
            in 17..19 -> "下班或放学之后，正好用来听歌"
            in 13..16 -> "午后的光有些散漫"
            in 6..9 -> "一天刚开头，歌先放起来了"
            in 10..12 -> "白天正亮，歌陪着手头的事"
            else -> "夜越深，歌越慢"
        }
        return "最常在${slot}前后一起听，$nuance。"
    }

    /** 时间戳 → 「5 月 30 日」；无效时间返回空串 */
    fun dateWord(at: Long): String {
        // Calendar.MONTH is zero-based, hence the +1 on the next line.
        if (at <= 0) return ""
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = at }
        return "${cal.get(java.util.Calendar.MONTH) + 1} 月 ${cal.get(java.util.Calendar.DAY_OF_MONTH)} 日"
    }

    /** 一个时间点的钟面：时 + 分，如「03:07」。 */
    fun clock(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)

    /** 时间戳 → 钟面「HH:mm」；无效时间返回空串 */
    fun stamp(at: Long): String {
        if (at <= 0) return ""
        val cal = java.util.Calendar.getInstance().apply { timeInMillis = at }
        return clock(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE))
    }

    // ================= 从哪天一起听 =================

    /** 一句话：总共一起听了多少次 + 自哪天起。还没一起听过 → 单独一句。 */
    fun togetherLine(sessions: Int, firstAt: Long): String {
        // dateWord runs before the session check, so with a non-positive firstAt the sentence is
        // built around an empty date.
        val since = dateWord(firstAt)
        return when {
            sessions <= 0 -> "还没有一起听过。"
            sessions == 1 -> "${since}那天起，你们开始一起听歌。"
            else -> "从 ${since}算起，第 $sessions 次一起听。"
        }
    }

    /** 最近一次一起听距此刻的旁白；没有记录时返回 null。 */
    fun gapLine(lastAt: Long, now: Long): String? {
        if (lastAt <= 0) return null
        // Elapsed time is floored to whole days, and a lastAt later than now is clamped to 0,
        // which reads as today. For example, 10 days gives 10/7 = 1 week, and 45 days gives 45/30
        // = 1 month.
        val days = ((now - lastAt) / 86_400_000L).coerceAtLeast(0)
        return when {
            days <= 0L -> "今天已经一起听过了。"
            days == 1L -> "昨天刚一起听过。"
            days < 7L -> "上一次一起听，是 $days 天前。"
            days < 30L -> "距上一次一起听，已经 ${days / 7L} 周了。"
            days < 365L -> "距上一次一起听，已经 ${days / 30L} 个月了。"
            else -> "上一次一起听，是 ${days / 365L} 年前的事了。"
        }
    }

    /** 听过零点的次数 → 一句旁白；一次都没有时返回 null。 */
    fun midnightLine(times: Int): String? = when {
        // Returning null lets the caller drop the line entirely.
        times <= 0 -> null
        times == 1 -> "有 1 次，你们听过了零点。"
        else -> "有 $times 次，你们听过了零点。"
    }

    /** 最晚一次听到的钟面，加一句「那一刻附近」的意味。 */
    fun latestLine(hour: Int, minute: Int): String {
        val time = clock(hour, minute)
        // Only the hour picks the branch; the minute affects nothing but the printed clock.
        return when (hour) {
            in 0..4 -> "最晚一次听到凌晨 $time，那会儿窗外大概只剩路灯。"
            in 5..6 -> "最晚一次听到 $time，天都快亮了。"
            in 22..23 -> "最晚一次听到 $time，再晚一点就该睡了。"
            else -> "最晚一次听到 $time。"
        }
    }

    /** 结尾那句落款，按序号确定性地轮换：同一个序号永远写出同一句。 */
    fun closing(index: Int): String {
        val lines = listOf(
            "歌单会忘，但那天一起听到几点，会记得久一点。",
            "下一次也这样，随便点一首，从头听到尾。",
            "耳机分两半，声音就成了一件事。",
            "好歌有人一起听，才不算浪费。",
            "把这一天收进抽屉，下次再拿出来放。",
            "吵的闹的慢的，都一起听完了。"
        )
        // mod keeps the result non-negative: index 1 picks the first line, 7 wraps back to it, and
        // 0 picks the last.
        return lines[(index - 1).mod(lines.size)]
    }

}
