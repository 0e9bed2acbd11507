/*
 * Turns one finished listening session into a stored record, then builds a report for that session
 * from the record plus earlier records, or a summary across all records. recordOf merges repeated
 * songs within one session by taking the larger count. build and summary share the same helpers
 * for hour, latest end, genre and mood, and summary merges songs across sessions by summing. All
 * clock fields come from Calendar in the device's default time zone. Genre and mood are chosen by
 * substring matching on the lowercased title and artist against fixed ordered lists.
 */
package com.garberen.player.data.party

import java.util.Calendar
import java.util.GregorianCalendar

/**
 * 把一次会话的统计加工成 [PartyReport]，并提供整体纪念册聚合。
 */
object PartyReportBuilder {

    // ---------------- 会话 -> 记录 ----------------

    /**
     * 由一次会话结果生成记录。
     * 时长 = 结束时间减去开始播放时间（没有播放时间则取会话开始时间），不小于 0。
     * 同一首歌在同一会话内按歌名+歌手合并。
     */
    fun recordOf(r: PartySessionResult): PartyRecord? {
        // A playStartAt of zero or less means playback never started, so timing falls back to the
        // session start. For example, startAt 20:00, playStartAt 20:05 and endAt 21:05 give 60
        // minutes.
        val start = if (r.playStartAt > 0) r.playStartAt else r.startAt
        // Clamped so an end time earlier than the start yields 0 instead of a negative duration.
        val activeMs = (r.endAt - start).coerceAtLeast(0L)
        val songs = mergeSongs(r.stats)
        // 一首歌没听出来、也没真正播过，不留这种"空回忆"
        if (songs.isEmpty() && activeMs < 60_000L) return null
        return PartyRecord(
            startAt = r.startAt,
            endAt = r.endAt,
            activeMs = activeMs,
            partner = r.partner,
            roomCode = r.roomCode,
            songs = songs
        )
    }

    /**
     * Skips blank titles and keys on the exact title and artist, so a different artist spelling
     * makes a separate entry. Repeats within one session keep the larger count and duration rather
     * than the sum: counts 2 and 3 for the same key give 3. The linked map keeps first-seen order,
     * and the stable sort keeps that order among full ties.
     */
    private fun mergeSongs(stats: List<PartyStatItem>): List<PartySong> {
        val map = linkedMapOf<String, PartySong>()
        for (s in stats) {
            if (s.title.isBlank()) continue
            val key = "${s.title}|${s.artist}"
            val prev = map[key]
            map[key] = if (prev == null) {
                PartySong(s.title, s.artist, s.count, s.durationMs)
            } else {
                PartySong(
                    prev.title, prev.artist,
                    maxOf(prev.count, s.count),
                    maxOf(prev.durationMs, s.durationMs)
                )
            }
        }
        // Most-played first; equal counts fall back to the longer duration.
        return map.values.sortedWith(compareByDescending<PartySong> { it.count }.thenByDescending { it.durationMs })
    }

    // ---------------- 单次报告（聚合 history + 当次） ----------------

