package com.garberen.player.data.api

/** 服务端同步结果。 */
sealed interface SyncResult {
    data object Ok : SyncResult

    /** 未配置端点或 Token */
    data object Disabled : SyncResult

    /** 服务端返回 401（Token 不对） */
    data object Unauthorized : SyncResult

    /**
     * The message may be null, e.g. from an exception without one.
     */
    data class Failed(val message: String? = null) : SyncResult
}
