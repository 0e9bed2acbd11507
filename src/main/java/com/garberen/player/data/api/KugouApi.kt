package com.garberen.player.data.api

import com.garberen.player.data.model.StreamInfo
import com.garberen.player.data.model.Track

/**
 * 酷狗源：走同一个音乐 API，source 固定为 "kugou"。
 * Tracks carry picId = id, because the repository saves kugou covers under track.id and
 * cachedCover looks them up under picId.ifBlank { id }.
 */
class KugouApi(private val api: MusicApi) {

    suspend fun search(keyword: String, page: Int, count: Int): List<Track> =
        api.search(SOURCE, keyword, count, page).map { it.copy(source = SOURCE, picId = it.id) }

    /** One bitrate only; the repository does not fall back for this source. */
    suspend fun streamUrl(track: Track): StreamInfo =
        api.streamUrl(SOURCE, track.id, MusicApi.DEFAULT_QUALITY)

    suspend fun coverUrl(track: Track): String? =
        api.picUrl(SOURCE, track.picId.ifBlank { track.id }, 500)

    suspend fun download(url: String): ByteArray = api.download(url)

    suspend fun lyric(track: Track): Pair<String, String?> =
        api.lyric(SOURCE, track.lyricId.ifBlank { track.id })

    companion object {
        const val SOURCE = "kugou"
    }
}