    fun build(record: PartyRecord, history: List<PartyRecord>): PartyReport {
        // history 已按时间升序；all 把当次放末尾，编号 = 第几次
        val all = history + record
        // seq and all.size are the same number, so history must not already contain record, or the
        // session is counted twice.
        val seq = all.size

        // The date label uses the start's month and day only, so a session ending after midnight
        // still shows the start date with the later end clock.
        val s = Calendar.getInstance().apply { timeInMillis = record.startAt }
        val e = Calendar.getInstance().apply { timeInMillis = record.endAt }
        // Calendar.MONTH is zero-based, hence the +1.
        val month = s.get(Calendar.MONTH) + 1
        val startHour = s.get(Calendar.HOUR_OF_DAY)
        val dateLabel = "${s.get(Calendar.MONTH) + 1} 月 ${s.get(Calendar.DAY_OF_MONTH)} 日 · " +
                "${PartyPoetry.clock(startHour, s.get(Calendar.MINUTE))} - " +
                PartyPoetry.clock(e.get(Calendar.HOUR_OF_DAY), e.get(Calendar.MINUTE))

        val totalPlays = record.songs.sumOf { it.count }
        val moods = moodOf(record.songs)
        val genres = genresOf(record.songs)

        // 这次的专属标签
        val artistTop = record.songs.map { it.artist.substringBefore("/").trim() }
            .filter { it.isNotBlank() }
            .groupingBy { it }.eachCount()
            .maxByOrNull { it.value }
        // The count is songs per main artist (text before the first "/"), not plays. A line
        // appears only when some artist has at least 2 songs; on a tie the first artist reached
        // wins.
        val artistLine = artistTop?.let { (name, n) ->
            if (n >= 2) "你们一起听得最多的是 $name，前后响了 $n 首。" else null
        }
        // Songs are already sorted by count descending, so this finds the most-played song, and
        // only if it played at least twice.
        val repeat = record.songs.firstOrNull { it.count >= 2 }
        val repeatLine = repeat?.let { "《${it.title}》被翻来覆去听了 ${it.count} 遍，大概是这晚的暗号。" }

        // 跨次件
        val usualHour = usualHourOf(all)
        val latest = latestOf(all)

        // Arguments are positional, so their order must match PartyReport's constructor. The song
        // list is capped at the top 8, and the meeting-hour line needs at least two sessions.
        return PartyReport(
            seq,
            all.size,
            PartyPoetry.scene(month, startHour),
            dateLabel,
            record.activeMs,
            PartyPoetry.duration(record.activeMs),
            PartyPoetry.durationPhrase(record.activeMs),
            record.songs.size,
            totalPlays,
            record.partner.ifBlank { "对方" },
            moods,
            moodLine(moods),
            genres,
            genreLineOf(genres),
            artistLine,
            repeatLine,
            record.songs.take(8),
            if (all.size >= 2 && usualHour != null) PartyPoetry.meetLine(usualHour) else null,
            latest?.let { PartyPoetry.latestLine(it.first, it.second) },
            totalLine(all),
            PartyPoetry.closing(seq)
        )
    }

    // ---------------- 整体纪念册 ----------------

