/*
 * Throttles callers so at most maxRequests grants fall within any sliding window of windowMs, and
 * consecutive grants are at least minGapMs apart. Callers are suspended rather than refused.
 * acquire and remaining share one mutex-guarded deque of monotonic grant times, and each first
 * prunes entries older than the window.
 */
package com.garberen.player.data.api

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 滚动窗口限流：一个 [windowMs]（默认 5 分钟）滚动窗口内最多放行 [maxRequests] 次请求。
 * [acquire] 挂起直到允许再发，绝不直接拒绝。相邻请求至少隔 [minGapMs]。
 */
class RateLimiter(
    private val maxRequests: Int = 50,
    private val windowMs: Long = 300_000L,
    private val minGapMs: Long = 200L
) {
    private val mutex = Mutex()
    /**
     * Grant times, oldest first, so the head is always the first to expire.
     */
    private val stamps = ArrayDeque<Long>()
    private var lastRequestAt = 0L

    suspend fun acquire() {
        while (true) {
            val waitMs = mutex.withLock {
                val now = SystemClock.elapsedRealtime()
                while (stamps.isNotEmpty() && now - stamps.first() >= windowMs) {
                    stamps.removeFirst()
                }
                when {
                    stamps.size >= maxRequests ->
                        (stamps.first() + windowMs - now).coerceAtLeast(50L)
                    now - lastRequestAt < minGapMs ->
                        (minGapMs - (now - lastRequestAt)).coerceAtLeast(0L)
                    else -> {
                        stamps.addLast(now)
                        lastRequestAt = now
                        0L
                    }
                }
            }
            if (waitMs <= 0L) return
            // Sleeps outside the lock so other callers are not blocked, then loops to re-check
            // because another caller may have taken the freed slot.
            delay(waitMs)
        }
    }

    /** 当前窗口内还能放行的次数。 */
    suspend fun remaining(): Int = mutex.withLock {
        val now = SystemClock.elapsedRealtime()
        while (stamps.isNotEmpty() && now - stamps.first() >= windowMs) {
            stamps.removeFirst()
        }
        (maxRequests - stamps.size).coerceAtLeast(0)
    }
}
