package com.garberen.player.data.party

/** 一场 Party 播放派对的完整战报。 */
data class PartyReport(
    /** 这是第几场。 */
    val index: Int,
    /** 累计派对次数。 */
    val totalSessions: Int,
    /** 场景标签。 */
    val scene: String,
    /** 日期文本。 */
    val dateText: String,
    /** 本场派对时长（毫秒）。 */
    val durationMs: Long,
    /** 本场派对时长的文字展示。 */
    val durationText: String,
    /** 本场派对时长的文案化形容。 */
    val durationPhrase: String,
    /** 本场歌曲数。 */
    val songCount: Int,
    /** 本场播放次数。 */
    val playCount: Int,
    /** 谁加入了这次派对。 */
    val partner: String,
    /** 热词一：情绪。 */
    val moods: List<PartyMood>,
    /** 热词一的文案句。 */
    val moodLine: String,
    /** 热词二：风格。 */
    val genres: List<PartyGenre>,
    /** 热词二的文案句。 */
    val genreLine: String,
    /** 最爱歌手的文案句；若无则为 null。 */
    val artistLine: String?,
    /** 重播最多的重复听文本；若无则为 null。 */
    val repeatLine: String?,
    /** 歌单：本场播到的歌。 */
    val songs: List<PartySong>,
    /** 最常一起听的时辰文案；不到两场或没有时为 null。 */
    val usualLine: String?,
    /** 最晚听到几点的文案；若无则为 null。 */
    val latestLine: String?,
    /** 总帐文本。 */
    val totalLine: String,
    /** 战报收尾的祝词文案。 */
    val closing: String,
)
