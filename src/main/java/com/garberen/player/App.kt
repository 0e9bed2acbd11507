package com.garberen.player

import android.app.Application
import com.garberen.player.data.api.KugouApi
import com.garberen.player.data.api.MusicApi
import com.garberen.player.data.api.RateLimiter
import com.garberen.player.data.api.SyncApi
import com.garberen.player.data.cache.AppCache
import com.garberen.player.data.db.AppDatabase
import com.garberen.player.data.prefs.AppPrefs
import com.garberen.player.data.repo.MusicRepository
import okhttp3.OkHttpClient

/**
 * 应用入口：整个进程只建一次网络、缓存、数据库和仓库，
 * PlaybackService 读 [cache]，MainViewModel 读 [repo] / [prefs] / [client]。
 */
class App : Application() {
    lateinit var client: OkHttpClient
        private set
    lateinit var cache: AppCache
        private set
    lateinit var prefs: AppPrefs
        private set
    lateinit var repo: MusicRepository
        private set

    override fun onCreate() {
        super.onCreate()
        client = OkHttpClient()
        prefs = AppPrefs(this)
        cache = AppCache(this, client)
        // The base URL is read on every request, so a changed setting applies at once.
        val api = MusicApi(RateLimiter(), client, baseUrl = { prefs.apiBaseUrl ?: MusicApi.BASE_URL })
        // Blank address or token leaves sync disabled (SyncApi.disabled).
        val sync = SyncApi({ prefs.serverUrl ?: "" }, { prefs.serverToken ?: "" })
        repo = MusicRepository(cache, api, KugouApi(api), AppDatabase.get(this), sync)
    }
}