    fun summary(history: List<PartyRecord>): PartySummary {
        // With no sessions every summary field keeps its default.
        if (history.isEmpty()) return PartySummary()

        val allSongs = mergedAll(history)
        val genres = genresOf(allSongs)
        // Treated as the earliest session, which relies on history being in ascending time order;
        // on equal activeMs the longest is the first reached.
        val first = history.first()
        val longest = history.maxByOrNull { it.activeMs }
        val latest = latestOf(history)

        return PartySummary(
            sessions = history.size,
            totalMs = history.sumOf { it.activeMs },
            usualHour = usualHourOf(history),
            latestText = latest?.let { PartyPoetry.clock(it.first, it.second) },

            uniqueSongs = allSongs.size,
            playCount = allSongs.sumOf { it.count },
            topSong = allSongs.firstOrNull(),
            firstSong = first.songs.firstOrNull(),

            firstAt = first.startAt,
            lastAt = history.maxOf { it.endAt },
            longestMs = longest?.activeMs ?: 0L,
            longestEndText = longest?.let {
                // Clock time when the longest session ended, formatted like the other clock texts.
                val cal = Calendar.getInstance().apply { timeInMillis = it.endAt }
                PartyPoetry.clock(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
            },
            pastMidnight = history.count {
                // Counts sessions whose start and end fall on different calendar days.
                crossesMidnight(it)
            },
            buckets = bucketsOf(history),
            streakDays = streakDaysOf(history),

            moods = moodOf(allSongs),
            genres = genres,
            genreLine = genreLineOf(genres),
            artists = topArtistsOf(allSongs, 3),
            topSongs = allSongs.take(6),
            recent = history.takeLast(RECENT_KEEP).asReversed().map { toBrief(it) }
        )
    }

    /** 把所有次会话里同一首歌合并成一条（按歌名+歌手累加），次数合计 + 时长合计。 */
    private fun mergedAll(history: List<PartyRecord>): List<PartySong> {
        // Unlike mergeSongs, repeats across sessions are summed: counts 3 and 2 give 5. The
        // first-seen song keeps its title and artist, and the map keeps insertion order for full
        // ties.
        val combined = mutableMapOf<String, PartySong>()
        history.forEach { rec ->
            rec.songs.filter { it.title.isNotBlank() }.forEach { song ->
                val key = "${song.title}|${song.artist}"
                val prev = combined[key]
                combined[key] = if (prev == null) {
                    song
                } else {
                    prev.copy(
                        count = prev.count + song.count,
                        durationMs = prev.durationMs + song.durationMs
                    )
                }
            }
        }
        return combined.values.sortedWith(
            compareByDescending<PartySong> { it.count }.thenByDescending { it.durationMs }
        )
    }

    /**
     * Comparing the year too makes 31 December to 1 January count, even though the day-of-year
     * goes down.
     */
    private fun crossesMidnight(r: PartyRecord): Boolean {
        val s = Calendar.getInstance().apply { timeInMillis = r.startAt }
        val e = Calendar.getInstance().apply { timeInMillis = r.endAt }
        return s.get(Calendar.YEAR) != e.get(Calendar.YEAR) ||
                s.get(Calendar.DAY_OF_YEAR) != e.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Because songs are sorted by count, maxByOrNull returns the first of the most-played;
     * topTitle is null when the record has no songs.
     */
    private fun toBrief(r: PartyRecord): PartySessionBrief {
        val top = r.songs.maxByOrNull { it.count }
        return PartySessionBrief(
            startAt = r.startAt,
            endAt = r.endAt,
            activeMs = r.activeMs,
            songCount = r.songs.size,
            playCount = r.songs.sumOf { it.count },
            topTitle = top?.title,
            partner = r.partner
        )
    }

    /** 按开始时段统计每次会话，时段数与 BUCKET_LABELS 一致。 */
    private fun bucketsOf(history: List<PartyRecord>): List<Int> {
        // bucketOf returns 0 to 4, so BUCKET_LABELS must have at least five entries or the index
        // goes out of range.
        val counts = MutableList(PartySummary.BUCKET_LABELS.size) { 0 }
        // One Calendar is reused for every record to read the start hour.
        val cal = Calendar.getInstance()
        history.forEach { rec ->
            cal.timeInMillis = rec.startAt
            val b = bucketOf(cal.get(Calendar.HOUR_OF_DAY))
            counts[b] += 1
        }
        return counts
    }

    /** 0..4 -> 5-8 点 / 9-16 点 / 17-19 点 / 20-22 点 / 其余时间 */
    fun bucketOf(hour: Int): Int = when (hour) {
        in 5..8 -> 0
        in 9..16 -> 1
        in 17..19 -> 2
        in 20..22 -> 3
        else -> 4
    }

    /**
     * 从最近一次的那天往前数，连续有一起听的天数。
     * 跨年也不能断，所以按 年*1000+一年里的第几天 编码再判断相邻。
     */
    private fun streakDaysOf(history: List<PartyRecord>): Int {
        // The streak counts back from the latest session's day, not from today.
        if (history.isEmpty()) return 0
        val cal = Calendar.getInstance()
        val days = history.map {
            cal.timeInMillis = it.startAt
            // Encodes a day as year*1000 + day-of-year, e.g. 2023-12-31 becomes 2023365.
            cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
        }.sorted()
        var run = 1
        var prev = days.last()
        // Walks from the newest day backwards and stops at the first gap. Days 2023365, 2024001
        // and 2024002 give 3; a missing day ends the count.
        for (i in days.size - 2 downTo 0) {
            val d = days[i]
            if (d == prev) continue          // 同一天的多次会话，只记一天
            if (!isNextDay(d, prev)) return run
            run++
            prev = d
        }
        return run
    }

    private fun isNextDay(earlier: Int, later: Int): Boolean {
        val ye = earlier / 1000; val yl = later / 1000
        // Within one year, consecutive days differ by exactly 1 in the low three digits.
        if (ye == yl) return (later % 1000) - (earlier % 1000) == 1
        // 跨年：后一年的第 1 天，且前一天是上一年的最后一天（闰年是第 366 天）
        val lastOfYear = if (GregorianCalendar().isLeapYear(ye)) 366 else 365
        if (yl == ye + 1 && later % 1000 == 1 && earlier % 1000 == lastOfYear) return true
        return false
    }

    // ---------------- 聚合小件 ----------------

    /** 一天最常见接头的小时（次数相同时取较晚的小时）。 */
    private fun usualHourOf(history: List<PartyRecord>): Int? {
        if (history.isEmpty()) return null
        val cal = Calendar.getInstance()
        val counts = HashMap<Int, Int>()
        history.forEach { rec ->
            cal.timeInMillis = rec.startAt
            val h = cal.get(Calendar.HOUR_OF_DAY)
            // Counts sessions per start hour in the default time zone.
            counts[h] = (counts[h] ?: 0) + 1
        }
        // Highest count wins, and equal counts go to the later hour: hours 21, 21, 23, 23 give 23.
        return counts.entries.sortedWith(
            compareByDescending<Map.Entry<Int, Int>> { it.value }.thenByDescending { it.key }
        ).firstOrNull()?.key
    }

    /**
     * 最晚的一次结束是几点（按"横跨午夜往后排"打平）。
     * 23:50 和 00:30 一起算，午夜后那次算更晚。
     */
    private fun latestOf(history: List<PartyRecord>): Pair<Int, Int>? {
        if (history.isEmpty()) return null
        val cal = Calendar.getInstance()
        var bestLate = -1; var bestH = 0; var bestM = 0
        history.forEach { rec ->
            cal.timeInMillis = rec.endAt
            val h = cal.get(Calendar.HOUR_OF_DAY); val m = cal.get(Calendar.MINUTE)
            // Hours before noon are moved to 24 to 35 so endings after midnight rank later than
            // evening ones. 23:50 scores 23 and 00:30 scores 24, so 00:30 wins. Any ending before
            // noon ranks after every ending from noon on.
            val late = if (h < 12) h + 24 else h
            // On the same adjusted hour the later minute wins; a full tie keeps the first record.
            if (late > bestLate || (late == bestLate && m > bestM)) {
                bestLate = late; bestH = h; bestM = m
            }
        }
        if (bestLate < 0) return null
        return bestH to bestM
    }

    // ---------------- 风格判定（确定性关键词，无模型） ----------------

    /** 单首歌 -> 一个主风格。歌手映射先走，再看歌名和歌手里的关键词。 */
    fun genreOfSong(song: PartySong): String? {
        // The artist mapping has priority; only when it finds nothing are title and artist both
        // searched.
        genreOfArtist(song.artist)?.let { return it }
        val text = (song.title + " " + song.artist).lowercase()
        // Keyword groups are tried in list order and the first group with any match wins, so a
        // title containing both "rap" and "rock" is 说唱.
        genreKeywords.forEach { (label, keywords) ->
            if (keywords.any { text.contains(it) }) return label
        }
        return null
    }

    /** 歌手名 -> 风格。 */
    fun genreOfArtist(raw: String): String? {
        // Names are lowercased, matching the lowercase Latin entries in artistGenre.
        val a = raw.lowercase()
        if (a.isBlank()) return null
        // Matching is substring-based and in list order, so an artist string containing names from
        // two groups gets the earlier group.
        for ((label, names) in artistGenre) {
            if (names.any { a.contains(it) }) return label
        }
        return null
    }

    /** 多首歌聚合 -> 风格标签（按占比降序）。 */
    fun genresOf(songs: List<PartySong>): List<PartyGenre> {
        val valid = songs.filter { it.title.isNotBlank() }
        if (valid.isEmpty()) return emptyList()
        val counts = LinkedHashMap<String, Int>()
        for (song in valid) {
            // Songs with no genre are left out of the count and out of the total.
            val g = genreOfSong(song) ?: continue
            counts[g] = (counts[g] ?: 0) + 1
        }
        // Shares are taken over matched songs only: 3 电子, 1 说唱 and 2 unmatched give 0.75 and 0.25.
        // The clamp only guards the division; with no matches the result is empty.
        val total = counts.values.sum().coerceAtLeast(1)
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { PartyGenre(it.key, it.value, it.value.toFloat() / total) }
    }

    /** 聚一次最常听的几位歌手（累计播放次数）。 */
    fun topArtistsOf(songs: List<PartySong>, n: Int = 3): List<PartyArtist> {
        val counts = LinkedHashMap<String, Int>()
        for (song in songs) {
            // Splits joint credits on the listed separators, and distinct stops a name repeated
            // within one credit from being counted twice.
            val names = song.artist.split("/", "、", "&", ",")
                .map { it.trim() }.filter { it.isNotBlank() }.distinct()
            // Each named artist gets the song's full play count, so a duet adds its plays to both
            // artists.
            for (name in names) counts[name] = (counts[name] ?: 0) + song.count
        }
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value })
            .take(n)
            .map { PartyArtist(it.key, it.value, genreOfArtist(it.key)) }
    }

