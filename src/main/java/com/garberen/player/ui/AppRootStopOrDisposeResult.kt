package com.garberen.player.ui

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

/**
 * Result of the [LifecycleStartStopEffectScope.onStopOrDispose] block in AppRoot.
 */
class AppRootStopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs when the lifecycle stops or the effect leaves composition.
     */
    override fun runStopOrDisposeEffect() {
        // Nothing to undo when the lifecycle stops or the effect is disposed.
    }
}
