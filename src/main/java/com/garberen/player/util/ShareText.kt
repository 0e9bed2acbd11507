/*
 * Builds the plain-text messages handed out for sharing.
 */
package com.garberen.player.util

import com.garberen.player.data.model.Track

/** 分享出去的文案。 */
object ShareText {
    /** 邀请对方来一起听：房间码、房间地址和安装包下载地址。 */
    fun party(ip: String, code: String, downloadUrl: String): String =
        "来和我一起听歌吧！\n" +
            "打开播放器 → 设置 → 一起听，点房间 $code 加入，或填房间地址：$ip\n" +
            "还没装的话先下载：$downloadUrl"

    /** 分享正在听的歌。 */
    fun song(track: Track): String {
        val artist = track.artistText.ifBlank { "未知歌手" }
        // Blank fields are dropped or replaced. For example, a track 灯火 with a blank artist and no
        // album gives 推荐一首歌：《灯火》- 未知歌手.
        val album = if (track.album.isNotBlank()) "（专辑《${track.album}》）" else ""
        return "推荐一首歌：《${track.name}》- $artist$album"
    }
}