    fun genreLineOf(genres: List<PartyGenre>): String {
        // An empty genre list gets a fixed sentence instead of a hint.
        val top = genres.firstOrNull() ?: return "这一路听得挺杂，还没有特别集中的类型。"
        val second = genres.getOrNull(1)
        return when {
            // Top share of 0.6 or more reads as "mostly". Otherwise a runner-up at 0.25 or more is
            // mentioned: shares 0.5 and 0.3 take the second branch, 0.5 and 0.2 the third.
            top.share >= 0.6f -> "大部分是${top.label}，${tasteHint(top.label)}"
            second != null && second.share >= 0.25f ->
                "以${top.label}为主，也常放${second.label}。${tasteHint(top.label)}"
            else -> "偏${top.label}，${tasteHint(top.label)}"
        }
    }

    /**
     * Labels not listed here, including any unknown ones, get the general fallback hint.
     */
    private fun tasteHint(label: String): String = when (label) {
        "电子" -> "节拍顶着走，不容易困。"
        "说唱" -> "字句密，听着提神。"
        "国风" -> "词写得比旋律还讲究。"
        "R&B" -> "转音多，适合慢慢听。"
        "摇滚" -> "有点吵，但正好把力气用掉。"
        "民谣" -> "吉他一响，话就变多了。"
        "纯音乐" -> "没有词，反而更放得开。"
        "流行" -> "旋律顺耳，跟着就能哼两句。"
        "港乐" -> "像是从旧卡带里翻出来的。"
        "独立摇滚" -> "不太讨好耳朵，却特别耐听。"
        "另类" -> "不太按常规来，听久了上瘾。"
        else -> "什么都能听一点。"
    }

