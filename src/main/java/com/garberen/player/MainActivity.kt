package com.garberen.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garberen.player.ui.AppRoot
import com.garberen.player.ui.MainViewModel
import com.garberen.player.ui.theme.SkinColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppRoot pads for the status bar itself, so the wallpaper runs under the system bars.
        enableEdgeToEdge()
        setContent {
            val model: MainViewModel = viewModel()
            val skin by model.skin.collectAsStateWithLifecycle()
            val dark = isSystemInDarkTheme()
            // 皮肤的浅/深两套配色随系统深色模式切换。
            MaterialTheme(colorScheme = colorSchemeOf(if (dark) skin.dark else skin.light, dark)) {
                AppRoot(model)
            }
        }
    }
}

/** 把皮肤配色逐项放进 Material 的同名槽位，其余槽位用 Material 默认值（surfaceTint 照默认跟着 primary）。 */
private fun colorSchemeOf(c: SkinColors, dark: Boolean): ColorScheme =
    (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = c.primary, onPrimary = c.onPrimary, primaryContainer = c.primaryContainer,
        onPrimaryContainer = c.onPrimaryContainer, secondary = c.secondary, background = c.background,
        onBackground = c.onBackground, surface = c.surface, onSurface = c.onBackground,
        surfaceVariant = c.surfaceVariant, onSurfaceVariant = c.onSurfaceVariant, outline = c.outline,
        surfaceTint = c.primary,
    )
