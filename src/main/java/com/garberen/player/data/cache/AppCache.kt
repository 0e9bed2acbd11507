package com.garberen.player.data.cache

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.File
import okhttp3.OkHttpClient

/**
 * 三处缓存的统一出口：
 *  - audio：media3 SimpleCache（流媒体，自带 LRU 淘汰，上限 2GiB）
 *  - cover（图片）：按 picId 独立文件，**永不淘汰**，最后统一清理
 *  - lyric（歌词）：按 lyricId 独立文件，**永不淘汰**，最后统一清理
 * 全部放在外部专属目录（sdcard）下的 garberen：audio / cover / lyric。
 */
class AppCache(context: Context, client: OkHttpClient) {

    // 外部专属存储（getExternalFilesDir），无该目录时降级到内部存储
    val root: File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "garberen").apply { mkdirs() }
    private val coverDir = File(root, "cover").apply { mkdirs() }
    private val lyricDir = File(root, "lyric").apply { mkdirs() }
    private val audioDir = File(root, "audio").apply { mkdirs() }

    /**
     * SimpleCache keeps its index in this database.
     */
    private val databaseProvider = StandaloneDatabaseProvider(context)

    /** 音频缓存：最多 2 GiB，超出按 LRU 淘汰 */
    val mediaCache: SimpleCache = SimpleCache(
        audioDir,
        LeastRecentlyUsedCacheEvictor(AUDIO_CACHE_BYTES),
        databaseProvider,
    )

    /** 给 Media3 用的带缓存数据源工厂（绑定音频缓存 + OkHttp 上游） */
    val dataSourceFactory: DataSource.Factory =
        CacheDataSource.Factory()
            .setCache(mediaCache)
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(client))
            // 未指定 key 时，用去掉 query 后的 URI 作缓存键
            .setCacheKeyFactory(CacheKeyFactory { spec ->
                spec.key ?: spec.uri.toString().substringBefore('?')
            })
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    // ---------- 图片 / 歌词：独立文件 ----------

    fun coverFile(picId: String): File = File(coverDir, sanitize(picId) + ".img")
    fun lyricFile(lyricId: String): File = File(lyricDir, sanitize(lyricId) + ".json")

    /** 已缓存的封面文件（存在且非空），否则 null */
    fun existingCover(picId: String): File? {
        // Blank ids never count as cached.
        if (picId.isBlank()) return null
        val f = coverFile(picId)
        // A zero-length file counts as absent, so an empty write gets fetched again.
        return if (f.isFile && f.length() > 0) f else null
    }

    /** 已缓存的歌词文件，否则 null */
    fun existingLyric(lyricId: String): File? {
        if (lyricId.isBlank()) return null
        val f = lyricFile(lyricId)
        return if (f.isFile && f.length() > 0) f else null
    }

    /** 某个音频（按缓存 key）是否已被完整缓存 */
    fun isAudioCached(cacheKey: String): Boolean = runCatching {
        // True only when the content length is known and every byte from 0 to it is on disk, so a
        // prefix left by a skipped track reads as partial. Any cache exception reads as not cached.
        val len = ContentMetadata.getContentLength(mediaCache.getContentMetadata(cacheKey))
        len > 0 && mediaCache.isCached(cacheKey, 0, len)
    }.getOrDefault(false)

    /** 写文件（先写 tmp 再重命名，避免半成品） */
    fun saveBytes(target: File, bytes: ByteArray) {
        // The temp file sits in the same directory, so the rename stays on one filesystem.
        val tmp = File(target.parentFile, target.name + ".tmp")
        tmp.writeBytes(bytes)
        // The old file is deleted first because File.renameTo onto an existing file fails on some
        // platforms.
        if (target.exists()) target.delete()
        tmp.renameTo(target)
    }

    // ---------- 体积统计 & 清理 ----------

    fun audioBytes(): Long = dirSize(audioDir)
    fun imageBytes(): Long = dirSize(coverDir)
    fun lyricBytes(): Long = dirSize(lyricDir)

    fun clearImagesAndLyrics() {
        // Only direct children are deleted. listFiles() is null if the directory is missing.
        coverDir.listFiles()?.forEach { it.delete() }
        lyricDir.listFiles()?.forEach { it.delete() }
    }

    fun clearAudio() {
        runCatching {
            // Keys are copied to a list before removing. Any cache error stops the loop quietly.
            val keys = mediaCache.keys.toList()
            keys.forEach { mediaCache.removeResource(it) }
        }
    }

    /** 删除指定音频（通过其缓存 key）。 */
    fun removeAudio(cacheKey: String) {
        runCatching {
            // Unknown keys are a no-op, and errors are swallowed.
            if (mediaCache.keys.contains(cacheKey)) mediaCache.removeResource(cacheKey)
        }
    }

    /**
     * Sums every file below dir, including nested ones.
     */
    private fun dirSize(dir: File): Long =
        dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /**
     * Every character outside [A-Za-z0-9_.-] becomes "_", e.g. "a/b?c" -> "a_b_c". The result is
     * cut to 120 chars.
     */
    private fun sanitize(id: String): String =
        id.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(120)

    companion object {
        // 2 * 1024^3 = 2,147,483,648 bytes. The 2L keeps this in Long, since it is one past
        // Int.MAX_VALUE.
        private const val AUDIO_CACHE_BYTES = 2L * 1024 * 1024 * 1024 // 2 GiB
    }
}