    /** 歌名和歌手里的关键词 -> 情绪，取前三。 */
    private fun moodOf(songs: List<PartySong>): List<PartyMood> {
        val counts = HashMap<String, Int>()
        for (song in songs) {
            val text = (song.title + " " + song.artist).lowercase()
            for ((label, kws) in moodRules) {
                // A song may add one point to several moods, but at most one per mood however many
                // keywords match.
                if (kws.any { text.contains(it) }) counts[label] = (counts[label] ?: 0) + 1
            }
        }
        // Among equal counts the order follows HashMap iteration, not the order of moodRules.
        return counts.entries
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value })
            .take(3)
            .map { PartyMood(it.key, it.value) }
    }

    /**
     * Only the first two moods are named, even when three are returned.
     */
    private fun moodLine(tags: List<PartyMood>): String = when {
        tags.isEmpty() -> "这一晚没有固定的底色，什么歌都往里放。"
        tags.size == 1 -> "这一晚的底色很干净，基本都在${tags[0].label}里。"
        else -> "这一晚的底色，偏${tags[0].label}，也偏${tags[1].label}。"
    }

    private fun totalLine(all: List<PartyRecord>): String {
        // The total includes the current session; with one or zero records the first-time wording
        // is used.
        val total = all.sumOf { it.activeMs }
        return if (all.size <= 1) {
            "这是你们的第一次一起听，${PartyPoetry.duration(total)}。"
        } else {
            "这是你们第 ${all.size} 次一起听，累计 ${PartyPoetry.duration(total)}。"
        }
    }

    /**
     * Group order sets priority in genreOfArtist; Latin names are stored lowercase because
     * matching runs on lowercased text.
     */
    private val artistGenre: List<Pair<String, List<String>>> = listOf(
        "独立摇滚" to listOf("草东没有派对", "万能青年旅店", "刺猬", "海龟先生", "痛仰", "新裤子", "重塑雕像的权利", "茄子蛋", "落日飞车", "deca joins", "康士坦的变化球", "惘闻"),
        "说唱" to listOf("gai", "马思唯", "法老", "万妮达", "艾热", "jony j", "谢帝", "派克特", "kendrick lamar", "drake", "eminem", "travis scott"),
        "电子" to listOf("alan walker", "avicii", "martin garrix", "daft punk", "the chainsmokers", "calvin harris", "zedd", "徐梦圆", "anti-general", "kygo"),
        "民谣" to listOf("赵雷", "朴树", "李志", "宋冬野", "马頔", "房东的猫", "陈鸿宇", "程璧", "好妹妹", "张悬", "陈粒", "尧十三", "万晓利", "老狼", "野孩子"),
        "R&B" to listOf("方大同", "陶喆", "the weeknd", "frank ocean", "usher", "daniel caesar", "sza"),
        "港乐" to listOf("陈奕迅", "许志安", "李克勤", "杨千嬅", "容祖儿", "twins", "张国荣", "梅艳芳", "林忆莲", "郑秀文", "谢安琪", "卫兰", "陈柏宇", "beyond"),
        "国风" to listOf("银临", "河图", "音频怪物", "hita", "winky诗", "排骨教主", "不才", "双笙"),
        "另类" to listOf("billie eilish", "lana del rey", "radiohead", "tame impala", "the 1975", "mitski"),
        "摇滚" to listOf("五月天", "汪峰", "coldplay", "linkin park", "imagine dragons", "green day", "queen", "oasis", "nirvana"),
        "纯音乐" to listOf("久石让", "坂本龙一", "hans zimmer", "ludovico einaudi", "pianoboy"),
        "流行" to listOf("周杰伦", "林俊杰", "孙燕姿", "梁静茹", "田馥甄", "邓紫棋", "李荣浩", "毛不易", "张杰", "王菲", "蔡依林", "薛之谦", "华晨宇", "许嵩", "张惠妹", "taylor swift", "ed sheeran", "adele", "bruno mars")
    )

    /**
     * Used only when no artist mapping matched; entries are lowercase for the same reason, and
     * earlier groups win.
     */
    private val genreKeywords: List<Pair<String, List<String>>> = listOf(
        "说唱" to listOf("说唱", "rap", "hiphop", "hip-hop"),
        "电子" to listOf("remix", "edm", "电音", "dj ", "dance"),
        "纯音乐" to listOf("钢琴", "piano", "纯音乐", "instrumental", "伴奏"),
        "国风" to listOf("古风", "戏腔", "琵琶", "古筝", "国风", "江湖"),
        "民谣" to listOf("民谣", "folk"),
        "摇滚" to listOf("摇滚", "rock")
    )

    /**
     * Single-character keywords such as "天" or "心" match anywhere in a title or artist, so one
     * song often raises several moods.
     */
    private val moodRules: List<Pair<String, List<String>>> = listOf(
        "夜色" to listOf("夜", "月", "星", "晚", "黑", "暗", "灯", "银河", "midnight", "night", "moon"),
        "雨雾" to listOf("雨", "雾", "湿", "潮", "阴天", "rain", "mist"),
        "山海" to listOf("海", "山", "风", "云", "天", "岛", "远方", "旅程", "sea", "ocean", "sky", "wind"),
        "城市" to listOf("城", "街", "路", "车", "地铁", "楼", "人海", "站台", "city", "road", "street"),
        "温柔" to listOf("爱", "心", "温柔", "抱", "甜", "暖", "恋", "陪", "情歌", "love", "kiss"),
        "少年" to listOf("少年", "青春", "夏天", "梦", "自由", "奔跑", "光", "火", "热血", "young", "dream", "fire")
    )

    /**
     * summary keeps this many most recent records, listed newest first.
     */
    private const val RECENT_KEEP = 20
}
