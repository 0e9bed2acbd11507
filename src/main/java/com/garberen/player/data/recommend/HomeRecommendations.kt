/*
 * Ranks tracks for the home screen with fixed rules instead of a learned model. build merges top
 * plays, favorites and recent plays into one pool keyed by Track.key, then adds up per-source
 * weights, artist heat and a followed-artist bonus, plus seeded noise, and sorts the result. That
 * one sorted pool feeds both the forYou list and the genre sections, which languageOf and isRock
 * fill, so one track can appear in several sections.
 */
package com.garberen.player.data.recommend

import com.garberen.player.data.db.FavArtist
import com.garberen.player.data.db.FavTrack
import com.garberen.player.data.db.PlayStat
import com.garberen.player.data.model.Track
import java.util.Random

/**
 * 不用机器学习的规则推荐：混合多信号（听得多 / 收藏 / 关注艺人 / 随机探索）排成 forYou，
 * 再按乐风分区（日韩/华语/摇滚/英语）。
 * 轻量、离线、可解释；随机扰动由 [seed] 决定。
 */
object HomeRecommendations {

    /** 乐风分区展示顺序。*/
    private val CATEGORY_ORDER = listOf("日韩", "华语", "摇滚", "英语")

    /** 摇滚艺人名（小写匹配）。*/
    private val ROCK_ARTISTS = setOf(
        "beyond", "新裤子", "痛仰", "万能青年旅店", "草东没有派对", "二手玫瑰", "五月天",
        "linkin park", "林肯公园", "queen", "nirvana", "guns n' roses", "ac/dc", "metallica",
        "唐朝", "黑豹", "汪峰", "许巍", "郑钧", "谢天笑", "刺猬", "后海大鲨鱼", "重塑雕像的权利",
        "声音玩具", "逃跑计划", "旅行团", "盘尼西林", "海龟先生", "joyside", "落日飞车"
    )
    /** 名称/专辑/歌手名里含这些词也判为摇滚。*/
    private val ROCK_WORDS = listOf("摇滚", "rock", "乐队", "band", "punk", "metal")

    /** 按字符集判断语言。优先级：日韩 > 汉字(华语) > 拉丁(英语)。*/
    private fun languageOf(t: Track): String? {
        val s = t.name + t.album + t.artists.joinToString("")
        // The first matching check wins, so a title mixing Latin and Han characters is classed as
        // 华语; text matching none of the ranges gets no language section.
        if (s.any { it.code in 0x3040..0x30FF || it.code in 0xAC00..0xD7AF }) return "日韩"
        if (s.any { it.code in 0x4E00..0x9FFF }) return "华语"
        if (s.any { it.code in 0x41..0x5A || it.code in 0x61..0x7A }) return "英语"
        return null
    }

    /** 是否归为摇滚（和语言独立，一首歌可能既华语又摇滚）。*/
    private fun isRock(t: Track): Boolean {
        val joined = "${t.name} ${t.album} ${t.artists.joinToString(" ")}".lowercase()
        // Artist names must equal a set entry after lowercasing; the keyword check below is a
        // plain substring test, so "rock" also hits any longer word containing it.
        if (t.artists.any { it.lowercase() in ROCK_ARTISTS }) return true
        return ROCK_WORDS.any { joined.contains(it) }
    }

    fun build(
        top: List<PlayStat>,
        favorites: List<FavTrack>,
        favoriteArtists: List<FavArtist>,
        recent: List<PlayStat>,
        seed: Int = 0
    ): HomeFeed {
        val mostPlayed = top.take(8).map { it.toTrack() }
        val recentOut = recent.take(10).map { it.toTrack() }

        // 关注艺人集合、歌手侧热度（听得多的艺人推得更多）。
        val favArtistSet = favoriteArtists.map { it.artist }.toSet()
        val artistHeat = buildMap<String, Int> {
            // PlayStat artists is one string split on "/", and each name gains the full play count
            // of every top entry it appears in.
            top.forEach { s -> s.artists.split("/").filter { it.isNotBlank() }.forEach { put(it, (get(it) ?: 0) + s.playCount) } }
        }

        // 候选合集（去重）+ 各自信号权重。
        val pool = LinkedHashMap<String, Track>()
        val weight = HashMap<String, Double>()
        // Duplicate keys keep the first Track seen but add up weights, so a top track with
        // playCount 10 that is also a favorite scores 3.0+3.5+4.5=11.0.
        fun put(t: Track, w: Double) { pool.putIfAbsent(t.key, t); weight[t.key] = (weight[t.key] ?: 0.0) + w }
        top.forEach { put(it.toTrack(), 3.0 + it.playCount * 0.35) }
        favorites.forEach { put(it.toTrack(), 4.5) }
        recent.forEach { put(it.toTrack(), 1.0) }

        // 歌手加成 + 关注艺人再加成 + 每次重排的随机扰动（流行度兜底/探索）。
        val rnd = Random(seed * 7919L + 17L)
        // Noise is drawn in pool insertion order, so the same seed and the same inputs give the
        // same ordering.
        val noise = HashMap<String, Double>().apply { pool.keys.forEach { put(it, rnd.nextDouble() * 1.2) } }
        pool.values.forEach { t ->
            val heat = t.artists.sumOf { artistHeat[it] ?: 0 }
            // Heat is capped at 30, so this artist bonus is at most 30*0.08=2.4.
            if (heat > 0) weight[t.key] = (weight[t.key] ?: 0.0) + minOf(heat, 30) * 0.08
            if (t.artists.any { it in favArtistSet }) weight[t.key] = (weight[t.key] ?: 0.0) + 1.5
        }
        val scored = pool.values.sortedByDescending { (weight[it.key] ?: 0.0) + (noise[it.key] ?: 0.0) }

        // 「为你推荐」：去掉 mostPlayed；若去掉后为空则退回完整排序结果。
        val mostPlayedKeys = mostPlayed.map { it.key }.toSet()
        // If every candidate is already in mostPlayed, the whole sorted list is used instead of an
        // empty one.
        val forYou = scored.filter { it.key !in mostPlayedKeys }.ifEmpty { scored }.take(18)

        // 分区——把「排好序」的池子按语言/摇滚归类，去重+截前 12。摇滚独立归一类。
        val buckets = CATEGORY_ORDER.associateWith { mutableListOf<Track>() }
        scored.forEach { t ->
            val lang = languageOf(t)
            if (lang != null) buckets[lang]?.add(t)
            // This is not an else branch, so a track can land in both a language section and 摇滚.
            if (isRock(t)) buckets["摇滚"]?.add(t)
        }
        val categories = CATEGORY_ORDER.mapNotNull { name ->
            val tracks = buckets[name].orEmpty().distinctBy { it.key }.take(12)
            // Sections with no tracks are dropped rather than shown empty.
            tracks.takeIf { it.isNotEmpty() }?.let { HomeCategory(name, it) }
        }

        return HomeFeed(mostPlayed, forYou, recentOut, categories)
    }
}
